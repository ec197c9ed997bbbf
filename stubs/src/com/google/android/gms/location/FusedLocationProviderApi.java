// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi. Hands on to
// android.location.LocationManager (GPS and network providers); under Robolectric its shadow supplies the fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Forwarder> active = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the GPS and network providers, or null; the client must be connected. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        LocationManager lm = manager(client);
        Location best = null;
        for (String p : PROVIDERS) {
            if (!lm.getAllProviders().contains(p)) continue;
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    /**
     * Listens on both providers at the request's interval. The current (last known) location, if any, comes
     * first, as a fix does soon after a request; the request ends after numUpdates fixes or its expiration.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        final Forwarder f = new Forwarder(manager(client), listener, request.numUpdates);
        active.put(listener, f);
        for (String p : PROVIDERS) {
            if (f.lm.getAllProviders().contains(p)) {
                // Only the interval is passed on, so fastestInterval and priority have no effect
                // here, unlike the fused provider, which uses both when it picks sources and
                // rates.
                f.lm.requestLocationUpdates(p, request.interval, 0, f, Looper.getMainLooper());
            }
        }
        final Location last = getLastLocation(client);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (last != null && active.get(f.listener) == f) f.onLocationChanged(last);
            }
        });
        if (request.expirationDuration != Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (active.get(f.listener) == f) f.stop();
                }
            }, request.expirationDuration);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder f = active.get(listener);
        if (f != null) f.stop();
    }

    private final class Forwarder implements android.location.LocationListener {
        final LocationManager lm;
        final LocationListener listener;
        int remaining;

        Forwarder(LocationManager lm, LocationListener listener, int numUpdates) {
            this.lm = lm;
            this.listener = listener;
            this.remaining = numUpdates;
        }

        void stop() {
            lm.removeUpdates(this);
            if (active.get(listener) == this) active.remove(listener);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) return;
            if (--remaining == 0) stop();
            listener.onLocationChanged(location);
        }
    }
}
