/*
 * Synchronous executor: a callback runs before execute() returns.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

final class Tasks {
    /** Runs each command in place, on the calling thread. */
    static final Executor DIRECT = Runnable::run;
}
