/*
 * Single-method callback that turns a finished task, whatever its outcome, into one value.
 */
package app.tasks.internal;

/**
 * Maps a completed task to a value. Whatever it throws becomes the failure of the chained task.
 */
interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
