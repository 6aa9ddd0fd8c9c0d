/*
 * Each book is one row of bus_bookinfo keyed by snid and is read back as a CBook. The shelf and
 * history are lists of snids whose order comes from outside, and getBooks turns each snid into a
 * row, skipping snids with no row. Writes replace whole rows, except updataCurIndex, which changes
 * only the position columns of an existing row. The database is passed in and owned by the caller.
 */
package com.melmemex.book.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmemex.book.MyApp;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.CBook;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

/**
 * Books stored on the device: the shelf, the reading history and each book's reading position.
 * Which books are on the shelf and which were read is kept in the preferences ("collect_books",
 * "history_books"); this table holds the books themselves.
 */
public class BookInfoDB {

	static final String TABLE = "bus_bookinfo";

	private SQLiteDatabase db;

	public BookInfoDB(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns the stored book, or null when it is not stored.
	 */
	public Book getById(String snid) {
		return find(snid);
	}

	private CBook find(String snid) {
		// The snid is bound as a parameter rather than joined into the SQL.
		Cursor cursor = db.rawQuery("select * from " + TABLE + " where snid = ?", new String[]{snid});
		try {
			// Only the first row is read, and the cursor is closed in finally even when reading a
			// column throws.
			return cursor.moveToFirst() ? read(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The shelf books, in the order of MyApp.instance.collectBooks. The list is a new, mutable one.
	 */
	public List<CBook> getCollectBookss() {
		return getBooks(MyApp.instance.collectBooks);
	}

	/**
	 * The books read, newest first, in the order of "history_books".
	 */
	public List<CBook> getHistoryBookss() {
		// A missing preference reads as an empty JSON array, which gives an empty list.
		return getBooks(JsonMananger.jsonToList(MyApp.mSettings.getString("history_books", "[]"), Integer.class));
	}

	/**
	 * Stores the book, replacing the stored row of the same snid.
	 */
	public void insert(Book book) {
		ContentValues values = new ContentValues();
		values.put("snid", book.getSnid());
		values.put("name", book.getName());
		values.put("imgUrl", book.getImgUrl());
		values.put("bookdesc", book.getBookdesc());
		values.put("author", book.getAuthor());
		values.put("type", book.getType());
		values.put("newestChapterUrl", book.getNewestChapterUrl());
		values.put("updateDate", book.getUpdateDate());
		values.put("newestChapterTitle", book.getNewestChapterTitle());
		values.put("chapterTitle", book.getChapterTitle());
		values.put("keeps", book.getKeeps());
		values.put("readCnt", book.getReadCnt());
		values.put("score", book.getScore());
		values.put("start", book.getStart());
		values.put("totsize", book.getTotsize());
		values.put("finish", book.getFinish());
		values.put("hits", book.getHits());
		values.put("curIndex", book.getCurIndex());
		values.put("curTitle", book.getCurTitle());
		// CONFLICT_REPLACE deletes the row that clashes on a unique column and inserts this one,
		// so every column is overwritten, including curIndex and curTitle, with whatever the given
		// book holds.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Saves the reading position (curIndex, curTitle) of a stored book.
	 */
	public void updataCurIndex(Book book) {
		ContentValues values = new ContentValues();
		values.put("curIndex", book.getCurIndex());
		values.put("curTitle", book.getCurTitle());
		// An unknown snid matches no row, so nothing is written and no row is created.
		db.update(TABLE, values, "snid = ?", new String[]{"" + book.getSnid()});
	}

	private List<CBook> getBooks(List<Integer> snids) {
		List<CBook> books = new ArrayList<>();
		for (Integer snid : snids) {
			// A snid listed in the preferences without a stored row is left out, so the result can
			// be shorter than the list.
			CBook book = find("" + snid);
			if (book != null) {
				books.add(book);
			}
		}
		return books;
	}

	private CBook read(Cursor c) {
		CBook book = new CBook();
		// getColumnIndexOrThrow throws IllegalArgumentException when the table lacks a column, so
		// the schema and these names must match.
		book.setSnid(c.getInt(c.getColumnIndexOrThrow("snid")));
		book.setName(c.getString(c.getColumnIndexOrThrow("name")));
		book.setImgUrl(c.getString(c.getColumnIndexOrThrow("imgUrl")));
		book.setBookdesc(c.getString(c.getColumnIndexOrThrow("bookdesc")));
		book.setAuthor(c.getString(c.getColumnIndexOrThrow("author")));
		book.setType(c.getString(c.getColumnIndexOrThrow("type")));
		book.setNewestChapterUrl(c.getString(c.getColumnIndexOrThrow("newestChapterUrl")));
		book.setUpdateDate(c.getString(c.getColumnIndexOrThrow("updateDate")));
		book.setNewestChapterTitle(c.getString(c.getColumnIndexOrThrow("newestChapterTitle")));
		book.setChapterTitle(c.getString(c.getColumnIndexOrThrow("chapterTitle")));
		book.setKeeps(c.getInt(c.getColumnIndexOrThrow("keeps")));
		book.setReadCnt(c.getInt(c.getColumnIndexOrThrow("readCnt")));
		int score = c.getColumnIndexOrThrow("score");
		// A NULL score stays null instead of being read as a number.
		book.setScore(c.isNull(score) ? null : c.getDouble(score));
		book.setStart(c.getInt(c.getColumnIndexOrThrow("start")));
		book.setTotsize(c.getInt(c.getColumnIndexOrThrow("totsize")));
		book.setFinish(c.getString(c.getColumnIndexOrThrow("finish")));
		book.setHits(c.getInt(c.getColumnIndexOrThrow("hits")));
		book.setCurIndex(c.getInt(c.getColumnIndexOrThrow("curIndex")));
		book.setCurTitle(c.getString(c.getColumnIndexOrThrow("curTitle")));
		return book;
	}
}
