/*
 * Wraps an OnCanceledListener so it can be attached to a task as a TaskListener and detached
 * later. The lock field is package-visible because CancelNotifyRunnable synchronizes on the same
 * object to read listener, so cancel() and delivery never overlap.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Calls the OnCanceledListener on the executor, and only when task.isCanceled() holds and cancel()
 * has not cleared the listener.
 */
final class CancelListener<TResult> implements TaskListener<TResult> {
    final Object            lock    = new Object();
    private final Executor  executor;

    @Nullable
    @GuardedBy("lock")
    OnCanceledListener      listener;

    public CancelListener(Executor executor, OnCanceledListener listener) {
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
        if (!task.isCanceled()) {
            return;
        }

        // This check only avoids scheduling work; cancel() can still clear the listener before the
        // runnable runs, which is why the runnable checks again.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new CancelNotifyRunnable(this));
    }
}
