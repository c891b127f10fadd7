/*
 * Unlike Continuation, it gets only the result, not the task.
 */
package app.tasks.internal;

/**
 * Maps a successful task's result to the next task to wait on.
 */
interface TaskContinuation<TResult, TContinuationResult> {
    Task<TContinuationResult> then(TResult result) throws Exception;
}
