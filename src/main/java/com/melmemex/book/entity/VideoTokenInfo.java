/*
 * Holds four temporary credential strings: key id, key secret, expiration and security token. All
 * are null until assigned.
 */
package com.melmemex.book.entity;

public class VideoTokenInfo {
	
	public String accessKeyId;

	public String accessKeySecret;

	public String expiration;

	public String securityToken;

}
