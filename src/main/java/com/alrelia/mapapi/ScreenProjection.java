package com.alrelia.mapapi;

import android.graphics.Point;

/**
 * Longitude/latitude grid of the map: world pixels count from (-180, 90) at the map's current
 * degrees per pixel. View pixels are relative to a width x height area centred on the map centre.
 */
public class ScreenProjection implements Projection
{
	private final MapView mapView;
	private final int width;
	private final int height;

	public ScreenProjection(MapView mapView)
	{
		this(mapView, mapView.getWidth(), mapView.getHeight());
	}

	public ScreenProjection(MapView mapView, int width, int height)
	{
		this.mapView = mapView;
		this.width = width;
		this.height = height;
	}

	@Override
	public GeoPoint fromPixels(int x, int y)
	{
		double res = mapView.getResolution();
		GeoPoint c = mapView.getMapCenter();
		return new GeoPoint(c.getLongitude() + (x - width / 2.0) * res, c.getLatitude() - (y - height / 2.0) * res);
	}

	@Override
	public float metersToEquatorPixels(float meters)
	{
		return (float) (meters / 111319.49 / mapView.getResolution());
	}

	@Override
	public Point toPixels(GeoPoint gp)
	{
		Point p = geoPointToPoint(gp);
		Point c = geoPointToPoint(mapView.getMapCenter());
		return new Point(p.x - c.x + width / 2, p.y - c.y + height / 2);
	}

	@Override
	public Point geoPointToPoint(GeoPoint pt)
	{
		double res = mapView.getResolution();
		return new Point((int) Math.round((pt.getLongitude() + 180) / res), (int) Math.round((90 - pt.getLatitude()) / res));
	}
}
