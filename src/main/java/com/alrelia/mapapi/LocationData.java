package com.alrelia.mapapi;

/** A location fix: degrees and the accuracy in metres. */
public class LocationData
{
	public double longitude;
	public double latitude;
	public float accuracy;
}
