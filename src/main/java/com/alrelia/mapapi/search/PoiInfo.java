package com.alrelia.mapapi.search;

import com.alrelia.mapapi.GeoPoint;

/** A point of interest. */
public class PoiInfo
{
	/**
	 * Public and mutable; the constructor stores the point as given.
	 */
	public GeoPoint pt;

	public PoiInfo(GeoPoint pt)
	{
		this.pt = pt;
	}
}
