package com.alrelia.mapapi;

/** Zoom and centre changes, called on the UI thread. */
public interface MapViewRefreshListener
{
	void onZoomChanged(int level);

	void onMapCenterChanged(GeoPoint center);
}
