/*
 * A Book with an added isdel flag, false by default; the one-argument constructor only sets the
 * type.
 */
package com.melmemex.book.entity;

public class CBook extends Book  {
	
	public CBook(){
		
	}
	
	public CBook(String type){
		setType(type);
	}
	
	public boolean isdel = false;
}
