/*
 * Downloads an APK from a URL on a background thread, shows its progress in a custom notification,
 * and then starts the system installer. The constructor picks external storage or the app's files
 * directory and posts a notification at 0% straight away. onStartCommand then starts
 * UpdateRunnable, which writes the file and sends progress, completion or failure messages to a
 * Handler; the Handler updates the shared RemoteViews and re-posts the notification under the same
 * id. During the download the directory, file and position can switch to internal storage, and
 * installAPK receives whatever updateFile holds when the download completes.
 */
package com.melmemex.book.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.ui.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateUtil
{
	/**
	 * Kept so the Handler can build the notification again after every change to contentView.
	 */
	private Notification.Builder builder;
	private RemoteViews contentView;
	private String URL;
	/**
	 * The same name is used for the external file and for openFileOutput, so both storage paths
	 * end in a file called this.
	 */
	private String fileName = "uwe_install.apk";;
	private File updateDir = null;
	private File updateFile = null;
	private Activity context = null;
	/**
	 * SDCard and Phone tag which storage position currently refers to; both download switches
	 * branch on them.
	 */
	final private int SDCard = -1;
	final private int Phone = 1;
	/**
	 * Set by the constructor's storage check. In the code shown it can later change only from
	 * SDCard to Phone, never back.
	 */
	private int position;

	/**
	 * Building the object already posts the 0% notification, even if onStartCommand is never
	 * called.
	 */
	public UpdateUtil(Activity context, String URL)
	{
		Config.debug("getPackageName = " + context.getPackageName());
		Config.debug("getPackageName url= " + URL);
		this.fileName = "uwe_install.apk";
		this.URL = URL;
		this.context = context;
		//外部存储可用时下载到SD卡，否则下载到应用内部目录
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			this.updateDir = new File(Environment.getExternalStorageDirectory(), "FileReceived");
			this.updateFile = new File(updateDir.getPath(), fileName);
			System.out.println("UpdateUtil创建文件Ok");
			position = SDCard;
		}
		else
		{
			this.updateDir = new File("/data/data/" + context.getPackageName() + File.separatorChar + "files");
			this.updateFile = new File(updateDir.getPath(), fileName);
			System.out.println("创建文件");
			position = Phone;
		}
		Config.debug(this.updateDir.getPath());
		Config.debug(this.updateFile.getPath());
		// Must come after context is assigned, because showNotification reads it and sets manager,
		// which the Handler uses later.
		showNotification();
	}

	/**
	 * Builds the 0% RemoteViews and a builder whose tap opens HomeActivity. On Android O and later
	 * it registers a channel and sets it on the builder before the final build, because
	 * notifications without a channel are not shown there. Posting under id 0x116 lets every later
	 * notify with that id replace this notification instead of adding another.
	 */
	public void showNotification()
	{
		// 获取系统通知
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//创建 Intent
		Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
		// updates its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//自定义显示的view
		contentView = new RemoteViews(context.getPackageName(), R.layout.notification_progressbar);
		//设置进度条的
		contentView.setProgressBar(R.id.pr, 100, 0, false);
		contentView.setTextViewText(R.id.tv, "0%");
		builder = new Notification.Builder(context);
		// The Notification built here is not kept; it is built again after the channel id is set.
		builder
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("下载")
				.setNumber(1)
				.setSmallIcon(R.mipmap.icon_app)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true)
				.setOngoing(true)
				.setContentIntent(pendingIntent)
				.setContent(contentView)
				.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// 通知渠道的id
			String id = "952";
			// 用户可以看到的通知渠道的名字.
			CharSequence name = "my_channel";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			mChannel.enableLights(true);
			// 设置通知出现时的闪光（如果 android 设备支持的话）
			mChannel.setLightColor(Color.GREEN);
			mChannel.setShowBadge(true);
			manager.createNotificationChannel(mChannel);
			builder.setChannelId(id);
		}
		//发送通知(其中0x116为当前通知的唯一标识)
		manager.notify(0x116, builder.build());
	}

	/**
	 * Each call creates a new runnable and thread that share the outer fields. It always returns
	 * 0.
	 */
	public int onStartCommand()
	{
		UpdateRunnable r = new UpdateRunnable();
		new Thread(r).start();
		return 0;
	}

	private NotificationManager manager = null;

	/**
	 * Inner class that reads and reassigns the outer fields updateDir, updateFile and position.
	 */
	public class UpdateRunnable implements Runnable
	{
		final static private int DOWNLOAD_COMPLETE = 0;
		final static private int DOWNLOAD_FAIL = 1;
		final static private int DOWNLOAD_UPDATA = 2;

		/**
		 * A Handler made without a Looper argument binds to the Looper of the thread that builds
		 * UpdateRunnable, which is the one calling onStartCommand. The notification updates
		 * therefore run there, not on the download thread.
		 */
		private Handler updateHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case DOWNLOAD_COMPLETE:
					{
						//新版本下载完毕
						/*重设下载进度UI*/
						//重新设置ui
						contentView.setProgressBar(R.id.pr, 100, 100, false);
						contentView.setTextViewText(R.id.tv, "100%");
						//发送通知
						manager.notify(0x116, builder.build());
						//系统触发安装
						installAPK(context, updateFile);
					}
					break;

					case DOWNLOAD_UPDATA:
						/*重设下载进度UI*/
						//重新设置ui
						contentView.setProgressBar(R.id.pr, 100, msg.arg1, false);
						contentView.setTextViewText(R.id.tv, msg.arg1 + "%");
						//发送通知
						manager.notify(0x116, builder.build());
						Config.debug("msg.arg1 = " + msg.arg1);
						break;
					case DOWNLOAD_FAIL:
						//新版本下载失败
						MyToast.makeText("下载失败", Toast.LENGTH_LONG);
						break;
				}
			}
		};
		/**
		 * Reserved for the single final complete or fail message; progress updates get their own
		 * Message objects.
		 */
		Message message = updateHandler.obtainMessage();

		public void run()
		{
			// Starts as success and is switched to DOWNLOAD_FAIL only on the failure paths below.
			message.what = DOWNLOAD_COMPLETE;
			try
			{
				Config.debug("updateDir.exists：" + updateDir.exists());
				//判断一下文件夹是否存在，不存在就创建一个
				if (!updateDir.exists())
				{
					updateDir.mkdirs();
				}
				Config.debug("updateDir.length：" + updateFile.length());
				//文件已存在就先删除再重新创建
				if (updateFile.exists())
				{
					Config.debug("updateDir.delete：" + updateFile.delete());
					boolean createFileState = updateFile.createNewFile();
					Config.debug("updateDir.canCreate：" + createFileState);
					Config.debug("updateDir.length：" + updateFile.length());
					if (!createFileState)
					{
						//文件创建失败
						message.what = DOWNLOAD_FAIL;
						updateHandler.sendMessage(message);
						return;
					}
				}
				// Completion is sent only when at least one byte was written. An empty body sends
				// no final message at all.
				long totalSize = downloadUpdateFile(URL, updateFile);
				if (totalSize > 0)
					updateHandler.sendMessage(message);
			}
			catch (Exception e)
			{
				// Every exception lands here, including the "fail!" thrown for a 404 or a lack of
				// space, and becomes a DOWNLOAD_FAIL message.
				Config.debug("updateDir.error：" + e.getMessage());
				message.what = DOWNLOAD_FAIL;

				updateHandler.sendMessage(message);
			}
		}

		/**
		 * Opens the connection and uses the content length to choose or change the storage. It
		 * then copies the stream in 4096-byte chunks, sends a progress message each time the whole
		 * percentage rises, and returns the number of bytes written.
		 */
		public long downloadUpdateFile(String url, File saveFile) throws Exception
		{
			HttpURLConnection httpConnection = null;
			FileOutputStream fos = null;
			InputStream is = null;
			try
			{
				URL myURL = new URL(url);
				httpConnection = (HttpURLConnection) myURL.openConnection();
				httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
				//指定连接超时时间，10秒，单位ms
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				// HttpURLConnection returns -1 when the length is unknown; the guard in the loop
				// then suppresses all progress messages.
				final long updateTotalSize = httpConnection.getContentLength();
				// The storage choice is settled before the body is read, so a lack of space fails
				// before any bytes are written.
				switch (position)
				{
					case SDCard:
						//SD卡空间不足时改存到手机内部存储
						if (!CommUtil.isSDCardAvaiableSpace(updateTotalSize))
						{
							if (updateFile.exists())
							{
								//如果存在先删除
								updateFile.delete();
							}
							createFileAtPhone(updateTotalSize);
							position = Phone;
						}
						break;
					case Phone:
						//在内部存储空间创建文件
						createFileAtPhone(updateTotalSize);
						break;
				}
				if (httpConnection.getResponseCode() == 404)
				{
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				// Opens the output stream for the storage chosen above; on SDCard it falls back to
				// internal storage if the file cannot be opened.
				switch (position)
				{
					case SDCard:
						//写到SD卡，失败则改写到内部存储
						try
						{
							fos = new FileOutputStream(saveFile, false);
						}
						catch (Exception e)
						{
							//在内部存储空间创建文件
							if (!CommUtil.isPhoneAvaiableSpace(context, updateTotalSize))
							{
								//手机空间不足
								showToast("手机剩余空间不足，下载文件失败");
								throw new Exception("fail!");
							}
							fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
							// Points updateFile at the private file so the completion message
							// installs the file that was actually written.
							updateFile = context.getFileStreamPath(fileName);
							position = Phone;
						}
						break;
					case Phone:
						//在内部存储空间创建文件
						fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
						break;
				}
				byte[] buffer = new byte[4096];
				int offset = 0;
				long totalSize = 0;
				int updateSize = 0;
				//读取到的数据
				while ((offset = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, offset);
					totalSize += offset;

					// Example with updateTotalSize 1,000,000: after the first 4096 bytes the
					// percentage is 0 and updateSize is 0, so 0% is sent. At 10,240 bytes it is 1,
					// which is greater than 0, so 1% is sent. The multiplication is done in long,
					// which prevents overflow for large files.
					if (updateTotalSize > 0 && (updateSize == 0 || (int) ((totalSize * 100 / updateTotalSize)) > updateSize))
					{
						updateSize = (int) ((totalSize * 100 / updateTotalSize));
						/*更新进度条*/
						Message message = updateHandler.obtainMessage();
						message.arg1 = (int) ((totalSize * 100 / updateTotalSize));
						message.what = DOWNLOAD_UPDATA;

						Config.debug("totalSize=" + totalSize + "   updateTotalSize=" + updateTotalSize);
						updateHandler.sendMessage(message);
					}
				}
				// Returns bytes actually read, which can differ from the declared content length.
				return totalSize;
			}
			finally
			{
				// Runs on success and on every throw, so the connection and both streams are
				// released before run reports the outcome.
				if (httpConnection != null)
				{
					httpConnection.disconnect();
				}
				if (is != null)
				{
					is.close();
				}
				if (fos != null)
				{
					fos.close();
				}
			}
		}

		/**
		 * Checks internal free space first and, after showing a toast, throws "fail!" if it is
		 * short. It then repoints updateDir and updateFile to the app's files directory and makes
		 * sure both exist.
		 */
		private void createFileAtPhone(long updateTotalSize) throws IOException, Exception
		{
			boolean isPhoneAvaiable = CommUtil.isPhoneAvaiableSpace(context, updateTotalSize);
			if (!isPhoneAvaiable)
			{
				//手机空间不足
				showToast("手机剩余空间不足，下载文件失败");
				throw new Exception("fail!");
			}
			//在内部存储空间创建文件夹
			updateDir = new File("/data/data/" + context.getPackageName() + File.separatorChar + "files");
			updateFile = new File(updateDir.getPath(), fileName);
			//判断一下文件夹是否存在，不存在就创建一个
			if (!updateDir.exists())
			{
				updateDir.mkdirs();
			}
			//判断一下文件是否存在，不存在就创建一个
			if (!updateFile.exists())
			{
				updateFile.createNewFile();
			}
		}

		//下载线程没有Looper，提示交给主线程显示
		private void showToast(final String text)
		{
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Static, so it can be called without an UpdateUtil. It needs an existing file and the install
	 * permission. On Android N and later it passes a FileProvider content Uri with a read grant;
	 * on older versions it passes a file Uri. Without permission it opens the unknown-sources
	 * settings; it casts context to Activity there, so callers must pass an Activity.
	 */
	public static void installAPK(final Context context, File updateFile)
	{
		if (updateFile != null && updateFile.exists())
		{
			if (PermissionCheckUtil.getPermissionInstall(context))
			{
				MyToast.makeText("开始安装");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					try
					{
						//如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
						String authority = context.getApplicationContext().getPackageName();
						// The authority is the package name plus ".provider" and must match a
						// FileProvider declared under that authority.
						Uri contentUri = FileProvider.getUriForFile(context, authority + ".provider", updateFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
					}
					catch (Exception e)
					{
						Config.debug("安装出错" + e.toString());
						MyToast.makeText("安装出错" + e.toString(), Toast.LENGTH_LONG);
					}
				}
				else
				{
					intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				}
				context.startActivity(intent);
			}
			else
			{
				MyToast.makeText("没有安装权限，请开启安装权限", Toast.LENGTH_LONG);
				// The package: Uri sends the settings screen to this app's own entry; 1001 is the
				// request code returned to the Activity.
				Uri packageURI = Uri.parse("package:" + context.getPackageName());
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
				((Activity) context).startActivityForResult(intent, 1001);
			}
		}
		else
		{
			MyToast.makeText("找不到安装文件", Toast.LENGTH_LONG);
		}
	}
}
