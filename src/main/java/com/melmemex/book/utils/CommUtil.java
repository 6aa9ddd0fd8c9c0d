/*
 * Groups device and app helpers: checking installed packages, reading the version name and device
 * strings, launching an APK install, checking free external storage and free memory, and fetching
 * bank card data into settings through a token-authenticated POST. The methods are independent and
 * share no state apart from the settings editor used by getBankCards.
 */
package com.melmemex.book.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.MyApp;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;

import java.io.File;
import java.util.List;

public class CommUtil {

	/**
	 * 判断app 是否安装
	 */
	public static boolean getAppStat(Context context, String packageName) {
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// 只检查非系统应用
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// Reached only for non-system packages, so a system app with the requested name
				// never returns true.
				if (packageInfo.packageName.equals(packageName)) {
					return true;
				}
			}
		}

		return false;
	}

	public static void getBankCards() {
		HttpToken request = new HttpToken(ReqUrl.getBankCards, "") {
			public void onError(final String error) {
				MyToast.makeText(error, 1);
			}

			public void onResponse(final String response) {
				JSONObject jo = JSONObject.parseObject(response);
				// The status field must be present, since the boxed value is unboxed into an int;
				// any non-zero status leaves the stored cards unchanged.
				int status = jo.getInteger("status");

				if (status != 0) {
					return;
				}

				// 保存
				MyApp.mSetEdit.putString("account_banks", jo.getString("result"));
				MyApp.mSetEdit.commit();

			}
		};

		HttpClientManager.postTokenHttp(request);

	}


	/**
	 * 版本名字
	 */
	public static String getVersionString(Context ctx) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			// Any failure to read package info returns this fixed string.
			return "1.6";
		}

	}


	public static String getPhoneMODEL() {
		if (android.os.Build.MODEL == null) {
			return "";
		}
		return android.os.Build.MODEL;

	}

	public static String getPhoneMANUFACTURER() {
		if (android.os.Build.MANUFACTURER == null) {
			return "";
		}
		return android.os.Build.MANUFACTURER;

	}

	public static void installAPK(Context mContext, File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// NEW_TASK lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);

	}


	public static boolean isSDCardAvaiableSpace(long needsize) {
		long sdCardAvaiableSpace = -1L;

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			String dir = Environment.getExternalStorageDirectory().getPath();
			StatFs sf = new StatFs(dir);

			// Casting before multiplying keeps the product in long: 4096-byte blocks times
			// 1,000,000 free blocks is 4,096,000,000, past the int range. The space must strictly
			// exceed needsize, in bytes.
			sdCardAvaiableSpace = (long) sf.getBlockSize() * sf.getAvailableBlocks();
			if (sdCardAvaiableSpace > needsize) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}


	public static boolean isPhoneAvaiableSpace(Context context, long needsize) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		// Compares free system RAM reported by ActivityManager, not storage, against needsize in
		// bytes.
		long phoneAvaiableSpace = info.availMem;

		if (phoneAvaiableSpace > needsize) {
			return true;
		} else {
			return false;
		}


	}


}
