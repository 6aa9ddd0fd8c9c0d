/*
 * Opens book.db at version 1 as soon as it is constructed and keeps the writable handle in the
 * public db field, which table classes such as ChapterContDB are built with. onCreate builds both
 * tables when the file is first made, and "if not exists" makes a rerun harmless. kmRawQuery lets
 * callers test whether a statement runs against the schema as it stands.
 */
package com.melmemex.book.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melmemex.book.base.Config;

/**
 * Opens the app database and creates its two tables: bus_bookinfo (one row per book, with the
 * reading position) and bus_chaptercont (downloaded chapter text per book and chapter number).
 */
public class DB extends SQLiteOpenHelper {

	private static final String DB_NAME = "book.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade only when this number is higher than the version recorded
	 * in the existing file.
	 */
	private static final int DB_VERSION = 1;

	public SQLiteDatabase db;

	public DB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// getWritableDatabase creates the file and runs onCreate on first use, so constructing DB
		// can do disk work on the calling thread.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + BookInfoDB.TABLE + " ("
				+ "snid integer primary key, name text, imgUrl text, bookdesc text, author text,"
				+ " type text, newestChapterUrl text, updateDate text, newestChapterTitle text,"
				+ " chapterTitle text, keeps integer, readCnt integer, score real, start integer,"
				+ " totsize integer, finish text, hits integer, curIndex integer, curTitle text)");
		// The composite key makes each bookId and number pair unique, which ChapterContDB.insert
		// depends on to replace rows.
		db.execSQL("create table if not exists " + ChapterContDB.TABLE + " ("
				+ "bookId text, number integer, content text, primary key (bookId, number))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs a query and closes its cursor. Returns false, and logs, when the query fails, for
	 * example on a missing table or column.
	 */
	public boolean kmRawQuery(String sql) {
		// The cursor is closed without being read, so the result says only whether the statement
		// was accepted, not what it returned.
		try {
			Cursor cursor = db.rawQuery(sql, null);
			cursor.close();
			return true;
		} catch (SQLException e) {
			Config.debug("kmRawQuery " + sql + " : " + e.getMessage());
			return false;
		}
	}
}
