/*
 * Takes the failure alone; the task itself is not passed.
 */
package app.tasks.internal;

/**
 * Called with the exception of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
