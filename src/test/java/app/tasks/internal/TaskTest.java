/*
 * Robolectric tests of the task package. They check that each outcome reaches only its matching
 * listener, whether added before or after completion, and that completion happens once. They also
 * check that cancelled and activity-bound listeners stay silent, and how the continuation
 * listeners pass on, skip or wrap outcomes. Most listeners use Tasks.DIRECT so calls fills
 * synchronously; the activity test drives the main looper by hand instead.
 */
package app.tasks.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskTest {
    /**
     * JUnit builds a new instance per test, so each test starts with an incomplete task and an
     * empty calls list.
     */
    private final TaskCompletionSource<String> source = new TaskCompletionSource<>();
    private final Task<String> task = source.getTask();
    private final TaskCompletionSource<Object> next = new TaskCompletionSource<>();
    private final List<Object> calls = new ArrayList<>();
    /**
     * One shared exception instance, so tests can check identity with assertSame or through list
     * equality.
     */
    private final IOException failure = new IOException();

    /**
     * Registers one listener of each kind. After a completion only the matching one adds to calls,
     * so each listen() contributes exactly one entry.
     */
    private void listen() {
        task.addOnSuccessListener(Tasks.DIRECT, calls::add);
        task.addOnFailureListener(Tasks.DIRECT, calls::add);
        task.addOnCanceledListener(Tasks.DIRECT, () -> calls.add("cancelled"));
    }

    // Outcomes reach the matching listener only, whether added before or after completion.

    @Test
    public void successReachesListenersAddedBeforeAndAfter() {
        listen();
        source.setResult("r");
        listen();
        // The first entry comes from the queued listener at setResult, the second from the one run
        // at once on the completed task.
        assertEquals(Arrays.asList("r", "r"), calls);
    }

    @Test
    public void failureReachesListenersAddedBeforeAndAfter() {
        listen();
        source.setException(failure);
        listen();
        assertEquals(Arrays.asList(failure, failure), calls);
    }

    @Test
    public void cancelReachesListenersAddedBeforeAndAfter() {
        listen();
        source.setCanceled();
        listen();
        assertEquals(Arrays.asList("cancelled", "cancelled"), calls);
    }

    @Test
    public void completesOnlyOnce() {
        source.setResult("r");
        assertThrows(IllegalStateException.class, source::setCanceled);
    }

    @Test
    public void cancelledListenerStaysSilent() {
        // cancel() comes before onComplete(), so the call is dropped even though the task is
        // cancelled and the callback would match.
        CancelListener<String> listener = new CancelListener<>(Tasks.DIRECT, () -> calls.add("cancelled"));
        listener.cancel();
        source.setCanceled();
        listener.onComplete(task);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void activityListenersRunOnMainThreadUntilTheActivityStops() {
        // Two activities: listeners tied to stopping must be dropped by its stop, while those on
        // running must fire.
        ActivityController<Activity> stopping = Robolectric.buildActivity(Activity.class).setup();
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        task.addOnSuccessListener(stopping.get(), calls::add)
                .addOnCompleteListener(stopping.get(), calls::add)
                .addOnFailureListener(running, calls::add)
                .addOnCompleteListener(running, t -> calls.add("running " + t.getException()));
        source.setException(failure);
        // Callbacks are posted, not run, so a stop before the looper runs still drops them.
        stopping.stop();
        // Nothing has run yet, because the main-thread callbacks are only posted.
        assertTrue(calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        // The success listener does not match a failure, and stopping's complete listener is
        // dropped by the stop. That leaves running's two listeners, which fire in the order they
        // were added.
        assertEquals(Arrays.asList(failure, "running " + failure), calls);
    }

    // ContinueWith* rules.

    @Test
    public void cancelledSourceSkipsTheContinuation() {
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.setCanceled();
        // Continuation listeners are called by hand with the completed task instead of being added
        // to it.
        new ContinueWithListener<String, Object>(Tasks.DIRECT, t -> calls.add(t), next).onComplete(task);
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.DIRECT, r -> null, viaResult).onComplete(task);
        assertTrue(calls.isEmpty());
        // Both targets end cancelled, and the continuation adds nothing to calls.
        assertTrue(next.getTask().isCanceled());
        assertTrue(viaResult.getTask().isCanceled());
    }

    @Test
    public void executionExceptionIsUnwrapped() {
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.setException(failure);
        // Task::getResult throws ExecutionException around failure. next must get failure itself,
        // not the wrapper.
        new ContinueWithListener<String, Object>(Tasks.DIRECT, Task::getResult, next).onComplete(task);
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.DIRECT, r -> null, viaResult).onComplete(task);
        assertSame(failure, next.getTask().getException());
        assertSame(failure, viaResult.getTask().getException());
    }

    @Test
    public void nullTaskBecomesNullPointerFailure() {
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.setResult("r");
        new ContinueWithTaskListener<String, Object>(Tasks.DIRECT, t -> null, next).onComplete(task);
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.DIRECT, r -> null, viaResult).onComplete(task);
        // A continuation that returns null instead of a task fails the target with
        // NullPointerException.
        assertTrue(next.getTask().getException() instanceof NullPointerException);
        assertTrue(viaResult.getTask().getException() instanceof NullPointerException);
    }

    @Test
    public void returnedTaskOutcomeIsRelayed() {
        TaskCompletionSource<Object> inner = new TaskCompletionSource<>();
        TaskCompletionSource<Object> failing = new TaskCompletionSource<>();
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.setCanceled();
        // ContinueWithTaskListener runs its continuation even on a cancelled source.
        new ContinueWithTaskListener<String, Object>(Tasks.DIRECT, t -> inner.getTask(), next).onComplete(task);
        TaskCompletionSource<String> succeeded = new TaskCompletionSource<>();
        succeeded.setResult("r");
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.DIRECT, r -> failing.getTask(), viaResult)
                .onComplete(succeeded.getTask());
        // The inner tasks complete only after the listeners ran, so the relay must wait for them
        // instead of reading them at once.
        inner.setResult("x");
        failing.setException(failure);
        assertEquals("x", next.getTask().getResult());
        assertSame(failure, viaResult.getTask().getException());
    }
}
