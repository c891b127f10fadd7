/*
 * Holds an OnSuccessListener that cancel() can clear under the shared lock. onComplete ignores any
 * task that did not succeed and checks that the listener is still set. It then schedules a
 * SuccessNotifyRunnable, which repeats the check under the lock before handing over the result.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Fires only when task.isSuccessful() holds. The callback gets task.getResult() on the executor, and
 * cancel() clears it.
 */
final class SuccessListener<TResult> implements TaskListener<TResult> {
    final Object            lock    = new Object();
    private final Executor  executor;

    @Nullable
    @GuardedBy("lock")
    OnSuccessListener<? super TResult> listener;

    public SuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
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
    public final void onComplete(Task<TResult> task) {
        if (!task.isSuccessful()) {
            return;
        }

        // Only scheduling is skipped here; a cancel() after this block is caught by the runnable's
        // own check.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new SuccessNotifyRunnable(this, task));
    }
}
