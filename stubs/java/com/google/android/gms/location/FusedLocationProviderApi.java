/* Stand-in for Google Play services (com.google.android.gms), whose maps renderer and fused
 * location provider run inside the Play services app, which these machines lack. Fused location
 * hands on to Android's own LocationManager; see stubs/ in the README. */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Hands the last known location, then each update, from Android's LocationManager on the main thread. */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager lm = client.getContext().getSystemService(LocationManager.class);
        removeLocationUpdates(client, listener);
        Location last = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null) {
            final Location first = last;
            new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(first));
        }
        android.location.LocationListener forward = listener::onLocationChanged;
        registered.put(listener, forward);
        for (String provider : lm.getProviders(true)) {
            lm.requestLocationUpdates(provider, request.fastestInterval, 0, forward, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            client.getContext().getSystemService(LocationManager.class).removeUpdates(forward);
        }
    }
}
