/*
 * Lists apps fetched from the server, downloads a chosen APK on a background thread into
 * DOWNLOAD_PATH, and hands it to the system installer. downApp asks for runtime permissions, then
 * checkInstall makes sure the app may install unknown sources, and then downLoad starts an
 * UpdateRunnable that streams the file and writes progress into the row's TextView. installApk
 * records the entry in mBusVideo and sets isInstall, so the next onResume rescans installed
 * packages, sets the entry's ctype to 2 and may post a reward request. The static haveInstall flag
 * and HomeActivity.isLine decide, on resume and destroy, whether to close early and call
 * HomeActivity.instance.downShowMoney.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.adapter.AppDownAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.PermissionCheckUtil;
import com.melmemex.book.utils.PermissionsUtil;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import wight.LoadMoreRecyclerView;
import wight.recycleview.OnRcvScrollListener;

public class DownActivity extends BaseSlidActivity {
    private LayoutInflater inflater;

    /**
     * Backs the adapter; initBooks replaces its contents, and onDestroy scans it for entries whose
     * ctype is not 2.
     */
    private List<BusVideo> list = new ArrayList();
    private AppDownAdapter mAppDownAdapter;
    private LoadMoreRecyclerView mRecyclerView;
    private int curPage = 1;
    private boolean LoadMore = true;
    /**
     * If the first page has fewer entries than this, initBooks turns load-more off; a page of 20
     * entries gives LoadMore false.
     */
    private final int PAGE_SIZE = 130;
    private static File mStoreDir;
    /**
     * Static, so it outlives a single activity instance; onCreate resets it to false.
     */
    private static boolean haveInstall;
    public static final String DOWNLOAD_PATH = Config.ROOT_PATH + "app";
    private TextView tv;
    private boolean isInstall = false;
    private BusVideo mBusVideo;
    /**
     * Package names of non-system apps, filled by getAppList and searched by getAppStat and
     * onResume for an entry's appid.
     */
    private List<String> apps=new ArrayList<>();

    /**
     * Asks the PackageManager for installed packages with flags 0 and keeps only those whose
     * FLAG_SYSTEM bit is clear.
     */
    private void getAppList() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            //非系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(packageInfo.packageName);
                Config.debug("getAppList  " + packageInfo.packageName);
            }
        }
    }

    static {
        // Runs once, when the class loads, before any instance exists, so the download directory
        // and its parents are created if missing.
        mStoreDir = new File(DOWNLOAD_PATH);
        if (!mStoreDir.exists()) {
            mStoreDir.mkdirs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);
        // Cleared here because the static value left by an earlier instance would otherwise count
        // as an install.
        haveInstall = false;
        initView();
    }

    //安装APK
    public void installApk(BusVideo bus) {
        // The file name is the last path segment of gourl, so "a/b/x.apk" gives "x.apk". With no
        // slash, lastIndexOf returns -1 and the whole string is used. UpdateRunnable and
        // getAppStat derive the same name, so all three must agree.
        String key = bus.gourl.substring(bus.gourl.lastIndexOf("/") + 1);
        File updateFile = new File(DOWNLOAD_PATH, key);
        if (PermissionCheckUtil.getPermissionInstall(this)) {
            // Set before the installer starts, so the onResume that runs when the user returns
            // checks whether this entry got installed.
            isInstall = true;
            mBusVideo = bus;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    String providerAuthority = getApplicationContext().getPackageName() + ".provider";
                    Uri uri = FileProvider.getUriForFile(DownActivity.this, providerAuthority, updateFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } catch (Exception ex) {
                    Config.debug("安装出错" + ex.toString());
                    MyToast.makeText("安装出错" + ex.toString(), 1);
                }
            } else
            {
                intent.setDataAndType(Uri.fromFile(updateFile),
                    "application/vnd.android.package-archive");
            }
            startActivity(intent);
        } else {
            // Request code 1002 is not handled in onActivityResult, so after granting the
            // permission the user has to start the install again.
            MyToast.makeText("没有安装权限，请开启安装权限", 1);
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent in = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            startActivityForResult(in, 1002);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        Config.debug("DownActivity onResume");
        if (isInstall) {
            Config.debug("DownActivity onResume isInstall");
            // Cleared first, so later resumes neither repeat the package scan nor send another
            // reward request.
            isInstall=false;
            // Rescans so a package installed while the installer was in front shows up in apps.
            getAppList();
            for (String id:apps){
                if (id.equals(mBusVideo.appid)) {
                    mBusVideo.ctype = 2;
                    haveInstall = true;
                    break;
                }
            }
            // In isLine mode, a successful install closes the screen at once and skips the reward
            // request; onDestroy then calls downShowMoney.
            if (HomeActivity.isLine && haveInstall) {
                finish();
                return;
            }
            mAppDownAdapter.notifyDataSetChanged();
            // The reward request is sent only when a user is logged in and the installed appid was
            // found.
            if (haveInstall && MyApp.user != null) {
                String timelast = HttpClientManager.getTimeMd5(0, "");
                HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addDownCount, timelast) {
                    @Override
                    public void onError(String error) {
                        MyToast.makeText(error, 1);
                    }

                    @Override
                    public void onResponse(String msg) {
                        JSONObject obj = JSON.parseObject(msg);
                        // A status above 900 only shows a toast quoting that number and then
                        // returns at the next check. Only status 0 replaces MyApp.user with the
                        // result, saves it under "account_user_inf" with a synchronous commit, and
                        // refreshes the counts.
                        if (obj.getInteger("status") > 900) {
                            MyToast.makeText("今日下载应用已得" + obj.getInteger("status") + "金币", 2);
                        }

                        if (obj.getInteger("status") != 0) {
                            return;
                        }
                        MyToast.makeText("恭喜获得2000金币", 2);
                        MyApp.user = JsonMananger.jsonToBean(obj.getString("result"), UserBO.class);
                        MyApp.mSetEdit.putString("account_user_inf", obj.getString("result"));
                        MyApp.mSetEdit.commit();
                        HttpClientManager.initUserCount();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // In isLine mode haveInstall is recomputed as "every entry has ctype 2". ctypes 2, 2, 3
        // give false, and an empty list gives true.
        if (HomeActivity.isLine && !haveInstall) {
            haveInstall = true;
            for (BusVideo busVideo : list) {
                if (busVideo.ctype != 2) {
                    haveInstall = false;
                    break;
                }
            }
        }
        super.onDestroy();
        // When every entry is installed, isLine stays set and HomeActivity is told to show the
        // reward; otherwise isLine is cleared.
        if (HomeActivity.isLine && haveInstall) {
            HomeActivity.instance.downShowMoney();
            return;
        }
        HomeActivity.isLine = false;
    }

    /**
     * The TextView and entry are kept in fields because the permission callback and a later
     * onActivityResult read them through downLoad. A second call before those finish overwrites
     * them.
     */
    public void downApp(TextView tv, BusVideo bus) {
        this.tv = tv;
        mBusVideo = bus;
        PermissionsUtil.checkPermissions(this, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    //权限都申请通过了
                    checkInstall();
                } else {
                    MyToast.makeText("请开启SD卡、定位权限");
                }
            }
        });
    }

    private void checkInstall() {
        // From Android O on, each app needs its own permission to install unknown sources. Without
        // it the settings page opens with request code 1001, and onActivityResult resumes the
        // download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (!PermissionCheckUtil.getPermissionInstall(this)) {
                    MyToast.makeText("请打开允许安装应用权限");
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, 1001);
                } else {
                    downLoad();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            downLoad();
        }
    }

    private void downLoad() {
        // Each call starts a new thread. The UpdateRunnable constructor runs here on the calling
        // thread, so ctype becomes 3 before any bytes arrive.
        Thread th = new Thread(new UpdateRunnable(tv, mBusVideo));
        th.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // The permission is checked again instead of relying on resultCode, since the settings
            // page gives no useful result.
            if (PermissionCheckUtil.getPermissionInstall(this)) {
                MyToast.makeText("已取得安装权限，正在为你下载");
                downLoad();
            } else {
                MyToast.makeText("权限开启失败", 1);
            }

        }
    }

    /**
     * Inner class, so it can reach runOnUiThread and the adapter. Every view change it makes is
     * posted to the UI thread.
     */
    private class UpdateRunnable implements Runnable {
        private TextView tv;
        private BusVideo mBusVideo;
        private File updateFile = null;

        public UpdateRunnable(TextView tv, BusVideo bus) {

            this.tv = tv;
            mBusVideo = bus;
            mBusVideo.ctype = 3;
            String key = bus.gourl.substring(bus.gourl.lastIndexOf("/") + 1);
            // Same file-name rule as installApk, so the installer opens the file written here.
            updateFile = new File(DOWNLOAD_PATH, key);
        }

        @Override
        public void run() {
            try {
                // Only a positive byte count counts as success, so a zero-length body leaves the
                // row text as it was.
                if (downloadUpdateFile(mBusVideo.gourl) > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText("下载成功");
                            mAppDownAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv.setText("下载失败");
                    }
                });
            }
        }

        /**
         * Returns the number of bytes written. It throws on a 404 or when the file cannot be
         * opened, and any other failure is rethrown after the connection and streams are released.
         */
        private long downloadUpdateFile(String downloadUrl) throws Exception {
            int updateTotalSize = 0;
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setRequestProperty("User-Agent", "PacificHttpClient");
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(20 * 1000);
                // getContentLength returns -1 when the length is unknown, and then no percentage
                // is shown.
                updateTotalSize = connection.getContentLength();
                Config.debug("updateTotalSize=" + updateTotalSize);
                Config.debug("updateTotalSize=" + updateTotalSize);
                Config.debug("updateTotalSize=" + updateTotalSize);

                // getResponseCode is where the request is sent. Other error codes fail later, when
                // getInputStream throws an IOException.
                if (connection.getResponseCode() == 404) {
                    throw new Exception("fail!");
                }
                // Deleting first, and opening the stream with append false, means a download never
                // adds onto a previous partial file.
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                updateFile.createNewFile();
                is = connection.getInputStream();
                try {
                    fos = new FileOutputStream(updateFile, false);
                } catch (Exception e) {
                    throw new Exception("fail!");
                }
                byte[] buffer = new byte[4096];
                int readsize = 0;
                long totalreadsize = 0;
                int prog = 0;
                while ((readsize = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, readsize);
                    totalreadsize += readsize;
                    // 只在百分比增加时刷新进度
                    if (updateTotalSize > 0 && (prog == 0 || (int) (totalreadsize * 100 / updateTotalSize) > prog)) {
                        prog = (int) (totalreadsize * 100 / updateTotalSize);
                        {

                            // The anonymous Runnable can only capture an effectively final value,
                            // so prog is copied.
                            int finalProg = prog;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setText("下载中..." + finalProg + "%");
                                }
                            });
                        }

                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                // fos is non-null here, because a failed open already threw.
                fos.close();

                return totalreadsize;
            } catch (Throwable e) {
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                throw e;
            }

        }

    }

    /**
     * Sets ctype to 2 if appid is installed. Otherwise, if the file exists, ctype is 1 when the
     * file is at least filesize and 0 when it is shorter: filesize 5000 with a 3000-byte file
     * gives 0. With no file, ctype is left unchanged.
     */
    public void getAppStat(BusVideo bus) {

        for (String id:apps){
            if (id.equals(bus.appid)) {
                bus.ctype = 2;
                return;
            }
        }
        String key = bus.gourl.substring(bus.gourl.lastIndexOf("/") + 1);
        Config.debug("key=" + key);
        File f = new File(mStoreDir, key);
        if (f.exists()) {
            bus.ctype = 1;
            if (f.length() < bus.filesize) {
                bus.ctype = 0;
            }
            Config.debug("f.length()=" + f.length());
            Config.debug("f.length()=" + f.length());

        }

    }

    private void initView() {

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView top_title = findViewById(R.id.top_title);
        top_title.setText("下载应用");
        mRecyclerView = findViewById(R.id.recyclerView);
        // Reaching the bottom only calls setLoadMoreData with an empty string. initBooks requests
        // page 1 and nothing else.
        mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {
            @Override
            public void onBottom() {

                mRecyclerView.setLoadMoreData("");
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int x, int y) {
                super.onScrolled(recyclerView, x, y);
            }
        });
        // Filled before the adapter is attached, so installed state is known when the rows are
        // first bound.
        getAppList();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAppDownAdapter = new AppDownAdapter(this, R.layout.list_item_appdown, list);
        mAppDownAdapter.setApps(this);
        mRecyclerView.setAdapter(mAppDownAdapter);
        initBooks();
    }

    private void initBooks() {
        curPage = 1;
        // Always requests page 1. A successful response replaces the whole list, and errors fall
        // through to the base callback.
        OkGo.<String>get(ReqUrl.getAppDowns).params("page", curPage).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject obj = JSON.parseObject(response.body());
                List listtmp = JsonMananger.jsonToList(obj.getString("result"), BusVideo.class);
                list.clear();
                list.addAll(listtmp);
                mAppDownAdapter.notifyDataSetChanged();
                if (list.size() < PAGE_SIZE) {
                    mRecyclerView.setLoadMoreData("");
                    LoadMore = false;
                } else {
                    LoadMore = true;
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

            }
        });
    }
}
