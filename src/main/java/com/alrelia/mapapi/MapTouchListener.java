package com.alrelia.mapapi;

/** Map gestures, called on the UI thread with the point under the finger. */
public interface MapTouchListener
{
	void onTap(GeoPoint p);

	void onLongPress(GeoPoint p);

	void onDoubleTap(GeoPoint p);
}
