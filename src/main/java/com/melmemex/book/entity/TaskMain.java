/*
 * Holder for a task definition. Unlike TaskAccept, paymoney, the counts and viplevel are all kept
 * as strings, so callers must parse them to do arithmetic.
 */
package com.melmemex.book.entity;

public class TaskMain {
	public int id;
	
	public String opername;//运营商名称

	public String packname;

	public String aurl;
	
	public String url;
	
	public String icon;
	
	public String ctitle;

	public String paymoney;

	public String count;

	public String gocount;

	public String scount;

	public String trequire;
	
	public String label;

	public String createDate;
		
	public String viplevel;

	public String endTime;

}
