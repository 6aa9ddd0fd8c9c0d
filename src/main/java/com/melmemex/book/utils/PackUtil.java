/*
 * Downloads one APK at a time from a URL into the app's download directory on a background thread,
 * shows its progress in a status-bar notification, and then launches the system installer for it.
 * downLoad claims the shared downApkUrl slot and starts UpdateRunnable. UpdateRunnable calls
 * downloadUpdateFile and, on success, returns to the UI thread to toast and call installApk.
 * showNotification runs first inside each download because it fills the static manager, builder
 * and contentView that every progress update reuses, all under notification id 278. getAppStat
 * separately classifies a BusVideo as installed, fully downloaded or not.
 */
package com.melmemex.book.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.ui.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PackUtil {

    /**
     * default path
     */
    public static final String DOWNLOAD_PATH = Config.ROOT_PATH + "app";
    private static File mStoreDir = new File(DOWNLOAD_PATH);

    static {
        // Runs once when the class loads, so the directory exists before any download writes into
        // it.
        if (!mStoreDir.exists()) mStoreDir.mkdirs();
    }

    /**
     * Acts as a busy flag: a non-empty value means a download is running, and every exit path of a
     * download sets it back to empty so a later call can start.
     */
    private static String downApkUrl = "";


    private static NotificationManager manager = null;

    public static void downLoad(String url, Activity context) {
        // Only one download runs at a time; a second call while the flag is set just toasts and
        // returns, and its URL is dropped rather than queued.
        if (downApkUrl.length() > 0) {
            MyToast.makeText("其它应用正在下载，请稍候");
            return;
        }
        downApkUrl = url;
        new Thread(new UpdateRunnable(url, context)).start();
    }


    public static void installApk(String url, Activity context) {
        // The file name is everything after the last slash, the same rule downloadUpdateFile and
        // getAppStat use, so all three resolve to the same file; for example .../files/reader.apk
        // maps to DOWNLOAD_PATH/reader.apk.
        String name = url.substring(url.lastIndexOf("/") + 1);
        File file = new File(DOWNLOAD_PATH, name);

        if (PermissionCheckUtil.getPermissionInstall(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // getUriForFile throws when this authority or the file's directory is not
                    // configured for a FileProvider, which lands in the catch below.
                    String authority = context.getPackageName() + ".provider";
                    Uri contentUri = FileProvider.getUriForFile(context, authority, file);

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } catch (Exception e) {
                    Config.debug("安装出错" + e.toString());
                    MyToast.makeText("安装出错" + e.toString(), Toast.LENGTH_LONG);
                }
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        } else {
            MyToast.makeText("没有安装权限，请开启安装权限", Toast.LENGTH_LONG);
            // Without install permission the user is sent to the unknown-sources settings page for
            // this package, and the result returns to the activity under request code 1002.
            Uri packageURI = Uri.parse("package:" + context.getPackageName());
            context.startActivityForResult(new Intent
                    (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI), 1002);
        }
    }

    /**
     * Kept after showNotification so each progress update can rebuild the notification from the
     * same builder and its RemoteViews.
     */
    private static Notification.Builder builder = null;
    private static RemoteViews contentView;

    /**
     * Runs on the worker thread and returns the number of bytes written; it throws on a 404 or
     * when the output file can't be opened, and posts all notification work to the UI thread
     * through context.
     */
    private static long downloadUpdateFile(String url, final Activity context) throws java.lang.Exception {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        long totalSize = 0;
        long total = 0;
        try {

            showNotification(context);

            String name = url.substring(url.lastIndexOf("/") + 1);
            File file = new File(DOWNLOAD_PATH, name);
            URL updateUrl = new URL(url);
            httpConnection = (HttpURLConnection) updateUrl.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // getContentLength returns -1 when the server sends no length, and the progress logic
            // below then skips every update.
            totalSize = httpConnection.getContentLength();
            Config.debug("updateTotalSize=" + totalSize);
            Config.debug("updateTotalSize=" + totalSize);
            Config.debug("updateTotalSize=" + totalSize);
            // Only 404 is checked here; other error statuses reach getInputStream, which throws
            // for them and so ends in UpdateRunnable's catch.
            if (httpConnection.getResponseCode() == 404) {
                downApkUrl = "";
                throw new Exception("fail!");
            }

            // Any earlier copy, including a partial one, is removed so the download starts from an
            // empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            is = httpConnection.getInputStream();
            try {
                fos = new FileOutputStream(file, false);
            } catch (Exception e) {
                downApkUrl = "";
                throw new Exception("fail!");
            }
            byte[] buffer = new byte[1024 * 4];
            int downloadCount = -1;
            while (true) {
                int numread = is.read(buffer);
                if (numread <= 0) {
                    break;
                }
                // 写入文件
                fos.write(buffer, 0, numread);
                total += numread;
                // 回调进度条更新
                Config.debug("updateTotalSize totalSize=" + total);
                // Percent done, or -1 when the size is unknown; with totalSize 2,000,000 and total
                // 500,000 this gives 25.
                final int i = totalSize > 0 ? (int) (100L * total / totalSize) : -1;
                // The notification is updated only when the whole percentage rises, so about a
                // hundred posts at most reach the UI thread whatever the chunk count; with an
                // unknown size i stays -1 and never exceeds the starting -1.
                if (i > downloadCount) {
                    downloadCount = (int) (100L * total / totalSize);
                    final int finalDownloadCount = downloadCount;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setProgressBar(R.id.pr, 100, finalDownloadCount, false);// 100：最大值  downloadCount：当前值
                            contentView.setTextViewText(R.id.tv, finalDownloadCount + "%");
                            manager.notify(278, builder.build());
                        }
                    });
                }
            }
        } finally {
            // 下载结束或失败都取消常驻通知（排在进度更新之后）
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manager.cancel(278);
                }
            });
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        // Reached only on success; failures clear the flag before throwing or in UpdateRunnable's
        // catch.
        downApkUrl = "";
        return total;
    }


    /**
     * Worker-thread body for downLoad: installs only when some bytes arrived, and turns any
     * exception into a failure toast after freeing the busy flag.
     */
    private static class UpdateRunnable implements Runnable {
        private String downloadUrl;
        private Activity context;
        private boolean isInstall;

        public UpdateRunnable(String downloadUrl, Activity context) {
            this.context = context;
            this.downloadUrl = downloadUrl;
        }

        @Override
        public void run() {
            try {
                final long size = downloadUpdateFile(downloadUrl, context);
                // A zero-byte result gives neither a success toast nor an install attempt.
                if (size > 0) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToast.makeText("下载成功");
                            PackUtil.installApk(downloadUrl, context);
                        }
                    });
                }
            } catch (Exception e) {
                // Also frees the slot for failures that downloadUpdateFile does not reset itself,
                // such as connection or read errors.
                downApkUrl = "";
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.makeText("下载失败", Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }

    /**
     * 显示通知栏
     */

    private static void showNotification(Activity context) {
        //1.获取通知管理器（系统的服务）
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //2.创建一个通知(点击通知打开意图)
        Intent notifyIntent = new Intent(context, HomeActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One RemoteViews per download, kept in the static field so later progress calls update
        // this same layout.
        contentView = new RemoteViews(context.getPackageName(), R.layout.notification_progressbar);
        // 指定个性化视图
        contentView.setProgressBar(R.id.pr, 100, 0, false);// 100：最大值  0：当前值
        contentView.setTextViewText(R.id.tv, 0 + "%");
        //2.创建一个通知
        builder = new Notification.Builder(context);
        builder
                //设置通知的标题
                .setContentTitle(context.getString(R.string.app_name))
                //设置通知的内容
                .setContentText("下载")
                //设置通知的数字
                .setNumber(1)
                //设置通知小图标
                .setSmallIcon(R.mipmap.icon_app)
                //设置通知显示的时间
                .setWhen(System.currentTimeMillis())
                //设置通知默认的声音和震动
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                //设置通知被点击一次是否取消
                .setAutoCancel(true)
                //常驻通知
                .setOngoing(true)
                //设置通知点击意图pendingIntent
                .setContentIntent(pendingIntent)
                .setContent(contentView)
                .build();
        //配置通知渠道，设置名称、重要级别、id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification needs a channel, so the channel is created
            // and its id set on the builder before the first notify.
            String id = "952";
            CharSequence name = "my_channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            //实例化通知渠道
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            //创建灯光色彩
            channel.enableLights(true);
            //设置LED闪光的颜色
            channel.setLightColor(Color.GREEN);
            //设置桌面圆点角标
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
            // 设置 Channel ID
            builder.setChannelId(id);
        }
        //通过通知管理器来发起通知
        manager.notify(278, builder.build());
    }

    /**
     * Sets res.ctype from device state: 2 when a non-system package named res.appid is installed,
     * 1 when the file named after the last segment of res.gourl is in the download directory at
     * full size, 0 when that file is shorter than res.filesize. If neither is found, ctype keeps
     * its previous value.
     */
    public static void getAppStat(final BusVideo res, Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        List<String> listPkgName = new ArrayList<>();
        for (PackageInfo packageInfo : list) {
            ApplicationInfo tmpInfo = packageInfo.applicationInfo;
            // Apps with FLAG_SYSTEM are skipped, so a preinstalled package matching appid is not
            // counted as installed.
            if ( (tmpInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ) {
                // 第三方应用程序
                listPkgName.add(packageInfo.packageName);
            }
        }

        boolean isInstall = false;
        for (String packageName : listPkgName) {
            if (packageName.equals(res.appid)) {
                isInstall = true;
                break;
            }
        }

        if (isInstall) {
            res.ctype = 2;
        } else {
            String downloadUrl = res.gourl;
            String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

            File file = new File(mStoreDir, fileName);
            if (file.exists()) {
                res.ctype = 1;
                long fileSize = file.length();
                // A partial download counts as not downloaded: with filesize 5,000,000 and a
                // 3,200,000-byte file, ctype ends at 0.
                if(fileSize < res.filesize){
                    res.ctype = 0;
                }
            }
        }
    }


}
