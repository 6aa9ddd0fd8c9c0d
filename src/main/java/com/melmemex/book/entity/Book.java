/*
 * Data holder for one book: identity, cover, description, author, type, newest chapter, counters,
 * score, size, finish state and a current reading position. All fields are private and are reached
 * through plain getter and setter pairs with no checks. It implements Serializable, so a Book can
 * be written by Java serialization, for example into an Intent extra. CBook extends it.
 */
package com.melmemex.book.entity;

import java.io.Serializable;

public class Book implements Serializable {
	private int snid;
	private String name;
	private String imgUrl;
	private String bookdesc;
	private String author;
	private String type;
	private String newestChapterUrl;
	private String updateDate;
	private String newestChapterTitle;
	private String chapterTitle;
	private int keeps;
	private int readCnt; 
	/**
	 * Boxed Double, so it stays null until setScore is called; unboxing getScore() into a double
	 * before then throws a NullPointerException.
	 */
	private Double score;
	private int start;
	private int totsize;
	private String finish;
	private int hits;
	/**
	 * Starts at -1 rather than Java's default 0, so a fresh Book reports -1 until setCurIndex is
	 * called.
	 */
	private int curIndex=-1;
	/**
	 * Starts as an empty string, so getCurTitle never returns null unless null is set explicitly.
	 */
	private String curTitle="";


	public int getSnid() {
		return snid;
	}

	public void setSnid(int snid) {
		this.snid = snid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getBookdesc() {
		return bookdesc;
	}

	public void setBookdesc(String bookdesc) {
		this.bookdesc = bookdesc;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNewestChapterUrl() {
		return newestChapterUrl;
	}

	public void setNewestChapterUrl(String newestChapterUrl) {
		this.newestChapterUrl = newestChapterUrl;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getNewestChapterTitle() {
		return newestChapterTitle;
	}

	public void setNewestChapterTitle(String newestChapterTitle) {
		this.newestChapterTitle = newestChapterTitle;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public int getKeeps() {
		return keeps;
	}

	public void setKeeps(int keeps) {
		this.keeps = keeps;
	}

	public int getReadCnt() {
		return readCnt;
	}

	public void setReadCnt(int readCnt) {
		this.readCnt = readCnt;
	}

	/**
	 * May return null; see the field.
	 */
	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getTotsize() {
		return totsize;
	}

	public void setTotsize(int totsize) {
		this.totsize = totsize;
	}

	public String getFinish() {
		return finish;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public int getHits() {
		return hits;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public int getCurIndex() {
		return curIndex;
	}

	public void setCurIndex(int curIndex) {
		this.curIndex = curIndex;
	}

	public String getCurTitle() {
		return curTitle;
	}

	public void setCurTitle(String curTitle) {
		this.curTitle = curTitle;
	}
	


	
}
