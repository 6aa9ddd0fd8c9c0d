/*
 * Decodes a local image file on a new thread at reduced size, crops it to a centered square and
 * posts it to an ImageView on the UI thread. Any exception is swallowed, and a file that fails to
 * decode leaves the view unchanged.
 */
package com.melmemex.book.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class DispLocalImageUtil {
	private static BitmapFactory.Options options = new BitmapFactory.Options();
	static {
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inSampleSize = 4;
	}

	/**
	 * 在子线程解码本地图片，按短边裁成正方形后显示
	 */
	public static void displayImageM(final String url, final ImageView imageView) {
		new Thread() {
			public void run() {
				try {

					final BitmapFactory.Options mOptions = new BitmapFactory.Options();
					mOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
					mOptions.inJustDecodeBounds = true; // 只读取图片宽高
					BitmapFactory.decodeFile(url, mOptions);
					// 如果采样倍率是2，则会返回1/2宽高的图片，占用1/4内存
					System.out.println("options.outWidth=" + mOptions.outWidth
							+ "  " + mOptions.outHeight);

					if (mOptions.outWidth > mOptions.outHeight) {
						// Sampling by the shorter side over 120 aims that side at about 120
						// pixels; an 800 by 1200 image gives 800/120 = 6.
						mOptions.inSampleSize = mOptions.outHeight / 120;
					} else {
						mOptions.inSampleSize = mOptions.outWidth / 120;
					}

					mOptions.inJustDecodeBounds = false;
					if (mOptions.inSampleSize < 1) {// 不能小于一
						mOptions.inSampleSize = 1;
					}

					System.out.println("url=" + url + "  be="
							+ mOptions.inSampleSize + "  outWidth="
							+ mOptions.outWidth + "  outHeight="
							+ mOptions.outHeight);
					Bitmap src = BitmapFactory.decodeFile(url, mOptions);

					Bitmap dst = null;
					if (src != null) {
						if (src.getWidth() > src.getHeight()) {
							// Crops the longer side evenly: 200 by 133 gives an x offset of
							// (200-133)/2 = 33 and a 133 by 133 square.
							dst = Bitmap.createBitmap(src,
									(src.getWidth() - src.getHeight()) / 2, 0,
									src.getHeight(), src.getHeight());
						} else {
							dst = Bitmap.createBitmap(src, 0,
									(src.getHeight() - src.getWidth()) / 2,
									src.getWidth(), src.getWidth());
						}

						// createBitmap can return the source itself when the crop covers all of
						// it, so recycling is skipped then to keep the shown bitmap valid.
						if (!dst.equals(src)) {
							src.recycle(); // 释放Bitmap的native像素数组
						}

						// 控件只能在主线程更新
						final Bitmap result = dst;
						imageView.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(result);
							}
						});
					}

				} catch (Exception e) {
				}
			}
		}.start();
	}

}
