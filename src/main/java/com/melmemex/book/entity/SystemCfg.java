/*
 * Configuration with built-in default values: video time, count and money, a domain, a download
 * address, a package id, and a comma-separated rcode list. vipLv comes from Arrays.asList, so
 * entries can be replaced with set, but add or remove throws UnsupportedOperationException. Each
 * VipLevel is built as (price, count, name), so the entry (200, 20, ...) has price 200 and count
 * 20.
 */
package com.melmemex.book.entity;

import java.util.Arrays;
import java.util.List;

public class SystemCfg {
	public int videoTime = 30;
	public int videoCount = 25;
	public String videoMoney = "1200";
	public String domain = "assets.example";
	public String aurl = "http://assets.example/apk/imo.apk";
	public String appid = "com.imo.android.imoim";

	public String rcode = "A001,A003,A005,A006,A007";


	public List<VipLevel> vipLv = Arrays.asList(
		new VipLevel(0,5,"Lv0青铜会员"),
		new VipLevel(200,20,"Lv1白银会员"),
		new VipLevel(300,30,"Lv2黄金会员"),
		new VipLevel(400,40,"Lv3铂金会员"),
		new VipLevel(500,50,"Lv4钻石会员"),
		new VipLevel(600,60,"Lv5大师会员"),
		new VipLevel(600,60,"Lv6王者会员")
	);
}
