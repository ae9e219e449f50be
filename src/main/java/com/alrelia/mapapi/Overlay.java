package com.alrelia.mapapi;

import android.graphics.Canvas;

import java.io.Serializable;

/**
 * Something drawn above the layers; the map calls draw on every redraw.
 */
public abstract class Overlay implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Returns true when the overlay wants to be drawn again. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		return false;
	}
}
