/*
 * The only public way to complete a Task: Task's constructor and setters are package-private.
 * Outside code gets a task from getTask() that it can read and listen to, while completion stays
 * with whoever holds the source. Each setter passes straight through, and Task itself enforces the
 * single completion.
 */
package app.tasks.internal;

import javax.annotation.Nullable;

/**
 * Owns a Task and completes it once, with setResult(), setException() or setCanceled(). A
 * second completion throws IllegalStateException.
 */
public final class TaskCompletionSource<TResult> {
    /**
     * Created with the source, so getTask() always returns this same instance.
     */
    private final Task<TResult> task    = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    /** Completes the task with result. */
    public void setResult(@Nullable TResult result) {
        task.setResult(result);
    }

    /** Fails the task with exception, which must not be null. */
    public void setException(Exception exception) {
        task.setException(exception);
    }

    /** Cancels the task. */
    public void setCanceled() {
        task.setCanceled();
    }
}
