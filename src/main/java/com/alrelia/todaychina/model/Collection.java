/*
 * Plain holder for one saved search entry: its name, a date string and an admin id. Each is null
 * until set, and the values are never checked.
 */
package com.alrelia.todaychina.model;

/**
 * A row of the search history (the area table).
 */
public class Collection {
	private String name;
	private String date;
	private String adminId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAdminId() {
		return adminId;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
}
