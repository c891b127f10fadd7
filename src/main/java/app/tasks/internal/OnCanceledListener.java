/*
 * Callback with no arguments, since a cancel carries neither a result nor an exception.
 */
package app.tasks.internal;

/**
 * Called when a task was cancelled.
 */
public interface OnCanceledListener {
    void onCanceled();
}
