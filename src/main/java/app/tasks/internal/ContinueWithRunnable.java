/*
 * Runs a Continuation against a finished task and settles the listener's TaskCompletionSource with
 * one outcome: canceled, the continuation's value, or an exception. An ExecutionException is
 * unwrapped to its cause only when that cause is an Exception, so an Error cause stays wrapped.
 */
package app.tasks.internal;

final class ContinueWithRunnable implements Runnable {
    private final ContinueWithListener  outer;
    private final Task                  task;

    ContinueWithRunnable(ContinueWithListener listener, Task task) {
        this.outer  = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        // When task.isCanceled() holds, the continuation is skipped entirely and the source is only
        // cancelled.
        if (task.isCanceled()) {
            outer.completionSource.setCanceled();
            return;
        }

        Object result = null;
        try {
            result = outer.continuation.then(task);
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

        // A null value from then() is passed on as the result here, unlike the task-returning
        // variants, which turn null into a failure.
        outer.completionSource.setResult(result);
    }
}
