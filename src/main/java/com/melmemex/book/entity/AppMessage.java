/*
 * Plain holder for a message: an id, its text and an int colour value.
 */
package com.melmemex.book.entity;

public class AppMessage {
	public int id;
	public String smessage;
	public int colors;
}
