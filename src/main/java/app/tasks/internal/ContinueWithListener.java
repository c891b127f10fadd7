/*
 * Adapts a Continuation to the TaskListener interface: onComplete hands the finished task to a
 * ContinueWithRunnable on the executor, which reads continuation and completionSource through the
 * package-visible fields. cancel() throws UnsupportedOperationException, so calling it on this
 * listener always fails.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

final class ContinueWithListener<TResult, TContinuationResult> implements TaskListener<TResult> {
    private final Executor      executor;

    final Continuation<TResult, TContinuationResult> continuation;
    final TaskCompletionSource<TContinuationResult>  completionSource;

    public ContinueWithListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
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
        executor.execute(new ContinueWithRunnable(this, task));
    }
}
