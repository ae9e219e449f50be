/* Stand-in for the Tencent location SDK (a device service): hands on to android.location.LocationManager, so the position comes in as a device gives it. */
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
