package com.alrelia.todaychina.util;

import android.graphics.Point;

import com.alrelia.mapapi.GeoPoint;

/** The level-13 tile of the 256-pixel grid from (-180, 90) that MapServiceImpl asks about. */
public class GeoUtil {
	private static final double RZ = 8.58306884766E-05;

	public static Point getColRow(GeoPoint pt) {
		// Counted in tiles of 256 × RZ degrees from (-180, 90): longitude 0 gives column 8192.
		int col = (int) (Math.abs(-180 - pt.getLongitude()) / 256 / RZ);
		int row = (int) (Math.abs(90 - pt.getLatitude()) / 256 / RZ);
		return new Point(col, row);
	}
}
