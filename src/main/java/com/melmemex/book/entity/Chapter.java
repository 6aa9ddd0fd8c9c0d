/*
 * Carries one chapter's key, title and text together with the reader's state. The public fields
 * are changed directly by the reader. bookId, number and content go through accessors, which
 * ChapterContDB uses to load and store the row.
 */
package com.melmemex.book.entity;

import java.util.List;

/**
 * One chapter in the reader. isLoading: "0" not loaded, "2" request in flight, "3" failed, "1"
 * content ready. contLength stays below zero until the chapter is paginated; pages then holds the
 * end offset of each page.
 */
public class Chapter {

	/**
	 * Every new Chapter starts as not loaded.
	 */
	public String isLoading = "0";
	public int contLength = -1;
	/**
	 * Null until pagination assigns it.
	 */
	public List<Integer> pages;

	private String bookId;
	private int number;
	private String title;
	private String content;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
