/*
 * Contract shared by Task's listener wrappers and StopCanceller.
 */
package app.tasks.internal;

/**
 * What a Task calls once it completes. cancel() stops any callback not yet made.
 */
interface TaskListener<TResult> {
    void onComplete(Task<TResult> task);

    void cancel();
}
