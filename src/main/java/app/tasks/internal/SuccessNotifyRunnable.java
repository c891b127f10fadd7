/*
 * Passes task.getResult() to the SuccessListener's callback while holding its lock, after
 * confirming cancel() has not cleared it meanwhile.
 */
package app.tasks.internal;

final class SuccessNotifyRunnable implements Runnable {
    private final SuccessListener  outer;
    private final Task task;

    SuccessNotifyRunnable(SuccessListener listener, Task task) {
        this.outer  = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (outer.lock) {
            if (outer.listener != null) {
                outer.listener.onSuccess(task.getResult());
            }
        }
    }
}
