/*
 * Unchecked wrapper, so getResult() can report a failure without a throws clause.
 */
package app.tasks.internal;

/**
 * Thrown by Task.getResult() when the task failed. The failure is the cause.
 */
public final class ExecutionException extends RuntimeException {
    ExecutionException(Exception cause) {
        super(cause);
    }
}
