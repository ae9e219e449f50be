package com.alrelia.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A view placed on the map above the layers. A positive margin counts from the left or top edge
 * and a negative one from the right or bottom edge; centre mode 1 centres the widget
 * horizontally, 2 vertically, and the margin then shifts it from the centre.
 */
public class MapWidget extends FrameLayout
{
	public boolean visible = true;
	int marginX, marginY, centerMode;

	public MapWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setMargin(int x, int y)
	{
		marginX = x;
		marginY = y;
		requestLayout();
	}

	public void setCenter(int mode)
	{
		centerMode = mode;
		requestLayout();
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
