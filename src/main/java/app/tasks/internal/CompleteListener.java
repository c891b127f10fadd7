/*
 * Hands a task's completion to an executor and passes it on to an OnCompleteListener unless
 * cancel() has cleared it first. The listener field is the only shared state: cancel() nulls it
 * and the posted runnable reads it, both under lock.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Calls the OnCompleteListener on the executor whatever the outcome, unless cancel() has cleared
 * it.
 */
final class CompleteListener<TResult> implements TaskListener<TResult> {
    private final Object    lock    = new Object();
    private final Executor  executor;

    @Nullable
    @GuardedBy("lock")
    private OnCompleteListener<TResult> listener;

    CompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor   = executor;
        this.listener   = listener;
    }

    @Override
    public final void cancel() {
        synchronized (lock) {
            this.listener   = null;
        }
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // Rechecked under the lock when run, since cancel() may come after scheduling.
        executor.execute(() -> {
            // The listener is called while lock is held. A cancel() from another thread therefore
            // waits until a running callback returns.
            synchronized (lock) {
                if (listener != null) {
                    listener.onComplete(task);
                }
            }
        });
    }
}
