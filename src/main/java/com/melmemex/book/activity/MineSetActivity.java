/*
 * Builds the user settings screen, wiring each row in initView() to an action: opening other
 * screens, logging out, or measuring and clearing cached files. The logout and account-removal
 * rows are made visible only when MyApp.user is set, and the feedback and bank rows refuse to open
 * without it. The recursive search() computes the cache size by adding bytes to fsize and writing
 * a formatted total into tvf after every file. delete() walks the same trees and removes files.
 * The static instance field points at the live activity from onCreate() until onDestroy().
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;

import java.io.File;
import java.text.DecimalFormat;

/**
 *  用户设置
 * **/
public class MineSetActivity extends BaseSlidActivity {
	/**
	 * Holds the current activity between onCreate() and onDestroy(), and is null otherwise.
	 */
	public static MineSetActivity instance;
	private LinearLayout tv_Logout,logOff; 
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_mineset);
		instance = this;
		initView();
	}

	private void initView() {
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MineSetActivity.this.finish();
			}
		});
		((TextView) this.findViewById(R.id.top_title)).setText("设置");
		tv_Logout = findViewById(R.id.tv_Logout); 
		logOff = findViewById(R.id.logOff);
		// No branch hides these rows, so they keep whatever visibility the layout gives them
		// unless a user is logged in.
		if (MyApp.user != null) {
			tv_Logout.setVisibility(View.VISIBLE); 
			logOff.setVisibility(View.VISIBLE);
		}
		logOff.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(HomeActivity.instance,
						LogoffActivity.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.activity_left_in,
						R.anim.activity_left_out);
			}
		});
		tv_Logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logout resets the stored profile to an empty JSON object, the bank list to an
				// empty array and the sign-in date to an empty string. It commits them before
				// calling getAccount() and initUserCount(), then closes the screen.
				MyApp.mSetEdit.putString("account_user_inf", "{}");
				MyApp.mSetEdit.putString("account_banks", "[]");
				MyApp.mSetEdit.putString("signed_date", "");
				MyApp.mSetEdit.commit();
				MyApp.instance.getAccount();
				HttpClientManager.initUserCount();
				MineSetActivity.this.finish();
			}
		});
		this.findViewById(R.id.ll_suggest).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if (MyApp.user == null) {
							MyToast.makeText("为了更于联系，需登录后才能反馈");
							return;
						}
						Intent mIntent = new Intent(HomeActivity.instance,
								MineSuggestActivity.class);
						startActivity(mIntent);
						overridePendingTransition(R.anim.activity_left_in,
								R.anim.activity_left_out);
					}
				});

		this.findViewById(R.id.ll_about).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent mIntent = new Intent(HomeActivity.instance,
								AboutActivity.class);
						startActivity(mIntent);
						overridePendingTransition(R.anim.activity_left_in,
								R.anim.activity_left_out);
						// Unlike the other rows, opening About also closes this settings screen.
						finish();
					}
				});
		// tvf must be set before countCacheSize(), because search() writes the running size into it.
		tvf=this.findViewById(R.id.tvCache);
		countCacheSize();
		this.findViewById(R.id.ll_clear_cache).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// The path has no leading slash, so it is relative to the working
						// directory and built from the package name. countCacheSize() measures the
						// same two directories and the avatar path.
						File ff=new File("data/data/" +getPackageName().trim()+ "/cache");
						if (ff.exists()) {
							System.out.println(ff.getAbsolutePath() + ff.getName()
									+ ff.length() + "  delete ");
							delete(ff);
						}
						File ff2=new File("data/data/" +getPackageName().trim()+ "/app_webview");
						if (ff2.exists()) {
							System.out.println(ff2.getAbsolutePath() + ff2.getName()
									+ ff2.length() + "  delete ");
							delete(ff2);
						}
						File gfile=new File(Config.DEFAULT_AVATAR_PATH);
						if(gfile.exists()){
							delete(gfile);
						}
						// delete() removes files but leaves directories, so ff and ff2 usually
						// still exist here. The count restarts from zero and walks only these two
						// trees again, so anything left in them shows in the label, while the
						// avatar path is not recounted.
						fsize = 0;
						tvf.setText("缓存大小 0.00MB");
						if (ff.exists()) {
							search(ff);
						}
						if (ff2.exists()) {
							search(ff2);
						}
						MyToast.makeText("清除成功");
					}
				});
		this.findViewById(R.id.ll_bank).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if (MyApp.user == null) {
							MyToast.makeText("请先登录后设置");
							return;
						}
						Intent mIntent = new Intent(MineSetActivity.this,
								MineBankActivity.class);
						startActivity(mIntent);
					}
				});
		this.findViewById(R.id.txXy).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent mIntent = new Intent(MineSetActivity.this,
								MyWebActivity.class);
						mIntent.putExtra("url", ReqUrl.BASE_HTTP + "h5/xy.html");
						startActivity(mIntent); 
					}
				});
		this.findViewById(R.id.txYs).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent mIntent = new Intent(MineSetActivity.this,
								MyWebActivity.class);
						mIntent.putExtra("url", ReqUrl.BASE_HTTP + "h5/ys.html");
						startActivity(mIntent); 
					}
				});
	}
	
	/**
	 * Running byte total shared by countCacheSize(), search() and the clear handler. search() only
	 * adds to it, so callers reset it to zero before a fresh count.
	 */
	private long	fsize;
	/**
	 * Formats megabytes with two decimals and at least one integer digit; for example, 0.5 becomes
	 * "0.50".
	 */
	DecimalFormat df = new DecimalFormat("#0.00");
	Double dsize=0.0;
	TextView tvf;
	/**
	 * 统计缓存大小
	 */
	private void countCacheSize() {
		// Reset first so a repeated call does not add onto an earlier total. Each existing root is
		// then walked in turn, and the label ends on the combined size of all three.
		fsize= 0;
		System.out.println("getPackageName();=" +getPackageName());
		File f=new File("data/data/" +getPackageName().trim()+ "/cache");
		if (f.exists()) {
			search(f);
		}
		File f2=new File("data/data/" +getPackageName().trim()+ "/app_webview");
		if (f2.exists()) {
			search(f2);
		}
		File gfile=new File(Config.DEFAULT_AVATAR_PATH);
		if(gfile.exists()){
			search(gfile);
		}
	} 
	/* 
	 * 递归遍历统计文件大小
	 */
	private void search(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				File[] fa = f.listFiles();
				// listFiles() returns null when a directory cannot be listed, and such a directory
				// is skipped.
				if (null != fa) {
					for (int i = 0; i < fa.length; i++) {
						search(fa[i]);
					}
				}
			} else {
				// Only regular files add to the size; directories contribute nothing themselves.
				// Example: files of 1,048,576 and 2,097,152 bytes give fsize 3,145,728, dsize 3.0
				// and the label "缓存大小 3.00MB", and the label is updated after each file.
				fsize =fsize+ f.length();
				dsize = (double) fsize /1024 / 1024;
				String fi=df.format(dsize);
				tvf.setText("缓存大小 "+fi+"MB");	
				tvf.invalidate();
				Config.debug(f.getAbsolutePath() + f.getName() + "   "
						+ f.length());
			}
		}
	}
	/* 
	 * 递归遍历删除文件
	 */
	private void delete(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				File[] fa = f.listFiles();
				if (null != fa) {
					for (int i = 0; i < fa.length; i++) {
						delete(fa[i]);
					}
				}
			} else {
				System.out.println(f.getAbsolutePath() + f.getName() + "  del* ");
				tvf.setText(f.getName()+" 已删除");	
				tvf.invalidate();
				// The label shows each file's name just before that file is removed. The click
				// handler replaces it with the size once all deletions finish.
				f.delete();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
