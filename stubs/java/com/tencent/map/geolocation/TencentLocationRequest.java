/* Stand-in for the Tencent location SDK (a device service): hands on to android.location.LocationManager, so the position comes in as a device gives it. */
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    long interval = 10000;
    int requestLevel;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * The level is stored but never read, so fixes carry only position and accuracy, unlike the
     * SDK, where the level decides how much address detail a fix carries.
     */
    public TencentLocationRequest setRequestLevel(int level) {
        this.requestLevel = level;
        return this;
    }
}
