/*
 * Reads and writes chapter text in the bus_chaptercont table through a database handle the caller
 * supplies, with book id and chapter number as the key. getChapterContent fills a Chapter in
 * place. insert overwrites any row with the same key, so saving a chapter twice keeps only the
 * latest text.
 */
package com.melmemex.book.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmemex.book.entity.Chapter;

/**
 * Downloaded chapter text, one row per book id and chapter number.
 */
public class ChapterContDB {

	/**
	 * Package-visible so that DB.onCreate creates the table under this same name.
	 */
	static final String TABLE = "bus_chaptercont";

	private SQLiteDatabase db;

	public ChapterContDB(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Sets the chapter's content from the stored text. Leaves it unchanged when no text is stored.
	 */
	public void getChapterContent(Chapter chapter) {
		// rawQuery binds only strings, so the chapter number is turned into text for the second
		// placeholder.
		Cursor cursor = db.rawQuery("select content from " + TABLE + " where bookId = ? and number = ?",
				new String[]{chapter.getBookId(), "" + chapter.getNumber()});
		try {
			// A row whose content column is null counts the same as no row, so the chapter keeps
			// whatever content it already had.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				chapter.setContent(cursor.getString(0));
			}
		} finally {
			// Closed in finally so the cursor is released even when reading it throws.
			cursor.close();
		}
	}

	/**
	 * Stores the chapter's content, replacing the stored row of the same book and number.
	 */
	public void insert(Chapter chapter) {
		ContentValues values = new ContentValues();
		values.put("bookId", chapter.getBookId());
		values.put("number", chapter.getNumber());
		values.put("content", chapter.getContent());
		// The replace relies on the (bookId, number) primary key declared in DB.onCreate. Without
		// that key, every call would add another row instead of replacing one.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
