/*
 * Delivers the task's exception to the FailureListener's callback while holding its lock, so
 * cancel() blocks until delivery ends; requireNonNull throws NullPointerException if a failed task
 * reports no exception.
 */
package app.tasks.internal;

final class FailureNotifyRunnable implements Runnable {
    private final FailureListener  outer;
    private final Task task;

    FailureNotifyRunnable(FailureListener listener, Task task) {
        this.outer  = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (outer.lock) {
            if (outer.listener != null) {
                OnFailureListener listener = outer.listener;
                Exception exception = task.getException();
                java.util.Objects.requireNonNull(exception);
                listener.onFailure(exception);
            }
        }
    }
}
