/*
 * Video detail holder; getCoverUrl uses this object's own domain, not the global config. A null
 * domain or realName is joined in as the text "null".
 */
package com.melmemex.book.entity;

public class Videodetail   {

	public int objType;
	public String ossName;
	public String url;
	public String domain; //封面地址域名
	private int type;
	public String realName;
	public String getCoverUrl() {
		return "http://"+domain+"/img/"+realName+".jpg";
	}
}
