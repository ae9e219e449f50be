package com.alrelia.mapapi;

/**
 * A layer shown between its zoom levels and, when given, inside the box of its two corners.
 */
public abstract class MapLayer
{
	protected final String name;
	protected final int minLevel;
	protected final int maxLevel;
	protected final GeoPoint topLeft;
	protected final GeoPoint bottomRight;
	private boolean delayedLoad = false;

	protected MapLayer(String name, int minLevel, int maxLevel, GeoPoint topLeft, GeoPoint bottomRight)
	{
		this.name = name;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}

	/** A delayed layer loads nothing while the map is moving. */
	public void setDelayedLoad(boolean delayedLoad)
	{
		this.delayedLoad = delayedLoad;
	}

	public boolean isDelayedLoad()
	{
		return delayedLoad;
	}

	boolean isShownAt(int level)
	{
		return level >= minLevel && level <= maxLevel;
	}

	/** Whether the tile with this box touches the layer's own box. */
	boolean covers(double west, double south, double east, double north)
	{
		if (topLeft == null || bottomRight == null) return true;
		return east > topLeft.getLongitude() && west < bottomRight.getLongitude()
				&& north > bottomRight.getLatitude() && south < topLeft.getLatitude();
	}

	/** The address of one 256-pixel tile, or null for layers that are not tiled. */
	String getTileUrl(int level, int col, int row, double span)
	{
		return null;
	}
}
