/*
 * Holds an OnFailureListener that cancel() can clear under the shared lock. onComplete screens out
 * successful and canceled tasks and checks that the listener is still set. It then schedules a
 * FailureNotifyRunnable, which repeats that check under the lock before delivering the task's
 * exception.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Fires only when neither task.isSuccessful() nor task.isCanceled() holds. The callback runs on the
 * executor, and cancel() clears it.
 */
final class FailureListener<TResult> implements TaskListener<TResult> {
    final Object            lock    = new Object();
    private final Executor  executor;

    @Nullable
    @GuardedBy("lock")
    OnFailureListener       listener;

    public FailureListener(Executor executor, OnFailureListener listener) {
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
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }

        // This check only skips scheduling; the listener may still be cleared before the runnable
        // runs.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new FailureNotifyRunnable(this, task));
    }
}
