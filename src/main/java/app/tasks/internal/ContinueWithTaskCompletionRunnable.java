/*
 * Executes a TaskContinuation on the source task's result and, when that yields a task, subscribes
 * the outer listener to it on Tasks.DIRECT. Any failure of getResult() or of the continuation ends
 * here through outer.onFailure, and a null returned task becomes a NullPointerException failure.
 */
package app.tasks.internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinueWithTaskCompletionRunnable implements Runnable {
    private final ContinueWithTaskCompletionListener outer;
    private final Task task;

    ContinueWithTaskCompletionRunnable(ContinueWithTaskCompletionListener outer, Task task) {
        this.outer  = outer;
        this.task    = task;
    }

    @Override
    public final void run() {
        Task result;
        try {
            // The continuation receives task.getResult(), not the task. Anything getResult()
            // throws is routed through the catches below.
            result = (Task) outer.continuation.then(task.getResult());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                outer.onFailure((Exception) e.getCause());
            } else {
                outer.onFailure(e);
            }
            return;
        } catch (CancellationException e) {
            outer.onCanceled();
            return;
        } catch (Exception e) {
            outer.onFailure(e);
            return;
        }

        if (result == null) {
            outer.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }

        Executor executor   = Tasks.DIRECT;
        result.addOnCanceledListener(executor, outer);
        result.addOnFailureListener(executor, outer);
        result.addOnSuccessListener(executor, outer);
    }
}
