// Stand-in for Google Play services' FusedLocationProviderClient, which needs Google's services
// app on the device. Requests go to android.location.LocationManager on the caller's looper:
// priority 100 (high accuracy) uses the GPS provider, 105 (no power) the passive one, anything else
// the network provider; the fastest interval is the minimum time between updates. Each location the
// provider reports is handed on as a LocationResult.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import app.tasks.internal.Task;
import app.tasks.internal.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without a location permission, as LocationManager does. */
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = listeners.get(callback);
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(new LocationResult(location));
                }
            };
        } else {
            // A new request for the same callback replaces the old one.
            locationManager.removeUpdates(listener);
        }
        android.location.LocationRequest platformRequest =
                new android.location.LocationRequest.Builder(request.getInterval())
                        .setMinUpdateIntervalMillis(request.getFastestInterval())
                        .build();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // LocationRequest.Builder and this requestLocationUpdates overload exist only from API 31,
        // while Play services also serves older versions.
        locationManager.requestLocationUpdates(providerFor(request.getPriority()), platformRequest,
                handler::post, listener);
        listeners.put(callback, listener);

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * One platform provider stands in for Play services' fused sources, so when that provider is
     * off, no locations arrive.
     */
    private static String providerFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }
}
