/*
 * Ties a task listener to one activity's lifetime. It is registered on the application and sees
 * every activity's lifecycle, but it reacts only to the stop of the activity it was given. Then it
 * cancels the listener and removes itself, so it acts at most once. All other lifecycle callbacks
 * are empty.
 */
package app.tasks.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Cancels a listener when its activity stops, then unregisters itself.
 */
final class StopCanceller implements Application.ActivityLifecycleCallbacks {
    private final Activity          activity;
    private final TaskListener<?>   listener;

    StopCanceller(Activity activity, TaskListener<?> listener) {
        this.activity   = activity;
        this.listener   = listener;
    }

    @Override
    public void onActivityStopped(Activity stopped) {
        // Identity check, needed because the callbacks are application-wide: stops of any other
        // activity are ignored.
        if (stopped != activity) {
            return;
        }
        listener.cancel();
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
    }
}
