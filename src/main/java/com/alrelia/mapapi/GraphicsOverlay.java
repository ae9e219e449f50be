package com.alrelia.mapapi;

/** An overlay for free graphics; nothing is drawn on it yet. */
public class GraphicsOverlay extends Overlay
{
	private static final long serialVersionUID = 1L;
}
