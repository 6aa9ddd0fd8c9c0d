/*
 * Holder for one record: id, day, creation date, count, a boxed amount that can be null, and a
 * type string.
 */
package com.melmemex.book.entity;

public class Water {
	
	public String id;

	public String countday;

	public String create_date;
	
	public int count;
	
	public Double amount;

	public String ctype;

}
