/*
 * Launcher entry with no layout: if no HomeActivity instance exists, it starts StartActivity in a
 * new task, clearing activities above it. In every case it finishes at once.
 */
package com.melmemex.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melmemex.book.base.Config;

public class BeginActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.debug("HomeActivity  BeginActivity onCreate ");
		if ( HomeActivity.instance == null ) {
			Intent intent = new Intent(this, StartActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else {
			finish();
		}
	}
}
