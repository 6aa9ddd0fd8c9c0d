/*
 * Subclasses that override onResume or onPause must call super, or the session goes unreported;
 * Umeng is notified after the platform's onResume and before the platform's onPause.
 */
package com.melmemex.book;

import android.app.Activity;

import com.melmemex.book.base.Config;
import com.umeng.analytics.MobclickAgent;

/**
 * Plain base activity: Umeng resume/pause only. It looks up no views, because subclasses call
 * super.onCreate before setContentView.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Config.debug("BaseActivity onResume() ");
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		Config.debug("BaseActivity onPause() ");
	}
}
