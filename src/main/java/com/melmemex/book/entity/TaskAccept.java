/*
 * Holder for an accepted task: user, task, dates, counts, state, completion details, payment and
 * VIP level. trequire, aurl, packname, operids and opername default to empty strings; the other
 * reference fields start null. paymoney is a boxed Double and so can be null.
 */
package com.melmemex.book.entity;

public class TaskAccept {
	public String id;
	
	public String userid;
	
	public String taskid;
	
	public String create_date;
	
	public String update_date;
	
	public String isDown;

	public String url;
	
	public String icon;

	public String ctitle;
	
	public int count;

	public int scount;
	
	public int gocount;

	public String endTime;

	public String trequire = "";
	
	public String label;
	
	public String state;

	public String completeDesc;

	public String completeDate;
	
	public Double paymoney;

	public String completeUrls;

	public int viplevel;
	
	public String topFlag;
	
	public String aurl = "";
	public String packname = "";
	public String operids = "";
	public String opername = "";
	public int endHour;

}
