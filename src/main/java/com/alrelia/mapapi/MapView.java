package com.alrelia.mapapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The map: tiled layers on the longitude/latitude grid (256-pixel tiles from (-180, 90), level z
 * at maxResolution/2^z degrees per pixel), vector layers in buffered child views, overlays above
 * them and widgets on top. Dragging pans, a double tap zooms in, and spreading or pinching two
 * fingers zooms in or out by whole levels, at least one.
 */
public class MapView extends ViewGroup
{
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(4);
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = 0;
	private int minZoom = 0, maxZoom = 18;
	private volatile double maxResolution = 0.703125;
	private final List<MapLayer> layers = new CopyOnWriteArrayList<MapLayer>();
	private final Map<MapLayer, VectorLayerContainer> containers = new HashMap<MapLayer, VectorLayerContainer>();
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(24 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};
	private final Set<String> requested = ConcurrentHashMap.newKeySet();
	private MyLocationOverlay myLocationOverlay;
	private MapViewRefreshListener refreshListener;
	private MapTouchListener touchListener;
	private volatile boolean busy, paused;
	private boolean showLogo = true, showScale = true;
	private final GestureDetector gestures;
	private final ScaleGestureDetector pinch;
	private float pinchScale;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context)
	{
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0x0d, 0x1b, 0x2a));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(20);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				busy = true;
				double res = getResolution();
				setMapCenter(new GeoPoint(center.getLongitude() + dx * res, center.getLatitude() - dy * res));
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (touchListener != null) touchListener.onTap(pointAt(e));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				if (touchListener != null) touchListener.onLongPress(pointAt(e));
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				GeoPoint p = pointAt(e);
				setZoomLevel(zoom + 1);
				if (touchListener != null) touchListener.onDoubleTap(p);
				return true;
			}
		});
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				pinchScale = 1;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				pinchScale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				int levels = Math.round((float) (Math.log(pinchScale) / Math.log(2)));
				setZoomLevel(zoom + (levels != 0 ? levels : (int) Math.signum(pinchScale - 1)));
			}
		});
		pinch.setQuickScaleEnabled(false);
	}

	private GeoPoint pointAt(MotionEvent e)
	{
		return getProjection().fromPixels((int) e.getX(), (int) e.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		pinch.onTouchEvent(event);
		boolean handled = gestures.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && busy)
		{
			busy = false;
			refresh();
		}
		return handled;
	}

	/** Degrees per pixel at the current level. */
	public double getResolution()
	{
		return maxResolution / (1 << zoom);
	}

	public void setMaxResolution(double maxResolution)
	{
		this.maxResolution = maxResolution;
		refresh();
	}

	public void addLayer(MapLayer layer)
	{
		if (layers.contains(layer)) return;
		layers.add(layer);
		attach(layer);
		refresh();
	}

	public void removeLayer(MapLayer layer)
	{
		layers.remove(layer);
		detach(layer);
		refresh();
	}

	/** Puts newLayer in oldLayer's place; nothing happens when oldLayer is not shown. */
	public void replaceLayer(MapLayer newLayer, MapLayer oldLayer)
	{
		int index = layers.indexOf(oldLayer);
		if (index < 0) return;
		layers.set(index, newLayer);
		detach(oldLayer);
		attach(newLayer);
		refresh();
	}

	private void attach(MapLayer layer)
	{
		if (layer instanceof VectorLayer)
		{
			VectorLayerContainer container = new VectorLayerContainer(this, (VectorLayer) layer);
			containers.put(layer, container);
			addView(container, 0);
		}
	}

	private void detach(MapLayer layer)
	{
		VectorLayerContainer container = containers.remove(layer);
		if (container != null) removeView(container);
	}

	/** Loads the layer's content again; callable from any thread. */
	public void refreshData(final MapLayer layer)
	{
		onUi(new Runnable()
		{
			@Override
			public void run()
			{
				VectorLayerContainer container = containers.get(layer);
				if (container != null)
				{
					container.bufferCenter = null;
				}
				refresh();
			}
		});
	}

	public void setMinZoomlevel(int level)
	{
		minZoom = level;
		setZoomLevel(zoom);
	}

	public void setMaxZoomlevel(int level)
	{
		maxZoom = level;
		setZoomLevel(zoom);
	}

	public void setZoomLevel(int level)
	{
		final int clamped = Math.max(minZoom, Math.min(maxZoom, level));
		if (clamped == zoom) return;
		zoom = clamped;
		refresh();
		onUi(new Runnable()
		{
			@Override
			public void run()
			{
				if (refreshListener != null) refreshListener.onZoomChanged(clamped);
			}
		});
	}

	public int getZoomLevel()
	{
		return zoom;
	}

	public void setMapCenter(final GeoPoint point)
	{
		center = point;
		refresh();
		onUi(new Runnable()
		{
			@Override
			public void run()
			{
				if (refreshListener != null) refreshListener.onMapCenterChanged(point);
			}
		});
	}

	public GeoPoint getMapCenter()
	{
		return center;
	}

	/** Shows the whole box at the closest level that holds it, centred on it. */
	public void setViewBounds(Bounds bounds)
	{
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		int level = minZoom;
		while (level < maxZoom && bounds.getWidth() / (maxResolution / (1 << (level + 1))) <= w
				&& bounds.getHeight() / (maxResolution / (1 << (level + 1))) <= h)
		{
			level++;
		}
		setZoomLevel(level);
		setMapCenter(bounds.getCenterLonLat());
	}

	public Bounds getViewBounds()
	{
		Projection prj = getProjection();
		GeoPoint tl = prj.fromPixels(0, 0);
		GeoPoint br = prj.fromPixels(getWidth(), getHeight());
		Bounds b = new Bounds();
		b.setBounds(tl.getLongitude(), br.getLatitude(), br.getLongitude(), tl.getLatitude());
		return b;
	}

	public void addOverlay(Overlay overlay)
	{
		if (overlay != null && !overlays.contains(overlay)) overlays.add(overlay);
		refresh();
	}

	public void removeOverlay(Overlay overlay)
	{
		if (overlay != null) overlays.remove(overlay);
		refresh();
	}

	public void setMyLocationOverlay(MyLocationOverlay overlay)
	{
		myLocationOverlay = overlay;
		refresh();
	}

	public void addWidget(MapWidget widget)
	{
		addView(widget);
	}

	/** Hides the built-in scale text. */
	public void disableAllBuildinWidget()
	{
		showScale = false;
		invalidate();
	}

	public void disableLogo()
	{
		showLogo = false;
		invalidate();
	}

	public void setMapViewRefreshListener(MapViewRefreshListener listener)
	{
		refreshListener = listener;
	}

	public void setMapTouchListenner(MapTouchListener listener)
	{
		touchListener = listener;
	}

	public Projection getProjection()
	{
		return new ScreenProjection(this);
	}

	/** True while the map is being dragged. */
	public boolean isBusy()
	{
		return busy;
	}

	/** Asks for a redraw; callable from any thread. */
	public void refresh()
	{
		onUi(new Runnable()
		{
			@Override
			public void run()
			{
				for (VectorLayerContainer container : containers.values()) container.refresh();
				invalidate();
			}
		});
	}

	/** Drops the tiles held in memory. */
	public void onPause()
	{
		paused = true;
		tiles.evictAll();
		requested.clear();
	}

	public void onResume()
	{
		paused = false;
		refresh();
	}

	/** A picture of the map with its overlays, the size of the view; callable from any thread. */
	public Bitmap getMapShot(boolean withOverlays)
	{
		Bitmap shot = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.rgb(0x0d, 0x1b, 0x2a));
		drawTiles(canvas);
		for (VectorLayerContainer container : containers.values()) container.draw(canvas);
		if (withOverlays) drawOverlays(canvas);
		return shot;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof MapWidget)
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			else
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l, h = b - t;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (!(child instanceof MapWidget))
			{
				child.layout(0, 0, w, h);
				continue;
			}
			MapWidget widget = (MapWidget) child;
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			int x = (widget.centerMode & 1) != 0 ? (w - cw) / 2 + widget.marginX
					: widget.marginX >= 0 ? widget.marginX : w - cw + widget.marginX;
			int y = (widget.centerMode & 2) != 0 ? (h - ch) / 2 + widget.marginY
					: widget.marginY >= 0 ? widget.marginY : h - ch + widget.marginY;
			child.layout(x, y, x + cw, y + ch);
		}
		refresh();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		drawTiles(canvas);
		long time = getDrawingTime();
		for (int i = 0; i < getChildCount(); i++)
		{
			if (!(getChildAt(i) instanceof MapWidget)) drawChild(canvas, getChildAt(i), time);
		}
		drawOverlays(canvas);
		if (showScale) canvas.drawText(String.format("%.4f°/px", getResolution()), 10, getHeight() - 34, textPaint);
		if (showLogo) canvas.drawText("mapapi", 10, getHeight() - 10, textPaint);
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof MapWidget) drawChild(canvas, getChildAt(i), time);
		}
	}

	private void drawOverlays(Canvas canvas)
	{
		long now = System.currentTimeMillis();
		for (Overlay overlay : overlays) overlay.draw(canvas, this, false, now);
		if (myLocationOverlay != null) myLocationOverlay.draw(canvas, this, false, now);
	}

	private void drawTiles(Canvas canvas)
	{
		int level = zoom;
		double res = getResolution(), span = 256 * res;
		GeoPoint c = center;
		double west = c.getLongitude() - getWidth() / 2.0 * res, north = c.getLatitude() + getHeight() / 2.0 * res;
		int col0 = Math.max(0, (int) Math.floor((west + 180) / span));
		int col1 = Math.min((2 << level) - 1, (int) Math.floor((west + getWidth() * res + 180) / span));
		int row0 = Math.max(0, (int) Math.floor((90 - north) / span));
		int row1 = Math.min((1 << level) - 1, (int) Math.floor((90 - north + getHeight() * res) / span));
		for (MapLayer layer : layers)
		{
			if (!layer.isShownAt(level)) continue;
			for (int col = col0; col <= col1; col++)
			{
				for (int row = row0; row <= row1; row++)
				{
					double tileWest = -180 + col * span, tileNorth = 90 - row * span;
					if (!layer.covers(tileWest, tileNorth - span, tileWest + span, tileNorth)) continue;
					String url = layer.getTileUrl(level, col, row, span);
					if (url == null) continue;
					Bitmap tile = tiles.get(url);
					if (tile == null)
					{
						if (!(layer.isDelayedLoad() && busy)) load(url);
						continue;
					}
					float x = (float) ((tileWest - west) / res), y = (float) ((north - tileNorth) / res);
					canvas.drawBitmap(tile, null, new android.graphics.RectF(x, y, x + 256, y + 256), null);
				}
			}
		}
	}

	/** Fetches a tile once; a failed tile is not asked for again until onPause. */
	private void load(final String url)
	{
		if (paused || !requested.add(url)) return;
		LOADER.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream in = conn.getInputStream();
						Bitmap tile = BitmapFactory.decodeStream(in);
						in.close();
						if (tile != null)
						{
							tiles.put(url, tile);
							postInvalidate();
						}
					}
					conn.disconnect();
				}
				catch (Exception e)
				{
					// left blank; the tile is not asked for again
				}
			}
		});
	}

	private void onUi(Runnable task)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) task.run();
		else main.post(task);
	}
}
