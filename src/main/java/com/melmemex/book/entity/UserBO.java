package com.melmemex.book.entity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UserBO {
	public String id;
	
	public String token;
	
	public String snid;
	
	public String phone;
	
	public String nickname;
	
	public String wxid;
	
	public String sex;
	
	public Double rmoney;
	public String bookdate;//日期
	
	public int bookcount; //次数
	
	public int totcount;

	public Double onmoney;
	
	public Double freezemoney;
	
	public Double availablemoney;
	
	public String office_flag;

	/**
	 * totcount/100 is integer division, so it truncates before dividing by 100.0. For example,
	 * 123456 gives 1234 and then 12.34; 199 gives 0.01.
	 */
	public Double getMoney(){
		Double temp = Double.valueOf(totcount/100)/100.0;
		// Rounds to two decimals by formatting with "#.00" and parsing the text back; the point is
		// used as the decimal mark whatever the device's language.
		temp =Double.valueOf(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(temp));
		return temp;
	}
	
	public String adress;
	
	public int viplevel;
	
	public String vipdate;
	
	public String comefrom;
	
	public String signeddate;

	public int daycount;

	public int signeds;

	public int books;

	public int vips;

	public int videos;

	public String videodate;

	public String countday;

	public String parent;
	public String headurl;
	public int timeCount;
	public int videocount;
	public String isNew ;
}
