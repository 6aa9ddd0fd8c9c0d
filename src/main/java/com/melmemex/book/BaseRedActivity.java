/*
 * Base activity that reads the status bar height, wires a shared loading and network-error
 * overlay, and offers helpers for system bar colours and visibility. Subclasses switch the overlay
 * with showLoading, dismissLoad and showNetworkError, and override reLoadDate to retry when the
 * error view is tapped. Analytics hooks run on resume and pause, and finish plays a slide-out
 * animation.
 */
package com.melmemex.book;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melmemex.book.base.Config;
import com.melmemex.book.utils.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

public class BaseRedActivity extends Activity {
	/**
	 * Status bar height in pixels, or 0 when the platform dimension is not found.
	 */
	private int barHeight ;

	private RelativeLayout rl_progress;
	private LinearLayout ll_ref;
	private LinearLayout ll_loading;

	private ImageView loadImageView;
	private AnimationDrawable animationDrawable;
	/**
	 * True only while the network-error view is shown; it gates the retry click.
	 */
	private boolean			isNoNet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the system dimension by name because it has no public constant; an id of 0
		// means it was not found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			barHeight = getResources().getDimensionPixelSize(resourceId);
			Config.debug("barHeight="+barHeight);
		}

		// findViewById needs the layout already set, so a subclass must set a content view with
		// these ids before calling super.onCreate.
		initView();
	}

	private void initView(){
		rl_progress = findViewById(R.id.rl_progress);
		ll_ref = findViewById(R.id.ll_ref);
		ll_loading = findViewById(R.id.ll_loading);
		loadImageView = findViewById(R.id.loadImageView);
		// The image's drawable must be an AnimationDrawable, or this cast throws.
		animationDrawable = (AnimationDrawable) loadImageView.getDrawable();

		rl_progress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while loading are ignored; only the error state triggers a reload.
				if(isNoNet){
					reLoadDate();
				}
			}
		});

	}

	protected void showLoading()  {
		// Clears the error flag first so taps during loading do not start another reload.
		isNoNet = false;
		rl_progress.setVisibility(View.VISIBLE);
		ll_ref.setVisibility(View.GONE);
		ll_loading.setVisibility(View.VISIBLE);
		animationDrawable.start();
	}

	protected void dismissLoad() {
		animationDrawable.stop();
		rl_progress.setVisibility(View.GONE);
	}

	protected void showNetworkError() {
		isNoNet = true;
		animationDrawable.stop();
		rl_progress.setVisibility(View.VISIBLE);
		ll_loading.setVisibility(View.GONE);
		ll_ref.setVisibility(View.VISIBLE);
	}


	/**
	 * Default retry just shows the loading view; subclasses override it to fetch data again.
	 */
	public void reLoadDate(){

		showLoading();

	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Config.debug("BaseActivity onResume() ");
	}

	@Override
	protected void onPause() {
		// The analytics pause call runs before super.onPause, the reverse of onResume's order.
		MobclickAgent.onPause(this);
		super.onPause();
		Config.debug("BaseActivity onPause() ");
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the exit animation applies to this closing transition.
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
	}

	 /**
	  * 是否显示 状态栏
	  * @param isShow true 显示，false 不显示
	  */
	protected void showBar(boolean isShow) {
		// These system UI flags need KitKat or later; older devices keep the default bars.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		if (isShow) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	protected void showBarColor(final  int colorId, boolean isLightStatus) {
		try {
			setBarColor(colorId, isLightStatus);
		} catch (Exception e) {
			// Any exception from setting colours is swallowed, so a failure leaves the bars
			// unchanged.
			e.toString();
		}
	}

	private void setBarColor(final  int colorId, boolean isLightStatus) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			if (isLightStatus) {   //白色背景需要状态栏深色模式
				getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)|(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
				// A negative colorId selects white. Otherwise colorId must be a colour resource
				// id.
				if (colorId < 0) {
					getWindow().setStatusBarColor(Color.WHITE);
				} else {
					getWindow().setStatusBarColor(getResources().getColor(colorId));
				}

			} else {           //黑色背景需要状态栏浅色模式
				// Here colorId is always resolved as a colour resource, so a negative value would
				// fail.
				getWindow().setStatusBarColor(getResources().getColor(colorId));
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat up to Lollipop MR1, colorId is passed as both the dark and the light
			// colour.
			setBarColor(this, colorId, colorId,false);
		}

		// The navigation bar always takes the weixing_title colour on Lollipop and later, whatever
		// colorId is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(getResources().getColor(R.color.weixing_title));
		}

	}

	/**
	 * When StatusBarLightMode returns 0 the device cannot switch status bar text colour, so only
	 * lightColor is applied. The only call here passes setLight false, so the dark-mode path on
	 * Flyme or the light-mode path elsewhere runs before darkColor is set.
	 */
	private void setBarColor(Activity activity, int darkColor, int lightColor, boolean setLight) {
		if (StatusBarUtil.StatusBarLightMode(activity) == 0) { // 不支持改变状态栏字体颜色模式
			StatusBarUtil.setStatusBarColor(activity, lightColor);
		} else {
			if (setLight) {
				StatusBarUtil.setStatusBarColor(activity, darkColor);
			} else if (isFlyme()) {
				StatusBarUtil.StatusBarDarkMode(activity, 2);
			} else {
				StatusBarUtil.StatusBarLightMode(activity);
			}
			StatusBarUtil.setStatusBarColor(activity, darkColor);
		}
	}

	private boolean isFlyme() {
		// getMethod throws when Build has no such method, so the result is true exactly when the
		// method exists and false otherwise.
		try {
			// Look up Build.hasSmartBar()
			final Method method = Build.class.getMethod("hasSmartBar");
			return method != null;
		} catch (final Exception e) {
			return false;
		}
	}
}
