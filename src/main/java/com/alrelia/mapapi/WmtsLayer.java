package com.alrelia.mapapi;

/**
 * A Tianditu WMTS layer on its geographic ("c") matrix set, whose matrix n is the map's level n-1.
 */
public class WmtsLayer extends MapLayer
{
	private final MapType type;

	public WmtsLayer(MapType type)
	{
		super(type.layer, 0, 17, null, null);
		this.type = type;
	}

	@Override
	String getTileUrl(int level, int col, int row, double span)
	{
		return "http://t" + ((col + row) & 7) + ".tianditu.com/" + type.layer + "_c/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER="
				+ type.layer + "&STYLE=default&TILEMATRIXSET=c&FORMAT=tiles&TILEMATRIX=" + (level + 1)
				+ "&TILEROW=" + row + "&TILECOL=" + col;
	}
}
