package com.alrelia.mapapi;

/**
 * Predefined tile services: Tianditu imagery and its Chinese annotation, on the geographic grid.
 */
public enum MapType
{
	TIANDITU_YINXIANG("img"), TIANDITU_ZHONGWENZHUJI("cia");

	final String layer;

	MapType(String layer)
	{
		this.layer = layer;
	}
}
