// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), which
// needs Google's services app on the device. The client it hands out works through
// android.location.LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

    private LocationServices() {
    }

    /**
     * Only the Activity overload is offered, while Play services also accepts a Context.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
