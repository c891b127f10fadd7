/*
 * Receives the task itself, so the callback reads the outcome from it.
 */
package app.tasks.internal;

/**
 * Called once a task completes, whatever the outcome.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
