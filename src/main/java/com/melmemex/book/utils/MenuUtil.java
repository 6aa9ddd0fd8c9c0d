/*
 * Routes a task label to a screen: two labels switch HomeActivity tabs, and the invite label opens
 * ShareActivity with a slide animation; other labels do nothing. HomeActivity.instance must be
 * set.
 */
package com.melmemex.book.utils;

import android.content.Intent;

import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.ShareActivity;

public class MenuUtil {

	public static void menuTaskClick(String name) {
		if (name.equals("看视频")) {
			HomeActivity.instance.setSelect2();
		} else if (name.equals("邀请")) {
			Intent intent = new Intent(HomeActivity.instance, ShareActivity.class);
			HomeActivity.instance.startActivity(intent);
			HomeActivity.instance.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
		} else if (name.equals("阅读")) {
			HomeActivity.instance.setSelect1();
		}
	}
}
