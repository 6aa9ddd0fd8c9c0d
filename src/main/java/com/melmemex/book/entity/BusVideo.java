package com.melmemex.book.entity;

import com.melmemex.book.MyApp;

public class BusVideo {
	
	public String id;
	public String realName;
	public  int lastTime;
	public int filesize;
	public int ctype;
	public int weight;
	public String appid;
	public String gourl;
	public String isAdv;
	public String advName;
	public String advDesc;
	public String advIcon;
	public String btnColor;
	public String btnTxt;
	public String urltype;

	public String getUrl() {
		return "http://"+MyApp.sysCfg.domain+"/video/"+realName+".mp4";
	}

	public String getCoverUrl() {
		return "http://"+MyApp.sysCfg.domain+"/img/"+realName+".jpg";
	}

	public BusVideo() {
		this.ctype = 0;
	}
}
