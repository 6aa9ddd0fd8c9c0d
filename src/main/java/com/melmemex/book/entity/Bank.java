/*
 * Plain holder for a bank account record: id, bank code, bank name and holder name.
 */
package com.melmemex.book.entity;

public class Bank {  
	public String id;
	
	public String bankCode;
	
	public String bankName;
	
	public String userName;

}
