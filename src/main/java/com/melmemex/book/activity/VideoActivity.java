/*
 * Plays a rotating ad video for about 30 seconds, then grants a coin reward, while offering a web
 * link, app launch or app download for the advertised product. initView sets up the AliPlayer and
 * picks the next ad from HomeActivity.instance.advs. It then starts ProgressRunable, a background
 * countdown that slides in the download panel after about two seconds. When the countdown ends, it
 * stops the video and calls scanBox, which either posts the task reward through showVideoDialog or
 * opens the red-envelope popup of showFavortHb. The download path runs downAppOrUrl, a confirm
 * dialog, permission checks, checkInstall and then UpdateRunnable on its own thread, which shares
 * isDowning, isDown and finalDownloadCount with the UI.
 */
package com.melmemex.book.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.fragment.VideoFragment;
import com.melmemex.book.activity.video.AlivcVideoListView;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.MsgDialog;
import com.melmemex.book.utils.PackUtil;
import com.melmemex.book.utils.PermissionCheckUtil;
import com.melmemex.book.utils.PermissionsUtil;
import com.melmemex.book.utils.StatusBarUtil;
import com.melmemex.book.view.HbProgressBar;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 观看视频
 */
public class VideoActivity extends FragmentActivity
{
    /**
     * UpdateRunnable saves downloaded files here; the static block below creates the directory
     * when the class loads.
     */
    public static final String DOWNLOAD_PATH = Config.ROOT_PATH + "app";  // 下载目录
    private boolean isFinsh = true;
    /**
     * Shared with the download thread: true lets downloadUpdateFile keep reading, and false makes
     * it idle in 99 ms sleeps. It starts true so a new download runs at once.
     */
    private boolean isDowning = true;
    /**
     * Set by downLoad before the download thread starts; once true, taps on the action button or
     * on prd toggle pause instead of opening the confirm dialog again.
     */
    private boolean isDown = false;
    /**
     * Written by the download thread and read in posted UI runnables and in the pause labels, so
     * labels show the last percentage reached.
     */
    private int finalDownloadCount = 0;         // 下载百分比
    /**
     * Countdown step counter from 0 to 300; each step sleeps 99 ms, so a full run takes about 30
     * seconds.
     */
    private int currentProgress = 0;
    private long curTime = 0;
    /**
     * Last seconds value shown in tvSecond; the countdown posts a label update only when the
     * computed value differs from it.
     */
    private int sec = 30;
    private TextView tvSecond;
    private HbProgressBar prb;
    private LinearLayout llFb;
    /**
     * Reward amount sent with the video task request in showVideoDialog.
     */
    private int count;      // 看完获得金币
    private AliPlayer aliyunVodPlayer;
    private BusVideo mBusVideo;
    private AnimatorSet animatorSet;                // 领取具体动画
    private ObjectAnimator animator1;
    private ObjectAnimator animator2;
    /**
     * Non-null while a claim animation runs; the open button uses it to ignore repeated taps.
     */
    private ObjectAnimator animatoRedEnvelopes;      // 带红包头
    private LinearLayout ll_shop;                   // 领取视图框
    private RelativeLayout ll_sig;
    private LinearLayout ll_down;                 // 下载对话框
    /**
     * Countdown thread; onDestroy interrupts it so it exits at its next sleep.
     */
    private Thread mThread;                         // 倒计时线程
    private TextView tv_down;                       // 下载内容
    private ProgressBar prd;
    private Button btClose;                         // 下载中关闭
    private AnimationDrawable animationDrawable;


    public static File mStoreDir;

    static {
        // Runs once, when the class is first loaded.
        mStoreDir = new File(DOWNLOAD_PATH);
        if (!mStoreDir.exists()) {
            mStoreDir.mkdirs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);   // 软键盘弹出， 不遮挡输入框
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // initView looks views up by id, so the content view must be set first.
        initView();
    }

    private void initView() {
        // Transparent status bar with light status icons turned off.
        showBarColor(R.color.transparent, false);
        // The intent extra defaults to 100 when absent; the next line then sets count to 2000,
        // which is the value showVideoDialog sends.
        count = getIntent().getIntExtra("count", 100);
        count = 2000;
        ll_down = findViewById(R.id.ll_down);
        llFb = findViewById(R.id.llFb);
        tvSecond = findViewById(R.id.tvSecond);
        prb = findViewById(R.id.prb);
        //-----------------------------------------------------------
        // 视频播放器
        aliyunVodPlayer = AliPlayerFactory.createAliPlayer(this.getApplicationContext());
        // The player renders only while the surface exists: it receives the holder on creation,
        // redraws on size change and drops the display on destruction, so it does not draw to a
        // released surface.
        SurfaceView sfv = findViewById(R.id.playview);
        sfv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                aliyunVodPlayer.setDisplay(holder);
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                aliyunVodPlayer.redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                aliyunVodPlayer.setDisplay(null);
            }
        });
        // Round-robin ad choice: the stored counter is reduced modulo the ad list size, and the
        // next index is saved. For example, a stored 7 with 3 ads gives index 1 and saves 2, so
        // the next visit shows ad 2. The list must be non-empty, because a size of zero makes the
        // modulo throw.
        int index = MyApp.mSettings.getInt("advert_count",0);
        index = index % HomeActivity.instance.advs.size();
        MyApp.mSetEdit.putInt("advert_count", index + 1);
        // commit writes synchronously, so the advanced counter is stored before playback starts.
        MyApp.mSetEdit.commit();
        Config.debug("vcvcvc = " + index);
        mBusVideo = HomeActivity.instance.advs.get(index);
        //设置自动播放
        aliyunVodPlayer.setAutoPlay(true);
        // Looping is turned on below, so the ad repeats until the end of ProgressRunable stops the
        // player; the completion listener only logs.
        UrlSource aliyunLocalSource = new UrlSource();
        aliyunLocalSource.setUri(mBusVideo.getUrl());
        aliyunVodPlayer.setDataSource(aliyunLocalSource);
        //准备播放
        aliyunVodPlayer.prepare();
        //开始播放
        aliyunVodPlayer.start();
        aliyunVodPlayer.setLoop(true);
        aliyunVodPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                //播放完成事件
                Config.debug("播放完成事件");
            }
        });
        // This and the following listeners are empty, so errors, buffering, seeks and track
        // changes are not acted on.
        aliyunVodPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                //出错时会回调该接口
            }
        });
        aliyunVodPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                //视频源准备成功后，会回调该接口。
            }
        });
        aliyunVodPlayer.setOnVideoSizeChangedListener(new IPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int i, int i1) {
                //视频的分辨率发生变化时，会回调该接口。
            }
        });
        aliyunVodPlayer.setOnRenderingStartListener(new IPlayer.OnRenderingStartListener() {
            @Override
            public void onRenderingStart() {
                //当第一帧开始渲染时，会回调该接口。
            }
        });
        aliyunVodPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                //播放信息回调
            }
        });
        aliyunVodPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                //播放器开始缓冲时，回调该接口。
            }

            @Override
            public void onLoadingProgress(int i, float v) {
                //缓冲百分比回调
            }

            @Override
            public void onLoadingEnd() {
                //播放器缓冲结束时，回调该接口。
            }
        });
        aliyunVodPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                //播放跳转完成时，回调该接口。
            }
        });
        aliyunVodPlayer.setOnSubtitleDisplayListener(new IPlayer.OnSubtitleDisplayListener() {
            @Override
            public void onSubtitleShow(long l, String s) {
                //播放器当需要显示字幕时，会通过该接口通知调用者显示指定索引的字幕。
            }

            @Override
            public void onSubtitleHide(long l) {
                //播放器当需要隐藏字幕时，会通过该接口通知调用者隐藏指定索引的字幕。
            }
        });
        aliyunVodPlayer.setOnTrackChangedListener(new IPlayer.OnTrackChangedListener() {
            @Override
            public void onChangedSuccess(TrackInfo trackInfo) {
                //成功切换音轨之后回调
            }

            @Override
            public void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo) {
                //切换音轨失败之后回调
            }
        });
        aliyunVodPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int i) {
                //播放器状态改变回调
            }
        });
        aliyunVodPlayer.setOnSnapShotListener(new IPlayer.OnSnapShotListener() {
            @Override
            public void onSnapShot(Bitmap bitmap, int i, int i1) {
                //截图回调
            }
        });
        // Runs before the button label is picked below, which reads ctype.
        if (mBusVideo.urltype.equals("1"))
            PackUtil.getAppStat(mBusVideo, this);
        //------------------------
        //显示图标
        DispImageUtil.displayUser(mBusVideo.advIcon, (ImageView) findViewById(R.id.icon), 2);
        ((TextView) findViewById(R.id.appname)).setText(mBusVideo.advName);
        ((TextView) findViewById(R.id.desc)).setText(mBusVideo.advDesc);
        prd = findViewById(R.id.prd);
        btClose = findViewById(R.id.btClose);
        tv_down = findViewById(R.id.tv_down);
        // An app ad whose ctype is 0 shows a fixed download label; every other ad uses the
        // server's btnText.
        if (mBusVideo.ctype == 0 && mBusVideo.urltype.equals("1"))
            tv_down.setText("立即下载");
        else
            tv_down.setText(mBusVideo.btnTxt);

        // Any failure here is ignored and the layout's color stays: for example, a missing or
        // unparsable btnColor, or a background that is not a GradientDrawable.
        try {
            GradientDrawable myGrad = (GradientDrawable) tv_down.getBackground();
            myGrad.setColor(Color.parseColor(mBusVideo.btnColor));
        } catch (Exception e) {

        }
        tv_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downAppOrUrl();
            }
        });

        // Started after all views are bound, because the thread writes prb and tvSecond.
        mThread = new Thread(new ProgressRunable());
        mThread.start();
        prd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps toggle pause only after a download has begun; the download loop picks up
                // the new isDowning on its next pass.
                if (isDown) {
                    isDowning = !isDowning;
                    if (isDowning)
                        tv_down.setText("下载中(点击暂停)..." + finalDownloadCount + "%");
                    else
                        tv_down.setText("暂停中(点击下载)..." + finalDownloadCount + "%");
                }
            }
        });
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pauses rather than cancels: with isDowning false, the download loop
                // idles, and it gives up only once the activity is destroyed.
                isDowning = false;
                ll_down.setVisibility(View.GONE);
            }
        });
    }

    // 打开APP或跳转链接或者下载
    private void downAppOrUrl() {
        // Branch order: urltype "0" opens gourl in MyWebActivity. Otherwise, ctype 2 launches the
        // installed app by its appid package, ctype 1 hands gourl to HomeActivity for installing,
        // and any other ctype (0, or 3 while UpdateRunnable runs) goes to the download path.
        if (mBusVideo.urltype.equals("0")) {
            Intent intent = new Intent(this, MyWebActivity.class);
            intent.putExtra("url", mBusVideo.gourl);
            startActivity(intent);
        } else if (mBusVideo.ctype == 2) {
            PackageManager packageManager = getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(mBusVideo.appid);
            // With no launch intent for appid, the activity is recreated, which reruns initView,
            // advances the ad counter and restarts the countdown.
            if (intent == null) {
                this.recreate();
                System.out.println("APP not found!");
            } else {
                startActivity(intent);
            }
        } else if (mBusVideo.ctype == 1) {
            HomeActivity.instance.installApkOnly(mBusVideo.gourl);
        } else {
            // A second tap during a download toggles pause, matching the prd handler.
            if (isDown) {
                isDowning = !isDowning;
                if (isDowning) {
                    tv_down.setText("下载中(点击暂停)..." + finalDownloadCount + "%");
                } else {
                    tv_down.setText("暂停中(点击下载)..." + finalDownloadCount + "%");
                }
            } else {
                MsgDialog dialog = new MsgDialog(this, "确认要下载app吗?");
                dialog.setCancel();
                dialog.setOkText("确认");
                dialog.setOK(new MsgDialog.OnOKListener() {
                    @Override
                    public void onOK() {
                        // The download starts only after the user confirms and PermissionsUtil
                        // reports true; a refusal just shows a toast.
                        PermissionsUtil.checkPermissions(VideoActivity.this, new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    checkInstall();
                                } else {
                                    MyToast.makeText("请开启SD卡、定位权限");
                                }
                            }
                        });

                    }
                });
                dialog.show();
            }

        }
    }

    /**
     * 安装应用的流程
     */
    private void checkInstall() {
        // From Android O, installing packages needs the per-app unknown-sources grant. Without it,
        // the settings screen opens with request 1001, and onActivityResult resumes the flow.
        // Older versions download at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = false;
            try {
                //先获取是否有安装未知来源应用的权限
                b = PermissionCheckUtil.getPermissionInstall(VideoActivity.this);
                if (!b) {
                    MyToast.makeText("请打开允许安装应用权限");
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, 1001);
                } else {
                    //有权限，开始下载应用程序
                    downLoad();
                }
            } catch (Exception e) {
                // On an exception, nothing is downloaded and no message is shown.
                e.printStackTrace();
            }
        } else {
            downLoad();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the 1001 request from checkInstall is handled; the grant is read again rather than
        // taken from resultCode.
        if (requestCode == 1001) {
            boolean b = PermissionCheckUtil.getPermissionInstall(VideoActivity.this);
            if (b){
                MyToast.makeText("已取得安装权限，正在为你下载");
                downLoad();
            }else {
                MyToast.makeText("权限开启失败", Toast.LENGTH_LONG);
            }
        }
    }
    private void downLoad() {
        // isDown is set before the thread starts, so later taps toggle pause. The UpdateRunnable
        // constructor runs here on the UI thread, which lets it change views directly.
        isDown = true;
        UpdateRunnable mUpdateRunnable = new UpdateRunnable();
        Thread thread = new Thread(mUpdateRunnable);
        thread.start();
    }
    @Override
    protected void onDestroy() {
        // The animators exist only after showFavortHb has run, so they are cancelled only then.
        if(animatorSet!=null) {
            animatorSet.cancel();
            animator1.cancel();
            animator2.cancel();
            animator1 = null;
            animator2 = null;
            animatorSet = null;
        }
        super.onDestroy();
        // The interrupt ends the countdown at its next sleep, so it stops stepping after the page
        // is gone.
        mThread.interrupt();
        // Stopped before release; the player is not used afterwards.
        aliyunVodPlayer.stop();
        aliyunVodPlayer.release();
        if (animationDrawable != null)
            animationDrawable.stop();
    }

    private void showDown() {
        // Called from the countdown at step 20, about two seconds in.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.down_enter);
        ll_down.setVisibility(View.VISIBLE);
        ll_down.startAnimation(animation);
    }

    /**
     * Builds and shows the reward popup. Its download button reuses downAppOrUrl, the close button
     * finishes the page, and the open button claims the ad reward.
     */
    public void showFavortHb() {
        ll_sig = findViewById(R.id.ll_sig);
        ll_shop = findViewById(R.id.ll_shop);
        DispImageUtil.displayUser(mBusVideo.advIcon, (ImageView) findViewById(R.id.ivIcon), 2);
        ((TextView) findViewById(R.id.tvName)).setText(mBusVideo.advName);
        final View view = findViewById(R.id.fb_down);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downAppOrUrl();
            }
        });
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final Button tv_open = findViewById(R.id.tv_open);
        tv_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a logged-in user, no request is made and the page closes.
                if (MyApp.user == null) {
                    MyToast.makeText("亲，您还未登录，无法获得奖励！");
                    finish();
                    return;
                }
                if (animatoRedEnvelopes != null)
                    return;     // 已在领取中
                // Spins the button around the Y axis repeatedly, 1.2 s per turn. The delayed task
                // 1800 ms later cancels the spin, clears the guard and finishes the activity,
                // whether or not the reward request has answered.
                animatoRedEnvelopes = ObjectAnimator.ofFloat(tv_open, "RotationY", 0f, 180f, 360f);
                animatoRedEnvelopes.setDuration(1200);
                animatoRedEnvelopes.setRepeatCount(ObjectAnimator.INFINITE);
                animatoRedEnvelopes.start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animatoRedEnvelopes.cancel();
                        animatoRedEnvelopes = null;
                        finish();
                    }
                }, 1800);
                if (MyApp.user != null) {
                    final String time = HttpClientManager.getTimeMd5(0, "");
                    HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addAdvCount, time) {
                        @Override
                        public void onError(String msg) {
                            MyToast.makeText(msg, Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onResponse(String response) {
                            JSONObject js = JSON.parseObject(response);
                            // A status above 900 is shown as the coins already earned today from
                            // ad videos. Any non-zero status stops here, and only status 0 updates
                            // the cached user.
                            if (js.getInteger("status") > 900) {
                                MyToast.makeText("今日看广告视频已得" + js.getInteger("status") + "金币", 2);
                            }
                            if (js.getInteger("status") != 0) {
                                return;
                            }
                            MyToast.makeText("恭喜获得2000金币", 2);
                            // The result JSON replaces MyApp.user and is also stored in settings
                            // under account_user_inf before initUserCount runs.
                            MyApp.user = JsonMananger.jsonToBean(js.getString("result"), UserBO.class);
                            MyApp.mSetEdit.putString("account_user_inf", js.getString("result"));
                            MyApp.mSetEdit.commit();
                            HttpClientManager.initUserCount();
                        }
                    });
                }
            }
        });
        // Pop-in effect: after ll_sig becomes visible, ll_shop scales on both axes from 0 to 1.2
        // and back to 1 over 400 ms.
        ll_sig.setVisibility(View.VISIBLE);
        animator1 = ObjectAnimator.ofFloat(ll_shop, "scaleX", 0f, 1.2f, 1f);
        animator2 = ObjectAnimator.ofFloat(ll_shop, "scaleY", 0f, 1.2f, 1f);
        tvSecond.setText("领取");
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
    }

    public void showVideoDialog() {
        // Posts the video task reward using count; only a status of 0 goes on to refresh the user
        // and show the dialog.
        final String time = HttpClientManager.getTimeMd5(count, "视频任务");
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addTaskCount, time) {
            @Override
            public void onError(String msg) {
                MyToast.makeText(msg, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(String response) {
                JSONObject js = JSON.parseObject(response);
                if (js.getInteger("status") != 0) {
                    return;
                }
                MyApp.user = JsonMananger.jsonToBean(js.getString("result"), UserBO.class);
                MyApp.mSetEdit.putString("account_user_inf", js.getString("result"));
                MyApp.mSetEdit.commit();
                // The dialog texts come from the user fields comefrom and adress returned by the
                // server. OK closes the page, resets VideoFragment's timing if that fragment
                // exists, and calls HomeActivity.setSelect2; cancel only closes the page.
                HomeActivity.instance.showMoneyDialog(VideoActivity.this, "恭喜获得", MyApp.user.comefrom, "立即观看", "继续看小视频再领" + MyApp.user.adress,
                        new HomeActivity.OnOKListener() {
                            @Override
                            public void onOK() {
                                finish();
                                if (VideoFragment.instance != null) {
                                    AlivcVideoListView.beginTime = System.currentTimeMillis();
                                    VideoFragment.instance.initProgress();
                                }
                                HomeActivity.instance.setSelect2();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                HttpClientManager.initUserCount();
            }
        });

    }


    /**
     * Runs on the UI thread when the countdown ends, and tapping llFb reopens the popup. When
     * HomeActivity.isLine is true, the task reward dialog is requested directly; otherwise, the
     * red-envelope popup opens now.
     */
    private void scanBox() {
        llFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavortHb();
            }
        });
        if (HomeActivity.isLine)
            showVideoDialog();
        else {
            showFavortHb();
            llFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFavortHb();
                }
            });
        }
    }

    /**
     * Runs off the UI thread. Each pass advances one of 300 steps, sleeps 99 ms and derives the
     * seconds left from wall-clock time, so the label stays correct if sleeps run long.
     */
    class ProgressRunable implements Runnable {
        @Override
        public void run() {
            curTime = System.currentTimeMillis();
            while (currentProgress < 300) {
                currentProgress++;
                // The cast applies to the elapsed milliseconds before dividing. For example, 4,500
                // ms elapsed gives 4, so seconds is 26 and tvSecond shows "26S".
                int seconds = 30 - (int) (System.currentTimeMillis() - curTime) / 1000;
                prb.setProgress(currentProgress);
                if (seconds != sec) {
                    sec = seconds;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvSecond.setText(sec + "S");
                        }
                    });
                }
                // Step 20, roughly two seconds in, slides up the download panel.
                if (currentProgress == 20) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDown();
                        }
                    });
                }
                try {
                    Thread.sleep(99);
                } catch (InterruptedException e) {
                    return;     // 页面已关闭
                }
            }
            isFinsh = false;
            // Reached only after all 300 steps. The looping player is stopped before the reward
            // flow, so the video does not keep playing behind the popup or dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSecond.setText("领取");
                    aliyunVodPlayer.stop();
                    // 送金币
                    scanBox();
                }
            });
        }
    }


    /**
     * Swallows any exception from setBarColor, so a status bar failure cannot stop initView.
     */
    protected void showBarColor(int colorId, boolean isLightStatus) {
        try {
            setBarColor(colorId, isLightStatus);
        } catch (Exception e) {
            String s = e.toString();
        }
    }

    /**
     * 设置状态栏颜色
     *
     *
     * @param colorId
     */
    private void setBarColor(int colorId, boolean isLightStatus) {
        // 6.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, the window draws its own status bar background over a
            // full-screen layout. isLightStatus adds dark icons and uses a white bar when colorId
            // is negative.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //布局延伸到状态栏下
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if(isLightStatus){
                //设置状态栏文字颜色及图标为深色
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                if (colorId<0){
                    getWindow().setStatusBarColor(Color.WHITE);
                }else {
                    getWindow().setStatusBarColor(getResources().getColor(colorId));
                }
            }else {
                getWindow().setStatusBarColor(getResources().getColor(colorId));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4-5.1
            // KitKat through Lollipop MR1 go through StatusBarUtil, passing colorId for both
            // colors with light status off.
            setBarColor(this, colorId, colorId, false);
        }
        // The navigation bar color is set on every Lollipop-or-later device, independently of the
        // branches above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.weixing_title));
        }
    }

    private void setBarColor(Activity context, int statusColorId, int colorId, boolean isLightStatus) {
        // When StatusBarLightMode returns 0, only colorId is applied. Otherwise, an icon mode is
        // chosen (the light flag, Flyme dark mode or light mode), and then statusColorId is
        // applied.
        int result = StatusBarUtil.StatusBarLightMode(context);
        if (result == 0) {
            StatusBarUtil.setStatusBarColor(context, colorId);
        } else {
            if (isLightStatus) {
                StatusBarUtil.setStatusBarColor(context, statusColorId);
            } else if (isFlyme()) {
                StatusBarUtil.StatusBarDarkMode(context, 2);
            } else {
                StatusBarUtil.StatusBarLightMode(context);
            }
            StatusBarUtil.setStatusBarColor(context, statusColorId);
        }
    }

    /**
     * Returns true when Build exposes a public hasSmartBar method, and false when the lookup
     * throws.
     */
    private boolean isFlyme() {
        try {
            // 查找 Build.hasSmartBar()
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics page tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Download worker. The constructor runs on the UI thread from downLoad; run executes on a new
     * thread and hands results back through runOnUiThread.
     */
    private class UpdateRunnable implements Runnable {
        private File updateFile = null;

        public UpdateRunnable() {
            // ctype 3 keeps downAppOrUrl in its last branch while the download runs, so taps
            // toggle pause. Success sets ctype to 1, so the next tap installs.
            mBusVideo.ctype = 3;
            // The file name is the text after the last slash of gourl; for example, "/pkg/app.apk"
            // gives "app.apk".
            String fileName = mBusVideo.gourl.substring(mBusVideo.gourl.lastIndexOf("/") + 1);
            updateFile = new File(DOWNLOAD_PATH, fileName);
            prd.setVisibility(View.VISIBLE);
            prd.setProgress(0);
            btClose.setVisibility(View.VISIBLE);
            tv_down.setText("下载中...0%");
        }

        @Override
        public void run() {
            try {
                long res = downloadUpdateFile(mBusVideo.gourl);
                // Only a positive byte count leads to the install. Any exception, including a 404
                // or the activity being destroyed while paused, shows the failure label.
                if (res > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBusVideo.ctype = 1;
                            prd.setProgress(100);
                            prd.setVisibility(View.GONE);
                            btClose.setVisibility(View.GONE);
                            tv_down.setText("下载成功");
                            HomeActivity.instance.installApkOnly(mBusVideo.gourl);
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_down.setText("下载失败");
                    }
                });
            }
        }

        /**
         * 下载新版本到sdcard
         *
         * @param url 下载地址
         * @return 已下载的字节数
         * @throws Exception
         */
        private long downloadUpdateFile(String url) throws Exception {
            int percent = 0;
            long updateTotalSize = 0;                         //记录文件总大小
            File file = updateFile;
            HttpURLConnection con = null;
            InputStream is = null;
            FileOutputStream fos = null;
            long dPos = 0;

            try {
                URL mUrl = new URL(url);
                con = (HttpURLConnection) mUrl.openConnection();

                // 10 s connect and 20 s read timeouts; a stalled read throws, and run then shows
                // the failure label.
                con.setRequestProperty("User-Agent", "PacificHttpClient");
                con.setConnectTimeout(10000);
                con.setReadTimeout(20000);

                // getContentLength returns -1 when the server sends no length, and then no
                // progress updates are posted.
                updateTotalSize = con.getContentLength();
                Config.debug("updateTotalSize=" + updateTotalSize);

                Config.debug("updateTotalSize=" + updateTotalSize);

                Config.debug("updateTotalSize=" + updateTotalSize);

                // Only 404 is rejected here; for other error codes, HttpURLConnection throws when
                // the input stream is opened.
                if (con.getResponseCode() == 404) {
                    throw new Exception("fail!");
                }
                // Any earlier copy is deleted, so the file holds only this download.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                // 下载文件
                is = con.getInputStream();
                try {
                    fos = new FileOutputStream(file, false);
                } catch (Exception e) {
                    throw new Exception("fail!");
                }

                byte[] buffer = new byte[4096];
                int pos = 0;

                boolean bCopyFile = true;
                // Reads 4096-byte chunks while isDowning is true; a read that returns -1 or 0 ends
                // the copy.
                while (bCopyFile) {
                    if (isDowning) {
                        pos = is.read(buffer);
                        if (pos > 0) {
                            fos.write(buffer, 0, pos);
                            dPos += pos;

                            // Progress posts when the whole percentage rises, or on every chunk
                            // while it is still 0. For example, with 200,000 bytes in total, the
                            // first chunk gives 4096*100/200000 = 2, and the next, at 8192 bytes,
                            // gives 4.
                            if (updateTotalSize > 0 && (percent == 0
                                    || (int) ((dPos * 100) / updateTotalSize) > percent)) {
                                percent = (int) ((dPos * 100) / updateTotalSize);
                                finalDownloadCount = percent;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        prd.setProgress(finalDownloadCount);
                                        tv_down.setText("下载中(点击暂停)..." + finalDownloadCount + "%");
                                    }
                                });
                            }
                        } else {
                            bCopyFile = false;
                        }
                    } else {
                        // 暂停中，等待继续；页面关闭则放弃下载
                        if (isDestroyed())
                            throw new Exception("fail!");
                        try {
                            Thread.sleep(99);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                if (con != null) {
                    con.disconnect();
                }
                if (is != null)
                    is.close();
                fos.close();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }

            // Returns the total bytes written; run treats 0 as no usable file.
            return dPos;
        }
    }
}
