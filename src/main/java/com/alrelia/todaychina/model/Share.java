/*
 * Carries the title, text, link and picture link of one share, which the caller sets. It also
 * carries app ids for the three share services, which can be read but not set.
 */
package com.alrelia.todaychina.model;

/**
 * What a topic share sends, with the app ids of the share services.
 */
public class Share {
	/**
	 * These ids are fixed when the object is created, and no method changes them.
	 */
	private String wxAppid = "YOUR_WX_APP_ID";
	private String qqAppid = "YOUR_QQ_APP_ID";
	private String wbAppid = "YOUR_WB_APP_ID";
	/**
	 * The share fields stay null until their setters are called.
	 */
	private String title;
	private String content;
	private String url;
	private String picUrl;

	public String getWxAppid() { return wxAppid; }

	public String getQqAppid() { return qqAppid; }

	public String getWbAppid() { return wbAppid; }

	public String getTitle() { return title; }

	public void setTitle(String title) { this.title = title; }

	public String getContent() { return content; }

	public void setContent(String content) { this.content = content; }

	public String getUrl() { return url; }

	public void setUrl(String url) { this.url = url; }

	public String getPicUrl() { return picUrl; }

	public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
}
