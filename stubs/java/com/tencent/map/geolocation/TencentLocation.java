/* Stand-in for the Tencent location SDK (a device service): hands on to android.location.LocationManager, so the position comes in as a device gives it. */
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLongitude();

    double getLatitude();

    float getAccuracy();
}
