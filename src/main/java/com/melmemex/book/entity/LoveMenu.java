/*
 * Menu entry holder; the description, URL and appid strings default to empty, while id, icon,
 * ctitle and urltype start null.
 */
package com.melmemex.book.entity;

public class LoveMenu {
	public String id;
	public String icon;
	public String ctitle;
	public String cdesc="";
	public String appleurl ="";
	public String aurl ="";
	public String appid = ""; //包名
	public String urltype;
	public int filesize = 0;
}
