/*
 * One location sample: timestamp, transId, coordinates, a type that defaults to 0, and send.
 */
package com.melmemex.book.entity;

public class LatLngBO {
	public Long time; //时间戳
	public String transId;
	public Double lat; //纬度
	public Double lng; //经度
	public int type = 0;
	public int send;
}
