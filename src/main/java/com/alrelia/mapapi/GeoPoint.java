package com.alrelia.mapapi;

import java.io.Serializable;

/**
 * A point given as longitude then latitude, in degrees.
 */
public class GeoPoint implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final double longitude;
	private final double latitude;

	public GeoPoint(double longitude, double latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	@Override
	public String toString()
	{
		return longitude + "," + latitude;
	}
}
