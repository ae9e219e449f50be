/*
 * Serializable value object for one collected area. It holds an id and a name, a remark, a
 * creation time, the oldest and newest imagery dates as strings, a status, and the zoom and x/y
 * position used to show the place. Until set, the fields hold null, 0 or 0.0, and no setter checks
 * or converts what it is given.
 */
package com.alrelia.todaychina.model;

import java.io.Serializable;

/**
 * A place the user collected: where and at which zoom to show it, with its imagery dates.
 */
public class CollectionArea implements Serializable {
	/**
	 * A fixed version id lets a serialized copy still be read after compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String remark;
	private long createTime;
	private String oldestDate;
	private String newestDate;
	private int status;
	private int zoom;
	private double x;
	private double y;

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getRemark() { return remark; }

	public void setRemark(String remark) { this.remark = remark; }

	public long getCreateTime() { return createTime; }

	public void setCreateTime(long createTime) { this.createTime = createTime; }

	public String getOldestDate() { return oldestDate; }

	public void setOldestDate(String oldestDate) { this.oldestDate = oldestDate; }

	public String getNewestDate() { return newestDate; }

	public void setNewestDate(String newestDate) { this.newestDate = newestDate; }


	/**
	 * status can be set but has no getter in this class.
	 */
	public void setStatus(int status) { this.status = status; }

	public int getZoom() { return zoom; }

	public void setZoom(int zoom) { this.zoom = zoom; }

	public double getX() { return x; }

	public void setX(double x) { this.x = x; }

	public double getY() { return y; }

	public void setY(double y) { this.y = y; }
}
