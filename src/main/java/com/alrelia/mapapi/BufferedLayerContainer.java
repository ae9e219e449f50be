package com.alrelia.mapapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * A layer drawn into a buffer twice the view's size around bufferCenter; the view shows the part
 * of the buffer at (offsetX, offsetY).
 */
public abstract class BufferedLayerContainer extends View
{
	/** Declared here so that it hides View.LayerType in the containers. */
	public enum LayerType
	{
		Tile, Vector
	}

	protected final MapView mapView;
	protected final MapLayer layer;
	protected Projection prj;
	protected Projection bufferPrj;
	protected GeoPoint bufferCenter;
	protected GeoPoint center;
	protected double bufferRatio;
	protected int offsetX, offsetY, maxOffsetX, maxOffsetY;
	protected int bufferWidth, bufferHeight;
	protected Bitmap buffer;
	protected Canvas bufferCanvas;

	public BufferedLayerContainer(MapView mapView, MapLayer layer, Bitmap placeholder)
	{
		super(mapView.getContext());
		this.mapView = mapView;
		this.layer = layer;
		this.buffer = placeholder;
	}

	public abstract LayerType getSurportLayerType();

	public abstract void onRefresh();

	/** Takes the map's centre and scale, then lets the subclass update the buffer. */
	void refresh()
	{
		if (prj == null) return;
		center = mapView.getMapCenter();
		bufferRatio = mapView.getResolution();
		synchronized (this)
		{
			onRefresh();
		}
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		bufferWidth = Math.max(1, w * 2);
		bufferHeight = Math.max(1, h * 2);
		maxOffsetX = bufferWidth - w;
		maxOffsetY = bufferHeight - h;
		buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		bufferCenter = null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (buffer != null && bufferCenter != null && layer.isShownAt(mapView.getZoomLevel()))
		{
			synchronized (this)
			{
				canvas.drawBitmap(buffer, -offsetX, -offsetY, null);
			}
		}
	}
}
