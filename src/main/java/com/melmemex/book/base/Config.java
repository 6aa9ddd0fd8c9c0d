/*
 * Holds static state and paths shared across the app, plus a debug log helper that writes to Log.d
 * under one tag.
 */
package com.melmemex.book.base;

import android.util.Log;

import com.melmemex.book.MyApp;

import java.io.File;

/**
 * App-wide settings: debug logging, the unrewarded reading time and the storage folders. The
 * folders are read from MyApp.instance, so this class must first be used after MyApp.onCreate has
 * started.
 */
public class Config {

	/**
	 * Every debug line carries this tag, so filtering the log by it shows the app's messages
	 * together.
	 */
	private static final String TAG = "PPread";

	/**
	 * Seconds read and not yet rewarded; BookReadActivity loads it from "account_read_time".
	 */
	public static int readTime = 0;

	/**
	 * The app's external files folder, or its internal files folder when no external storage is
	 * mounted. Ends with '/'.
	 */
	public static final String ROOT_PATH = (MyApp.instance.getExternalFilesDir(null) != null
			? MyApp.instance.getExternalFilesDir(null) : MyApp.instance.getFilesDir()).getAbsolutePath()
			+ File.separator;

	/**
	 * Folder for the image disk cache, the share image and the avatar crop. No trailing '/'.
	 */
	public static final String DEFAULT_AVATAR_PATH = ROOT_PATH + "images";

	/**
	 * Writes at debug level on every build; no flag here turns it off.
	 */
	public static void debug(String msg) {
		Log.d(TAG, msg);
	}
}
