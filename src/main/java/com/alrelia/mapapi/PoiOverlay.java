package com.alrelia.mapapi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.alrelia.mapapi.search.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/** Draws a mark at each point of interest. */
public class PoiOverlay extends Overlay
{
	private static final long serialVersionUID = 1L;
	private final MapView mapView;
	private List<PoiInfo> data = new ArrayList<PoiInfo>();

	public PoiOverlay(MapView mapView)
	{
		this.mapView = mapView;
	}

	public void setData(List<PoiInfo> data)
	{
		this.data = new ArrayList<PoiInfo>(data);
		mapView.refresh();
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (PoiInfo info : data)
		{
			Point p = mapView.getProjection().toPixels(info.pt);
			paint.setColor(0xFFE53935);
			canvas.drawCircle(p.x, p.y - 24, 14, paint);
			canvas.drawLine(p.x, p.y - 24, p.x, p.y, paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawCircle(p.x, p.y - 24, 5, paint);
		}
		return false;
	}
}
