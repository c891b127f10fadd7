/*
 * Plays two roles. As a TaskListener on the source task, it schedules a
 * ContinueWithTaskCompletionRunnable on the executor. That runnable then registers this same
 * object as the cancel, failure and success listener on the task the continuation returned. Each
 * of those three callbacks forwards one outcome to completionSource. The runnable also calls
 * onFailure and onCanceled directly when getResult() or the continuation itself throws.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

/**
 * Chains a TaskContinuation on the source task's getResult() value. The task it returns is then
 * watched, and its cancel, failure or success is passed to completionSource.
 */
final class ContinueWithTaskCompletionListener<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, TaskListener<TResult> {
    private final Executor      executor;

    /**
     * Package-visible so the runnable can call then() directly.
     */
    final TaskContinuation<TResult, TContinuationResult> continuation;
    private final TaskCompletionSource<TContinuationResult> completionSource;

    public ContinueWithTaskCompletionListener(Executor executor, TaskContinuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor   = executor;
        this.continuation   = continuation;
        this.completionSource   = completionSource;
    }

    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        executor.execute(new ContinueWithTaskCompletionRunnable(this, task));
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
