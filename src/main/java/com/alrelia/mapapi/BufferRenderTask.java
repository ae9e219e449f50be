package com.alrelia.mapapi;

import android.graphics.Point;

/**
 * The render loop of a vector container: waits for a refresh, draws the layer into the buffer
 * around bufferCenter and asks the view to redraw. It never returns.
 */
class BufferRenderTask implements Runnable
{
	private final VectorLayerContainer container;

	BufferRenderTask(VectorLayerContainer container)
	{
		this.container = container;
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				synchronized (container.lock)
				{
					container.lock.wait(500);
				}
				synchronized (container)
				{
					GeoPoint c = container.bufferCenter;
					if (c == null) continue;
					Point mid = container.bufferPrj.geoPointToPoint(c);
					container.layer.draw(container.bufferCanvas, container.bufferPrj, container.bounds,
							container.bufferWidth / 2 - mid.x, container.bufferHeight / 2 - mid.y);
				}
				container.postInvalidate();
			}
			catch (Throwable e)
			{
				// keep the loop alive: a dead thread could not be started again
			}
		}
	}
}
