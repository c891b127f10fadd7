// Stand-in for Google Play services' LocationRequest, which needs Google's services app on the
// device. It only holds the settings FusedLocationProviderClient passes to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /**
     * This is package-private here, unlike Play services, where every priority constant is public.
     */
    static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    static final int PRIORITY_NO_POWER = 105;

    // Google's defaults: one hour, ten minutes, balanced power.
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    int getPriority() {
        return priority;
    }
}
