/*
 * Holds a one-shot outcome and the listeners waiting for it. A TaskCompletionSource completes it
 * through setResult, setException or setCanceled. Each of these takes lock, calls markComplete so
 * a second completion throws, stores the outcome, then drains pending outside the lock. add()
 * takes the same lock, so a listener is either queued before completion or sees complete and runs
 * directly, never both and never neither. Each listener wrapper decides from the outcome which
 * callback fires and on which executor.
 */
package app.tasks.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * The outcome of an operation: a result, a failure or a cancel, set once by a
 * TaskCompletionSource. Each listener fires once; one added after completion fires at once.
 */
public final class Task<TResult> {
    private final Object    lock    = new Object();

    /**
     * Set once, under lock, before any outcome field. add() checks it to choose between queueing
     * and running at once.
     */
    @GuardedBy("lock")
    private boolean         complete;
    @GuardedBy("lock")
    private boolean         cancelled;
    @Nullable
    @GuardedBy("lock")
    private TResult         result;
    @Nullable
    @GuardedBy("lock")
    private Exception       exception;

    /** Listeners waiting for completion; emptied when the task completes. */
    @GuardedBy("lock")
    private final List<TaskListener<TResult>> pending = new ArrayList<>();

    Task() {
    }

    /** True when the task was cancelled. */
    public boolean isCanceled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /** True when the task completed with a result. */
    public boolean isSuccessful() {
        synchronized (lock) {
            // A completed task with neither a cancel nor an exception counts as success, even when
            // its result is null.
            return complete && !cancelled && exception == null;
        }
    }

    /** The failure, or null when the task has not failed. */
    @Nullable
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /**
     * The result. A failure throws ExecutionException carrying it, a cancel
     * CancellationException, and a task not yet complete IllegalStateException.
     */
    public TResult getResult() {
        synchronized (lock) {
            // An incomplete task throws here before any outcome field is looked at.
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (cancelled) {
                throw new CancellationException("Task was cancelled");
            }
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return add(new SuccessListener<TResult>(executor, listener));
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return add(new FailureListener<TResult>(executor, listener));
    }

    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return add(new CancelListener<TResult>(executor, listener));
    }

    /** Calls listener on the main thread, unless activity has stopped by then. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return add(activity, new SuccessListener<TResult>(mainThread(), listener));
    }

    /** Calls listener on the main thread, unless activity has stopped by then. */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return add(activity, new FailureListener<TResult>(mainThread(), listener));
    }

    /** Calls listener on the main thread, unless activity has stopped by then. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return add(activity, new CompleteListener<TResult>(mainThread(), listener));
    }

    /** Calls listener on the main thread. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return add(new CompleteListener<TResult>(mainThread(), listener));
    }

    void setResult(@Nullable TResult result) {
        synchronized (lock) {
            // markComplete() throws before the result is stored. A second completion therefore
            // leaves the first outcome in place and skips notifyListeners().
            markComplete();
            this.result = result;
        }
        notifyListeners();
    }

    void setException(Exception exception) {
        // Checked before taking the lock, so a null argument throws NullPointerException and the
        // task stays incomplete.
        Objects.requireNonNull(exception);
        synchronized (lock) {
            markComplete();
            this.exception = exception;
        }
        notifyListeners();
    }

    void setCanceled() {
        synchronized (lock) {
            markComplete();
            this.cancelled = true;
        }
        notifyListeners();
    }

    @GuardedBy("lock")
    private void markComplete() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
    }

    /** Called outside the lock, so a listener may read the task or add another listener. */
    private void notifyListeners() {
        List<TaskListener<TResult>> listeners;
        synchronized (lock) {
            // Copying and clearing under lock hands each queued listener to exactly one
            // notification. Once complete is set, add() never queues again, so pending stays empty
            // from then on.
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (TaskListener<TResult> listener : listeners) {
            listener.onComplete(this);
        }
    }

    private Task<TResult> add(TaskListener<TResult> listener) {
        synchronized (lock) {
            // Example: a listener added after setResult("r") sees complete true, skips the queue
            // and is called below, on the calling thread, through its own executor.
            if (!complete) {
                pending.add(listener);
                return this;
            }
        }
        // Called outside lock, like notifyListeners(), so the listener may read the task.
        listener.onComplete(this);
        return this;
    }

    private Task<TResult> add(Activity activity, TaskListener<TResult> listener) {
        // The canceller is registered before the listener is queued or run. A callback posted at
        // once for an already complete task can then still be dropped by a stop. The canceller
        // stays registered until that activity stops.
        activity.getApplication().registerActivityLifecycleCallbacks(new StopCanceller(activity, listener));
        return add(listener);
    }

    private static Executor mainThread() {
        // Makes a new Handler on the main looper per call. post's boolean return is dropped to fit
        // Executor.execute.
        return new Handler(Looper.getMainLooper())::post;
    }
}
