package com.alrelia.mapapi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A WMS 1.1.1 layer fetched tile by tile in EPSG:4326, with an optional TIME range.
 */
public class WmsLayer extends MapLayer
{
	private final String url;
	private long startTime = -1;
	private long endTime = -1;
	private double maxResolution = 0;

	public WmsLayer(String name, String url, int minLevel, int maxLevel, GeoPoint topLeft, GeoPoint bottomRight)
	{
		super(name, minLevel, maxLevel, topLeft, bottomRight);
		this.url = url;
	}

	public void setTime(long startTime, long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	/** Degrees per pixel at level 0; without it the layer uses the map's grid. */
	public void setMaxResolution(double maxResolution)
	{
		this.maxResolution = maxResolution;
	}

	@Override
	String getTileUrl(int level, int col, int row, double span)
	{
		if (maxResolution > 0) span = 256 * maxResolution / (1 << level);
		double west = -180 + col * span, north = 90 - row * span;
		StringBuilder b = new StringBuilder(url).append("?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=").append(name)
				.append("&STYLES=&SRS=EPSG:4326&BBOX=").append(west).append(',').append(north - span).append(',')
				.append(west + span).append(',').append(north).append("&WIDTH=256&HEIGHT=256&FORMAT=image/png&TRANSPARENT=TRUE");
		if (endTime >= 0)
		{
			b.append("&TIME=");
			if (startTime >= 0) b.append(iso(startTime)).append('/');
			b.append(iso(endTime));
		}
		return b.toString();
	}

	private static String iso(long time)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}
}
