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
    private final TaskCompletionSource<String> source = new TaskCompletionSource<>();
    private final Task<String> task = source.getTask();
    private final TaskCompletionSource<Object> next = new TaskCompletionSource<>();
    private final List<Object> calls = new ArrayList<>();
    private final IOException failure = new IOException();

    private void listen() {
        task.a(Tasks.b, calls::add);
        task.f(Tasks.b, calls::add);
        task.h(Tasks.b, () -> calls.add("cancelled"));
    }

    // Outcomes reach the matching listener only, whether added before or after completion.

    @Test
    public void successReachesListenersAddedBeforeAndAfter() {
        listen();
        source.u("r");
        listen();
        assertEquals(Arrays.asList("r", "r"), calls);
    }

    @Test
    public void failureReachesListenersAddedBeforeAndAfter() {
        listen();
        source.t(failure);
        listen();
        assertEquals(Arrays.asList(failure, failure), calls);
    }

    @Test
    public void cancelReachesListenersAddedBeforeAndAfter() {
        listen();
        source.v();
        listen();
        assertEquals(Arrays.asList("cancelled", "cancelled"), calls);
    }

    @Test
    public void completesOnlyOnce() {
        source.u("r");
        assertThrows(IllegalStateException.class, source::v);
    }

    @Test
    public void cancelledListenerStaysSilent() {
        CancelListener<String> listener = new CancelListener<>(Tasks.b, () -> calls.add("cancelled"));
        listener.cancel();
        source.v();
        listener.onComplete(task);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void activityListenersRunOnMainThreadUntilTheActivityStops() {
        ActivityController<Activity> stopping = Robolectric.buildActivity(Activity.class).setup();
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        task.addOnSuccessListener(stopping.get(), calls::add)
                .addOnCompleteListener(stopping.get(), calls::add)
                .addOnFailureListener(running, calls::add)
                .addOnCompleteListener(running, t -> calls.add("running " + t.l()));
        source.t(failure);
        // Callbacks are posted, not run, so a stop before the looper runs still drops them.
        stopping.stop();
        assertTrue(calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(failure, "running " + failure), calls);
    }

    // ContinueWith* rules.

    @Test
    public void cancelledSourceSkipsTheContinuation() {
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.v();
        new ContinueWithListener<String, Object>(Tasks.b, t -> calls.add(t), next).onComplete(task);
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.b, r -> null, viaResult).onComplete(task);
        assertTrue(calls.isEmpty());
        assertTrue(next.getTask().o());
        assertTrue(viaResult.getTask().o());
    }

    @Test
    public void executionExceptionIsUnwrapped() {
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.t(failure);
        new ContinueWithListener<String, Object>(Tasks.b, Task::getResult, next).onComplete(task);
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.b, r -> null, viaResult).onComplete(task);
        assertSame(failure, next.getTask().l());
        assertSame(failure, viaResult.getTask().l());
    }

    @Test
    public void nullTaskBecomesNullPointerFailure() {
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.u("r");
        new ContinueWithTaskListener<String, Object>(Tasks.b, t -> null, next).onComplete(task);
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.b, r -> null, viaResult).onComplete(task);
        assertTrue(next.getTask().l() instanceof NullPointerException);
        assertTrue(viaResult.getTask().l() instanceof NullPointerException);
    }

    @Test
    public void returnedTaskOutcomeIsRelayed() {
        TaskCompletionSource<Object> inner = new TaskCompletionSource<>();
        TaskCompletionSource<Object> failing = new TaskCompletionSource<>();
        TaskCompletionSource<Object> viaResult = new TaskCompletionSource<>();
        source.v();
        // ContinueWithTaskListener runs its continuation even on a cancelled source.
        new ContinueWithTaskListener<String, Object>(Tasks.b, t -> inner.getTask(), next).onComplete(task);
        TaskCompletionSource<String> succeeded = new TaskCompletionSource<>();
        succeeded.u("r");
        new ContinueWithTaskCompletionListener<String, Object>(Tasks.b, r -> failing.getTask(), viaResult)
                .onComplete(succeeded.getTask());
        inner.u("x");
        failing.t(failure);
        assertEquals("x", next.getTask().getResult());
        assertSame(failure, viaResult.getTask().l());
    }
}
