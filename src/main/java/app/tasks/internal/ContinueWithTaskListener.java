/*
 * Handles a Continuation that receives the whole source task and returns a Task. onComplete
 * schedules a ContinueWithTaskRunnable on the executor. That runnable either settles
 * completionSource directly when the continuation throws, or attaches this object to the returned
 * task. The returned task's outcome then reaches completionSource through onCanceled, onFailure or
 * onSuccess.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

final class ContinueWithTaskListener<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, TaskListener<TResult> {
    private final Executor      executor;

    /**
     * Package-visible, as is completionSource, because ContinueWithTaskRunnable reads both fields
     * directly.
     */
    final Continuation<TResult, Task<TContinuationResult>> continuation;
    final TaskCompletionSource<TContinuationResult>  completionSource;

    public ContinueWithTaskListener(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor   = executor;
        this.continuation   = continuation;
        this.completionSource = completionSource;
    }

    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        executor.execute(new ContinueWithTaskRunnable(this, task));
    }

    @Override
    public final void onCanceled() {
        completionSource.setCanceled();
    }

    @Override
    public final void onFailure(Exception e) {
        completionSource.setException(e);
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        completionSource.setResult(result);
    }
}
