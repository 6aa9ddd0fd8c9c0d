/*
 * Plain data holder with a getter and setter for each advert field. ctype and urltype are kept as
 * strings, so they are compared as text and not as numbers.
 */
package com.melmemex.book.entity;

/**
 * A splash or banner advert from getAdverts. ctype "1" plays the url as a video, "0" shows the
 * icon only. urltype "0" opens appid as a web page, otherwise appid is a package to launch.
 */
public class AppDown {

	private String appname;
	private String url;
	private String icon;
	/**
	 * Read together with urltype, which decides how this value is used.
	 */
	private String appid;
	private String ctype;
	private String urltype;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public String getUrltype() {
		return urltype;
	}

	public void setUrltype(String urltype) {
		this.urltype = urltype;
	}
}
