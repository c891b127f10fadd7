package app.tasks.internal;

import java.util.concurrent.Executor;

/**
 * The continuation runs whatever the source task's outcome; no check of task.o() is made first.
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
            result = (Task) outer.continuation.a(task);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                outer.completionSource.t((Exception) e.getCause());
            } else {
                outer.completionSource.t(e);
            }
            return;
        } catch (Exception e) {
            outer.completionSource.t(e);
            return;
        }
        // A null returned task would leave completionSource waiting forever, so it is turned into
        // a failure.
        if (result == null) {
            outer.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // Hands outer to the returned task through h, f and a, all on Tasks.b. Because outer
        // implements all three listener interfaces, it relays whichever outcome arrives.
        Executor executor   = Tasks.b;
        result.h(executor, outer);
        result.f(executor, outer);
        result.a(executor, outer);
    }
}
