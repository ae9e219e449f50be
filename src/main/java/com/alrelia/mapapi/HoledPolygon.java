package com.alrelia.mapapi;

/**
 * A polygon as GeoJSON rings: ring 0 is the outer ring and the others are holes.
 */
public class HoledPolygon
{
	final GeoPoint[][] rings;

	public HoledPolygon(GeoPoint[][] rings)
	{
		this.rings = rings;
	}

	/** The centre of the outer ring's box. */
	public GeoPoint getGeoCenter()
	{
		Bounds b = new Bounds();
		for (GeoPoint p : rings[0])
		{
			b.extend(p);
		}
		return b.getCenterLonLat();
	}
}
