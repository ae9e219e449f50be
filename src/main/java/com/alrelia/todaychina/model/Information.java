package com.alrelia.todaychina.model;

import com.alrelia.mapapi.Bounds;

import java.io.Serializable;

/**
 * An area picked in the search: its box, its centre and its imagery date range.
 */
public class Information implements Serializable {
	/**
	 * Kept at 1 so serialized instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Public fields, set directly; the box and date string use accessors.
	 */
	public double centerX;
	public double centerY;
	private Bounds bounds;
	private String dateString;

	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}
}
