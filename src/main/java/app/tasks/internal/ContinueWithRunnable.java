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
        // When task.o() holds, the continuation is skipped entirely and the source only gets v().
        if (task.o()) {
            outer.completionSource.v();
            return;
        }

        Object result = null;
        try {
            result = outer.continuation.a(task);
        } catch (ExecutionException e) {
            // Unwraps the cause so the original exception is reported. A Throwable cause that is
            // not an Exception keeps the wrapper.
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

        // A null result is passed on like any other value.
        outer.completionSource.u(result);
    }
}
