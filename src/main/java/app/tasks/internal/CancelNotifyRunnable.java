/*
 * Runs on the CancelListener's executor and calls onCanceled while holding that listener's lock,
 * so a concurrent cancel() waits until the callback returns.
 */
package app.tasks.internal;

final class CancelNotifyRunnable implements Runnable {
    private final CancelListener  listener;

    CancelNotifyRunnable(CancelListener listener) {
        this.listener   = listener;
    }

    @Override
    public final void run() {
        synchronized (listener.lock) {
            if (listener.listener != null) {
                listener.listener.onCanceled();
            }
        }
    }
}
