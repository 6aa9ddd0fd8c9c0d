/*
 * Runs a full-screen splash advert described by JSON in the "adv" extra. It shows the advert's
 * image, or plays its video muted over that image, and counts down on a background thread before
 * moving to HomeActivity. Tapping the advert goes through openUrl, and tapping the skip area goes
 * straight to the home screen. Each of these exits, and onDestroy, stops and releases the player
 * and interrupts the countdown thread, nulling both fields so that a later teardown skips them.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.AppDown;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.JsonMananger;

public class AdvertActivity extends FragmentActivity {

    private AliPlayer aliyunVodPlayer;

    private AppDown mAppDown;

    private ImageView iv;
    private TextView tvSecond;

    private Thread mThread = null;
    private int secondsLeft = 0;

    /**
     * Opens the advert's target. Urltype "0" means a web target: the home screen is started, and
     * appid, when longer than eight characters, is opened as a URL in MyWebActivity on top of it.
     * Any other urltype treats appid as a package name. If no launch intent exists for it, only a
     * log line is written and the advert keeps running.
     */
    private void openUrl(){
        if ( mAppDown.getUrltype().equals("0")){
            if ( aliyunVodPlayer != null ) {
                aliyunVodPlayer.stop();
                aliyunVodPlayer.release();
                aliyunVodPlayer = null;
            }
            if ( mThread != null ) {
                mThread.interrupt();
                mThread = null;
            }
            // Calling startActivity after finish still works, since finish only schedules the
            // close and this Activity remains a usable context.
            finish();

            Intent intent = new Intent(this, HomeActivity.class );
            startActivity(intent);

            if ( mAppDown.getAppid()!=null && mAppDown.getAppid().length() > 8 ) {
                intent = new Intent(this, MyWebActivity.class);
                intent.putExtra("url", mAppDown.getAppid());
                startActivity(intent);
            }

        }else {
            PackageManager packageManager = getPackageManager();
            Intent LaunchIntent = packageManager.getLaunchIntentForPackage(mAppDown.getAppid());//通过包名获得要跳转的APP
            if (LaunchIntent == null) {
                Config.debug("APP not found!");
            } else {
                if ( aliyunVodPlayer != null ) {
                    aliyunVodPlayer.stop();
                    aliyunVodPlayer.release();
                    aliyunVodPlayer = null;
                }
                if ( mThread != null ) {
                    mThread.interrupt();
                    mThread = null;
                }
                finish();
                Intent intent = new Intent(this, HomeActivity.class );
                startActivity(intent);
                // Started last, so the external app is the one opened on top of the home screen.
                startActivity(LaunchIntent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, after which window features can no longer be requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_advert);

        String si = getIntent().getStringExtra("adv");
        Config.debug("getAdverts si= "+si );
        mAppDown = JsonMananger.jsonToBean(si, AppDown.class);

        SurfaceView playView = findViewById(R.id.playview);

        iv = findViewById(R.id.iv);

        DispImageUtil.display(mAppDown.getIcon(), iv);

        // Ctype "0" is an image-only advert, so the video surface is hidden and the image takes
        // the tap.
        if ( mAppDown.getCtype().equals("0")){
            playView.setVisibility(View.GONE);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl();
                }
            });
        }else {
            playView.setVisibility(View.VISIBLE);

            aliyunVodPlayer = AliPlayerFactory.createAliPlayer(this);

            // The player draws only while a surface exists. It is attached when the surface is
            // created, redrawn on size changes, and detached when the surface goes away. The null
            // check is there because a teardown may already have released the player.
            playView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {

                    aliyunVodPlayer.setDisplay(surfaceHolder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

                    aliyunVodPlayer.redraw();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                    if (aliyunVodPlayer != null) {
                        aliyunVodPlayer.setDisplay(null);
                    }
                }
            });

            // With auto-play on, playback begins once the source is prepared. Sound is muted and
            // the video plays once, without looping.
            aliyunVodPlayer.setAutoPlay(true);

            UrlSource urlSource = new UrlSource();
            urlSource.setUri(mAppDown.getUrl());
            aliyunVodPlayer.setDataSource(urlSource);
            aliyunVodPlayer.prepare();
            aliyunVodPlayer.start();

            aliyunVodPlayer.setLoop(false);
            aliyunVodPlayer.setVolume(0.0f);

            aliyunVodPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
            // The image acts as a placeholder until the video is prepared, then is hidden so the
            // video shows.
            aliyunVodPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
                @Override
                public void onPrepared() {
                    iv.setVisibility(View.GONE);
                }
            });
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl();
                }
            });
        }

        tvSecond = findViewById(R.id.tvSecond);

        // Skip: unlike the countdown's end, this always starts HomeActivity, whether or not an
        // instance exists.
        findViewById(R.id.llsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( aliyunVodPlayer != null ) {
                    aliyunVodPlayer.stop();
                    aliyunVodPlayer.release();
                    aliyunVodPlayer = null;
                }
                if ( mThread != null ) {
                    mThread.interrupt();
                    mThread = null;
                }
                Intent intent = new Intent(AdvertActivity.this, HomeActivity.class );
                startActivity(intent);
                finish();
            }
        });

        // Counts 5 down to 0, one step per second. Each pass posts the current value to tvSecond,
        // then sleeps, so 0 is shown for a full second before the screen closes, about six seconds
        // in all. An interrupt from any teardown ends the loop early without closing anything.
        mThread = new Thread(){
            @Override
            public void run() {
                for (int i = 0 ;i<6;i++){
                    secondsLeft = 5 - i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the shared field when the posted runnable runs, not when it
                            // was posted.
                            tvSecond.setText(""+secondsLeft);
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if ( secondsLeft == 0 ){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // HomeActivity is started only when no instance exists; either
                                // way the advert closes.
                                if ( HomeActivity.instance == null ) {
                                    Intent intent = new Intent(AdvertActivity.this, HomeActivity.class );
                                    startActivity(intent);
                                }
                                finish();
                            }
                        });

                    }
                }
            }
        };
        mThread.start();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if ( aliyunVodPlayer != null ) {
            aliyunVodPlayer.stop();
            aliyunVodPlayer.release();
            aliyunVodPlayer = null;
        }

        if ( mThread != null ) {
            mThread.interrupt();
            mThread = null;
        }
        super.onDestroy();
    }
}
