/*
 * Shows the installed app version and, from a version record cached in settings, the newest known
 * version. Tapping the version row either hands that record to the home screen's update flow or
 * reports that nothing is newer. The installed version comes from PackageManager. The cached JSON
 * decides whether versionBean is set, and the click handler reads that field.
 */
package com.melmemex.book.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.VersionBean;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

public class AboutActivity extends BaseSlidActivity {

	private TextView versionName,tvVersionName;
	/**
	 * Stays null unless the cached settings text was long enough to parse. While it is null,
	 * tapping the version row does nothing.
	 */
	private VersionBean	versionBean = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
		
	}
	
	private void initView(){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			 		
		((TextView)findViewById(R.id.top_title)).setText("关于PP阅读");

		versionName = findViewById(R.id.versionName);
		tvVersionName = findViewById(R.id.tvVersionName);

		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			Config.debug("PackageInfo = "+info.packageName);
			Config.debug("PackageInfo = "+info.versionName+" "+info.versionCode);
			versionName.setText("当前版本：" + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionName.setText("");
		}

		// Defaults to "{}", which is two characters long and so fails the length test below,
		// sending the display to the installed version.
		String si = MyApp.mSettings.getString("version_bean", "{}");
		Config.debug("PackageInfo = "+si);

		findViewById(R.id.ll_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( versionBean == null ) return ;
				// An update is offered only when the cached record's versionCode is above its own
				// curCode. For example, 12 over 11 closes this screen and starts the update, while
				// 11 over 11 shows the up-to-date toast.
				if (versionBean.getVersionCode() > versionBean.getCurCode() ){

					finish();
					HomeActivity.instance.doNewVersionUpdate(versionBean);
				}else {
					MyToast.makeText("已是最新版本，无需更新");
				}
			}
		});

		// Any stored text over ten characters is treated as a version record and parsed.
		if ( si.length()>10 ){
			versionBean = JsonMananger.jsonToBean(si, VersionBean.class);
			tvVersionName.setText("V："+versionBean.getVersionName());
			if ( versionBean.getVersionCode() > versionBean.getCurCode() ){
				tvVersionName.setTextColor(getResources().getColor(R.color.color_green));
			}
		}else {
			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				Config.debug("PackageInfo = "+info.packageName);
				Config.debug("PackageInfo = "+info.versionName+" "+info.versionCode);
				tvVersionName.setText("V："+info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				tvVersionName.setText("");
			}
		}

	}
}
