// Stand-in for Google Play services' LocationCallback, which needs Google's services app on the
// device. FusedLocationProviderClient calls onLocationResult for each location LocationManager
// reports.
package com.google.android.gms.location;

/**
 * There is no onLocationAvailability here, unlike Play services.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
