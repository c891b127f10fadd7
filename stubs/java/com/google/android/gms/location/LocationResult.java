// Stand-in for Google Play services' LocationResult, which needs Google's services app on the
// device. It carries one android.location.Location reported by LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    /**
     * This is always the single reported location, and getLocations() is not offered.
     */
    public Location getLastLocation() {
        return location;
    }
}
