/* Stand-in for the Tencent location SDK (a device service): hands on to android.location.LocationManager, so the position comes in as a device gives it. */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private final LocationManager system;
    private final Map<TencentLocationListener, LocationListener> listeners =
            new HashMap<TencentLocationListener, LocationListener>();

    private TencentLocationManager(Context context) {
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call makes a new manager with its own listener map, unlike the SDK's single shared
     * instance, so removeUpdates stops only listeners registered on that same object.
     */
    public static TencentLocationManager getInstance(Context context) {
        return new TencentLocationManager(context.getApplicationContext());
    }

    /** Fixes come from the device in WGS84, which is the only type this stand-in gives. */
    public void setCoordinateType(int type) {
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        LocationListener bridge = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                listener.onLocationChanged(new TencentLocation() {
                    public double getLongitude() { return location.getLongitude(); }

                    public double getLatitude() { return location.getLatitude(); }

                    public float getAccuracy() { return location.getAccuracy(); }
                }, TencentLocation.ERROR_OK, "OK");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusUpdate(provider, status, "");
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Only GPS is asked, with no minimum distance; the request level is ignored.
            system.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, bridge, Looper.getMainLooper());
        } catch (RuntimeException e) {
            return 1;
        }
        listeners.put(listener, bridge);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener bridge = listeners.remove(listener);
        if (bridge != null) system.removeUpdates(bridge);
    }
}
