package com.alrelia.mapapi;

import java.io.Serializable;

/**
 * A longitude/latitude box: left is west, right east, top north, bottom south. A new box is empty
 * until a point is added with extend.
 */
public class Bounds implements Serializable
{
	private static final long serialVersionUID = 1L;
	public double left = Double.NaN;
	public double right = Double.NaN;
	public double top = Double.NaN;
	public double bottom = Double.NaN;

	public void setBounds(double left, double bottom, double right, double top)
	{
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}

	public void extend(GeoPoint pt)
	{
		if (Double.isNaN(left))
		{
			setBounds(pt.getLongitude(), pt.getLatitude(), pt.getLongitude(), pt.getLatitude());
			return;
		}
		left = Math.min(left, pt.getLongitude());
		right = Math.max(right, pt.getLongitude());
		bottom = Math.min(bottom, pt.getLatitude());
		top = Math.max(top, pt.getLatitude());
	}

	public double getWidth()
	{
		return right - left;
	}

	public double getHeight()
	{
		return top - bottom;
	}

	public GeoPoint getCenterLonLat()
	{
		return new GeoPoint((left + right) / 2, (top + bottom) / 2);
	}
}
