package com.alrelia.mapapi;

/** The owner of a popup overlay. */
public interface PopupHost
{
}
