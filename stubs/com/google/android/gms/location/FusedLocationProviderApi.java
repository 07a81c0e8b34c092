// Stand-in for Google Play services' fused location provider (the library can't be had here):
// hands on to android.location.LocationManager. Fixes from the device's providers (GPS and
// network for high accuracy, network alone otherwise) reach the listener on the given looper, no
// closer together than the request's fastest interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any enabled provider has; throws SecurityException without permission. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    /**
     * Unlike the library, this stub does not require the client to be connected; it only takes the
     * client's Context.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                                    final LocationListener listener, Looper looper) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            private long lastDelivery = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                // A fix that comes sooner than the fastest interval after the last delivered fix
                // is dropped, not held back. With the default fastest interval of zero, every fix
                // passes.
                if (lastDelivery >= 0 && now - lastDelivery < request.getFastestInterval()) {
                    return;
                }
                lastDelivery = now;
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(listener, forwarder);
        LocationManager lm = manager(client);
        for (String provider : lm.getAllProviders()) {
            // Only the network and GPS providers are asked for fixes. On a device that has
            // neither, no update ever arrives.
            boolean wanted = LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider)
                        && request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (wanted) {
                lm.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, looper);
            }
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            manager(client).removeUpdates(forwarder);
        }
    }
}
