package app.tasks.internal;

import java.util.concurrent.Executor;

/**
 * The continuation runs whatever the source task's outcome; no check of task.isCanceled() is made
 * first.
 */
final class ContinueWithTaskRunnable implements Runnable {
    private final ContinueWithTaskListener  outer;
    private final Task task;

    ContinueWithTaskRunnable(ContinueWithTaskListener listener, Task task) {
        this.outer  = listener;
        this.task    = task;
    }

    @Override
    public final void run() {
        Task result;
        try {
            result = (Task) outer.continuation.then(task);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                outer.completionSource.setException((Exception) e.getCause());
            } else {
                outer.completionSource.setException(e);
            }
            return;
        } catch (Exception e) {
            outer.completionSource.setException(e);
            return;
        }
        // A null returned task would leave completionSource waiting forever, so it is turned into
        // a failure.
        if (result == null) {
            outer.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // Hands outer to the returned task as its cancel, failure and success listener, all on
        // Tasks.DIRECT. Because outer implements all three interfaces, it relays whichever outcome
        // arrives.
        Executor executor   = Tasks.DIRECT;
        result.addOnCanceledListener(executor, outer);
        result.addOnFailureListener(executor, outer);
        result.addOnSuccessListener(executor, outer);
    }
}
