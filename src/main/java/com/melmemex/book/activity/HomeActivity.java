/*
 * Runs the app's five-tab home screen, swapping one retained fragment per tab in a single
 * container and keeping the tab bar's colours and the video player's play state in line with the
 * selected tab. On creation it checks the server for a newer APK, loads the video ad list (falling
 * back to a cached copy), and starts a background thread that, while the activity is resumed,
 * fetches a rotating banner message about every 50 seconds. It also shows reward dialogs after
 * download and invite tasks, refreshes the user's balances at most once every three seconds on tab
 * changes and resumes, and records an install referrer as the user's parent. A static instance,
 * set in initView and cleared in onDestroy, lets other screens and late network callbacks reach
 * the live activity. The update path stores the APK URL in a field, then goes through a
 * storage-permission check and, on Android 8.0 and later, the install-unknown-apps setting before
 * downloading or installing.
 */
package com.melmemex.book.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.net.shoot.sharetracesdk.AppData;
import cn.net.shoot.sharetracesdk.ShareTrace;
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.HomeBaseActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.fragment.IndexFragment;
import com.melmemex.book.activity.fragment.MineFragment;
import com.melmemex.book.activity.fragment.ShopFragment;
import com.melmemex.book.activity.fragment.VideoFragment;
import com.melmemex.book.activity.fragment.WelfareFragment;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.entity.VersionBean;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.PackUtil;
import com.melmemex.book.utils.PermissionCheckUtil;
import com.melmemex.book.utils.PermissionsUtil;

import io.reactivex.functions.Consumer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab activity; most entry points are public so other screens can switch tabs or trigger dialogs
 * through the static instance.
 */
public class HomeActivity extends HomeBaseActivity {

    /**
     * Tab positions, in the order the tabs are added from itemImages and itemNames; onTabSelected
     * and the setSelect methods depend on this order.
     */
    public static final int INDEX_MAINPAGE = 0;
    public static final int INDEX_MANAGER = 1;
    public static final int INDEX_VIDEO = 2;
    public static final int INDEX_CHANGE = 3;
    public static final int INDEX_MINE = 4;

    /**
     * Set to the current activity in initView and reset to null in onDestroy, so asynchronous
     * callbacks test it before touching the UI.
     */
    public static HomeActivity instance;
    /**
     * Position of the selected tab, written in onTabSelected before getHomeMenu runs so that its
     * check sees the new tab.
     */
    public int currIndex = 0;

    private TabLayout tabLayout;
    private IndexFragment indexFragment;
    private ShopFragment manageFragment;
    private VideoFragment videoFragment;
    private WelfareFragment welfareFragment;
    private MineFragment mineFragment;
    /**
     * Paired by index with itemNames: tab i is built from itemImages[i] and itemNames[i], and both
     * arrays need the same length.
     */
    private int[] itemImages = {R.drawable.tab1,R.drawable.tab2, R.drawable.tab3,R.drawable.tab4, R.drawable.tab5};
    private String[] itemNames = {"书架", "书城","小视频", "福利","我的"};
    /**
     * Kept as a field because the download or install step can run later from onActivityResult,
     * after the permission screen returns.
     */
    private String androidUrl;

    /**
     * Polling thread started in initView and interrupted in onDestroy.
     */
    private Thread mThread=null;
    /**
     * True between onResume and onPause; the polling thread fetches messages only while it is
     * true.
     */
    private Boolean isCur=true;
    /**
     * Seconds since the epoch at the last getAppMessage call. It starts at 0, so the first poll
     * about 3 s after start fetches right away.
     */
    public int begTime=0;

    /**
     * The layout must be set before initView, because initView looks up the tab layout and the
     * message views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initView();
    }


    /**
     * Banner container and its text view, looked up lazily on the first message shown.
     */
    private LinearLayout llMessage;
    private TextView tv1;

    /**
     * Messages shown one per animation cycle; spaLen is the number of repeats, which is the
     * message count minus one.
     */
    private SpannableString[] spas;
    private int spaLen;
    /**
     * Read by the dialog buttons at click time, so it holds the listener of the most recently
     * opened money dialog.
     */
    private OnOKListener okListener;

    /**
     * Shows a full-screen reward dialog with a slowly spinning image and an approximate cash value
     * derived from the coin count in money. OK and close both dismiss it before calling
     * okListener, and dismissal stops and releases the spin animator.
     */
    public void showMoneyDialog(Context context, String title, String money, String okText,String descText, OnOKListener okListener){
        this.okListener = okListener;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_money, null);
        // The dialog is shown before its window content is replaced, so the custom layout takes
        // the place of the AlertDialog's own layout.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.comment_dialog).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        window.setContentView(contentView);
        window.setWindowAnimations(R.style.DialogOutAndInStyle);

        // Setting the window to MATCH_PARENT in both directions makes the layout's background
        // cover the whole screen.
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);

        // Two full turns every 50 seconds, repeating until the dialog is dismissed or the activity
        // is destroyed.
        animator = ObjectAnimator.ofFloat(contentView.findViewById(R.id.iv), "rotation", 0, 720f);
        animator.setDuration(50000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();

        ((TextView)contentView.findViewById(R.id.tvTitle)).setText(title);
        ((TextView)contentView.findViewById(R.id.tvCount)).setText(money);
        ((TextView)contentView.findViewById(R.id.tvOk)).setText(okText);
        ((TextView)contentView.findViewById(R.id.tvDesc)).setText(descText);

        // money must be an integer string, since parseInt throws otherwise. Ten coins count as one
        // unit, rounded half up, and 1000 units make one cash unit: "1234" gives round(123.4)=123,
        // shown as "0.123"; "25" gives round(2.5)=3, shown as "0.003".
        int coins = Integer.parseInt(money);
        int m = Math.round(coins/10f);
        Config.debug("money="+m);

        String number ="#0.000";
        DecimalFormat df = new DecimalFormat(number);
        String smoney = df.format(m/1000f);
        ((TextView)contentView.findViewById(R.id.tvMoney))
                .setText(" ≈ "+smoney);


        // Close also clears isLine, so a later shareShowMoney call does nothing until isLine is
        // set again.
        contentView.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLine = false;
                dialog.dismiss();
                HomeActivity.this.okListener.onCancel();
            }
        });
        contentView. findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                HomeActivity.this.okListener.onOK();
            }
        });

        // Cleanup runs on every kind of dismissal, from either button or from any other close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                animator.cancel();
                animator = null;
            }
        });

    }

    /**
     * Gate for shareShowMoney: it acts only while this is true and clears it first, so each arming
     * yields at most one invite reward dialog.
     */
    public static boolean isLine=false;
    /**
     * Callback for the two buttons of the money dialog; onCancel runs after the close button and
     * onOK after the OK button.
     */
    public interface OnOKListener {
        void onOK();
        void onCancel();
    }

    /**
     * Last raw user JSON from getHomeMenu; balances are copied into MyApp.user only when the
     * response text differs from it.
     */
    public static String userStr="";

    /**
     * Reports a completed download task to the server. On a status of 0 it replaces and persists
     * the user, shows the reward (the amount comes from the returned comefrom field) with a button
     * leading to ShareActivity, and then refreshes the user counts.
     */
    public void downShowMoney(){
        // Signed request body for the task named in the string; the same form is used for the
        // invite task in shareShowMoney.
        String cmd5 = HttpClientManager.getTimeMd5(0, "下载任务");
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addTaskCount, cmd5) {
            @Override
            public void onError(String msg) {
                MyToast.makeText(msg,1);
            }

            @Override
            public void onResponse(String response) {
                // Any status other than 0 ends the callback silently, leaving the stored user
                // unchanged.
                JSONObject jb = JSON.parseObject(response);
                if(jb.getInteger("status") != 0){
                    return;
                }
                // The user is replaced and saved to preferences before the instance check, so the
                // reward is kept even if the dialog cannot be shown.
                MyApp.user = JsonMananger.jsonToBean(jb.getString("result"), UserBO.class);
                MyApp.mSetEdit.putString("account_user_inf", jb.getString("result"));
                MyApp.mSetEdit.commit();

                if (instance == null) {
                    return;     // Home has closed: the user is saved, and no dialog is shown
                }
                instance.showMoneyDialog(HomeActivity.this, "恭喜获得",
                        MyApp.user.comefrom,"立即分享","微信邀请再领"+MyApp.user.adress,new OnOKListener(){
                            @Override
                            public void onOK() {
                                Intent intent = new Intent(HomeActivity.this, ShareActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });

                // Runs after the dialog is opened, whether or not the user has pressed a button
                // yet.
                HttpClientManager.initUserCount();
            }
        });
    }
    /**
     * Shows the invite reward once per arming of isLine. If ShareActivity.haveVist is set, it
     * reports the invite task and shows the amount the server returns; otherwise it shows the
     * user's daycount for today. Both dialogs lead to the book store tab.
     */
    public void shareShowMoney(){
        if (!isLine){
            return;
        }
        isLine = false;

        // Only this branch contacts the server; the other one shows the locally held daycount.
        if (ShareActivity.haveVist) {
            String cmd5 = HttpClientManager.getTimeMd5(0, "邀请任务");
            HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addTaskCount, cmd5) {
                @Override
                public void onError(String msg) {
                    MyToast.makeText(msg,1);
                }

                @Override
                public void onResponse(String response) {

                    JSONObject jb = JSON.parseObject(response);
                    if(jb.getInteger("status") != 0){
                        return;
                    }
                    MyApp.user = JsonMananger.jsonToBean(jb.getString("result"), UserBO.class);
                    MyApp.mSetEdit.putString("account_user_inf", jb.getString("result"));
                    MyApp.mSetEdit.commit();

                    if (instance == null) {
                        return;     // Home has closed: the user is saved, and no dialog is shown
                    }
                    // OK switches to the store tab through setSelect1, which fires the tab
                    // listener and so shows ShopFragment.
                    instance.showMoneyDialog(HomeActivity.this, "恭喜获得",
                            MyApp.user.comefrom,"去书城","大量免费书籍任您观看",new OnOKListener(){
                                @Override
                                public void onOK() {
                                    instance.setSelect1();
                                }
                                @Override
                                public void onCancel() {
                                }
                            });
                    HttpClientManager.initUserCount();
                }
            });

        }else {
            // Without a visit this reports nothing and only shows today's accumulated count, using
            // the same dialog and buttons.
            instance.showMoneyDialog(this, "恭喜今日已获得" ,
                    "" + MyApp.user.daycount,"去书城","大量免费书籍任您观看",new OnOKListener(){
                        @Override
                        public void onOK() {
                            isLine = false;
                            instance.setSelect1();
                        }
                        @Override
                        public void onCancel() {
                        }
                    });
        }

    }


    /**
     * animator spins the money dialog image; animator1 drives the banner fade and, while not null,
     * marks a banner as being shown.
     */
    private ObjectAnimator animator, animator1;

    /**
     * Builds the tabs, shows the first tab's fragment, then starts the version check, the ad fetch
     * and the message polling thread. instance is set first so later callbacks can find the
     * activity.
     */
    private void initView() {
        instance = this;

        // A failure to set the status bar colour is only printed and does not stop setup.
        try {
            setBarColor(R.color.transparent, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabLayout = findViewById(R.id.tabLayout);

        // Each tab gets a custom view from tabIcon; hideAllFragment later finds the text view
        // inside it to recolour it.
        for (int i = 0; i < itemImages.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabIcon(itemNames[i], itemImages[i])));
        }
        // Called directly because the first tab is selected as it is added, before the listener
        // below is registered, so onTabSelected never fires for it.
        showIndexFragment();

        // Only selection of a different tab is handled; reselecting the current tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currIndex = tab.getPosition();
                getHomeMenu();
                switch (tab.getPosition()) {
                    case INDEX_MAINPAGE:
                        showIndexFragment();
                        break;
                    case INDEX_MANAGER:
                        showManageFragment();
                        break;
                    case INDEX_VIDEO:
                        showVideoFragment();
                        break;
                    case INDEX_CHANGE:
                        showWelfareFragment();
                        break;
                    case INDEX_MINE:
                        showMineFragment();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        getVersionUrl();
        getAdvs();
        // Starts with no invite reward armed.
        isLine = false;

        // The thread holds a reference to this activity until onDestroy interrupts it.
        mThread = new Thread(new ProgressRunable());
        mThread.start();

        // Counts as a fresh user fetch, so getHomeMenu skips any call in the first three seconds.
        getUserTime = System.currentTimeMillis();
    }


    /**
     * Fetches the banner message for the current user, or for an empty user id when nobody is
     * logged in. begTime is reset before the busy check, so the 50-second wait restarts even when
     * a banner is still animating and no request is sent.
     */
    public void getAppMessage(){
        begTime = (int)(System.currentTimeMillis()/1000);
        if (animator1 != null) return;

        String id="";
        if(MyApp.user!=null){
            id=MyApp.user.id;
        }
        // The response is parsed on the callback's thread and showMessage touches views, so it
        // relies on OkGo delivering StringCallback results on the main thread.
        OkGo.<String>get(ReqUrl.getAppMessage).params("ctype","1")
                .params("userid",id)
                .execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject jb = JSON.parseObject(response.body());
                if(jb.getInteger("status") == 0){
                    showMessage(jb.getString("result"));
                }
            }

            @Override
            public void onError(Response<String> response) {
            }
        });

    }

    /**
     * Splits the message with getSpas and, if that yields at least one entry, shows the banner and
     * cycles through the entries with one fade in and out each. Tapping the banner opens the
     * welfare tab.
     */
    private void showMessage(String message) {
        if (animator1 != null) return;
        spas = instance.getSpas(message);
        if(spas==null){
            return;
        }
        // A null or empty result leaves the banner hidden and animator1 null, so the next poll can
        // try again.
        if (spas.length<1)
            return;

        // Resets the index used by onAnimationRepeat, so each banner starts from its first entry.
        ispa=0;
        spaLen=spas.length-1;
        llMessage = findViewById(R.id.llMessage);
        llMessage.setVisibility(View.VISIBLE);

        llMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelect3();
            }
        });

        tv1 = findViewById(R.id.tv1);
        tv1.setText(spas[0]);

        // Seven keyframes over 3000 ms give six 500 ms steps: fade in during the first 500 ms,
        // hold fully visible for 2000 ms, and fade out during the last 500 ms.
        animator1 = ObjectAnimator.ofFloat(tv1, "alpha", 0.0f,1.0f,1.0f,1.0f,1.0f,1.0f,0.0f);
        animator1.setDuration(3000);

        // The repeat count is the number of entries minus one. With 3 entries it is set to 2,
        // giving 3 cycles over 9 s, and onAnimationRepeat shows spas[1] and then spas[2]. With one
        // entry no repeat is set.
        if (spaLen>0)
            animator1.setRepeatCount(spaLen);
        animator1.start();

        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Config.debug("animator onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clearing animator1 is what allows getAppMessage and showMessage to run again.
                animator1.cancel();
                animator1 = null;
                llMessage.setVisibility(View.GONE);
                Config.debug("animator onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Config.debug("animator onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Runs once per repeat, so ispa reaches spaLen on the last cycle and stays within
                // the array.
                ispa++;
                tv1.setText(spas[ispa]);

            }
        });

    }
    /**
     * Index of the banner entry now in tv1.
     */
    private int ispa=0;

    /**
     * Selecting a tab fires onTabSelected, which shows the fragment; if this tab is already
     * selected, nothing happens.
     */
    public void setSelect0() {
        tabLayout.getTabAt(INDEX_MAINPAGE).select();
    }

    /**
     * Hides every fragment, then either adds the index fragment the first time or shows the
     * existing one. The other show methods follow the same pattern, so each fragment is created
     * once and kept for the life of the activity.
     */
    private void showIndexFragment() {
        hideAllFragment(INDEX_MAINPAGE);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (indexFragment == null) {
            indexFragment = new IndexFragment();
            transaction.add(R.id.fl_container, indexFragment);
        } else {
            transaction.show(indexFragment);
        }
        // commitAllowingStateLoss does not throw if the state has already been saved, for example
        // when a tab is switched from a late callback.
        transaction.commitAllowingStateLoss();
    }


    public void setSelect1() {
        tabLayout.getTabAt(INDEX_MANAGER).select();
    }

    private void showManageFragment() {
        hideAllFragment(INDEX_MANAGER);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (manageFragment == null) {
            manageFragment = new ShopFragment();
            transaction.add(R.id.fl_container, manageFragment);
        } else {
            transaction.show(manageFragment);
        }
        transaction.commitAllowingStateLoss();
    }


    public void setSelect2() {
        tabLayout.getTabAt(INDEX_VIDEO).select();
    }

    private void showVideoFragment() {
        hideAllFragment(INDEX_VIDEO);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.barvideo));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (videoFragment == null) {
            videoFragment = new VideoFragment();
            transaction.add(R.id.fl_container, videoFragment);
        } else {
            transaction.show(videoFragment);
        }
        transaction.commitAllowingStateLoss();
    }


    public void setSelect3() {
        tabLayout.getTabAt(INDEX_CHANGE).select();
    }

    /**
     * Unlike the other tabs, reopening the welfare tab also calls showSignDialog; the first
     * opening only adds the fragment.
     */
    private void showWelfareFragment() {
        hideAllFragment(INDEX_CHANGE);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (welfareFragment == null) {
            welfareFragment = new WelfareFragment();
            transaction.add(R.id.fl_container, welfareFragment);
        } else {
            transaction.show(welfareFragment);
            welfareFragment.showSignDialog();
        }
        transaction.commitAllowingStateLoss();
    }


    public void setSelect4() {
        tabLayout.getTabAt(INDEX_MINE).select();
    }

    private void showMineFragment() {
        hideAllFragment(INDEX_MINE);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (mineFragment == null) {
            mineFragment = new MineFragment();
            transaction.add(R.id.fl_container, mineFragment);
        } else {
            transaction.show(mineFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Inflates one tab's custom view with its label and icon.
     */
    private View tabIcon(String text, int imgId) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
        TextView tvText = view.findViewById(R.id.tabtext);
        tvText.setText(text);
        ImageView img = view.findViewById(R.id.tabicon);
        img.setImageResource(imgId);
        return view;
    }

    /**
     * Resumes banner polling and any paused banner fade. The video player is resumed only when the
     * video tab is current, and the user data is refreshed under getHomeMenu's throttle.
     */
    @Override
    public void onResume() {
        isCur=true;
        if (animator1 != null) {
            animator1.resume();
        }
        super.onResume();
        Config.debug("HomeActivity   onResume "+ instance.currIndex);

        // VideoFragment.instance is checked for null because the video tab may never have been
        // opened.
        if(VideoFragment.instance!=null && currIndex==INDEX_VIDEO) {
            VideoFragment.instance.videoPlayView.onResume();
        }
        getHomeMenu();
    }

    /**
     * Stops polling by clearing isCur and pauses the banner fade, so the banner is held where it
     * is while the activity is hidden.
     */
    @Override
    public void onPause() {
        isCur=false;
        super.onPause();
        Config.debug("HomeActivity   onPause "+ instance.currIndex);
        if (animator1 != null) {
            animator1.pause();
        }

        if(VideoFragment.instance!=null && currIndex==INDEX_VIDEO) {
            VideoFragment.instance.videoPlayView.onPause();
        }

    }

    /**
     * Prepares a tab switch to index: plays or pauses the video player, recolours the tab labels
     * and hides every fragment that exists. The caller then shows the chosen fragment in a second
     * transaction.
     */
    private void hideAllFragment(int index) {
        if(VideoFragment.instance!=null) {
            if (index==INDEX_VIDEO)
                VideoFragment.instance.videoPlayView.onResume();
            else
                VideoFragment.instance.videoPlayView.onPause();
        }
        // Loops over exactly five tabs, matching the tab count. On the video tab every label is
        // white against the bar's video colour; elsewhere the selected label uses text_value_color
        // and the rest use text_gray_color.
        for (int i=0;i<5;i++) {
            if (index==INDEX_VIDEO) {
                ((TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tabtext)).
                        setTextColor(getResources().getColor(R.color.color_white));
            }else {
                if (index==i) {
                    ((TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tabtext)).
                            setTextColor(getResources().getColor(R.color.text_value_color));
                }else{
                    ((TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tabtext)).
                    setTextColor(getResources().getColor(R.color.text_gray_color));
                }
            }
        }

        // Fragments never created are still null and are skipped.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (indexFragment != null) {
            transaction.hide(indexFragment);
        }
        if (manageFragment != null) {
            transaction.hide(manageFragment);
        }

        if (videoFragment != null) {
            transaction.hide(videoFragment);
        }
        if (welfareFragment != null) {
            transaction.hide(welfareFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Fetches the server's version info, saves it together with the installed version code under
     * "version_bean", and offers an update when the server's versionCode is higher. Responses
     * shorter than two characters are ignored, and a missing package name skips the comparison.
     */
    private void getVersionUrl() {
        HttpClientManager.getUrl(ReqUrl.APP_VERSION, new HttpClientManager.ResultCallback() {
            @Override
            public void onResponse(String response) {
                if (response!=null){
                    Config.debug("getVersionUrl = "+response);
                    if (response == null || response.length() < 2)
                        return;

                    VersionBean versionBean = JsonMananger.jsonToBean(response,VersionBean.class);
                    int versionCode = versionBean.getVersionCode();
                    try {
                        int appVersionCode = getPackageManager().
                                getPackageInfo(getPackageName(), 0).versionCode;
                        // The installed code is stored inside the bean, so the saved copy records
                        // both versions.
                        versionBean.setCurCode(appVersionCode);
                        MyApp.mSetEdit.putString("version_bean",JSON.toJSON(versionBean).toString());
                        MyApp.mSetEdit.commit();

                        Config.debug("versionCode = "+versionCode+"   appVersionCode = "+appVersionCode);

                        if (versionCode > appVersionCode) {
                            doNewVersionUpdate(versionBean);
                        }

                    } catch (PackageManager.NameNotFoundException e) {

                    }

                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Confirmation dialog: "update" starts installApk with the bean's APK URL, while the negative
     * button only closes the dialog.
     */
    public void doNewVersionUpdate(final VersionBean versionBean) {
        String versionName = versionBean.getVersionName();
        String versionDesc = versionBean.getVersionDesc();

        String desc = "发现新版本:" + versionName +"\n更新内容:\n"+versionDesc+ "\n是否更新?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("软件更新")
                .setMessage(desc)
                .setPositiveButton("    更  新    ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installApk(versionBean.getAndroidUrl());
                    }
                })
                .setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Saves the URL and, once the permissions checked by PermissionsUtil are granted, continues
     * with request code 1001, which means download the APK. If they are refused, it only shows a
     * toast.
     */
    public void installApk(String androidUrl) {
        this.androidUrl = androidUrl;
        PermissionsUtil.checkPermissions(this, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    checkInstall(1001);
                } else {
                    MyToast.makeText("请开启SD卡、定位权限");
                }
            }
        });
    }

    /**
     * Same as installApk(String) but with request code 1002, which installs the APK at androidUrl
     * through PackUtil instead of downloading it first.
     */
    public void installApkOnly(String androidUrl) {
        this.androidUrl=androidUrl;
        PermissionsUtil.checkPermissions(this, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    checkInstall(1002);
                } else {
                    MyToast.makeText("请开启SD卡、定位权限");
                }
            }
        });
    }

    /**
     * On Android 8.0 and later the app needs permission to install unknown apps. Without it, the
     * system settings page for this package opens under the given code, and onActivityResult
     * continues; with it, 1001 downloads and any other code installs.
     */
    private void checkInstall(int code){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//“这里的Oreo”就是Android 8.0的意思
            try {
                boolean isInstall = PermissionCheckUtil.getPermissionInstall(this);
                if (!isInstall) {
                    MyToast.makeText("请打开允许安装应用权限");
                    // A "package:" URI opens the setting for this app alone instead of the list of
                    // all apps.
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageUri);
                    startActivityForResult(intent, code);
                } else {
                    if (code == 1001) {
                        downLoad();
                    } else {
                        installApk();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Below Android 8.0 the download path runs whichever code was passed.
            downLoad();
        }
    }


    /**
     * Picks up after the install-unknown-apps settings page. The permission is checked again
     * instead of relying on resultCode, and the flow continues with the step chosen by the request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (PermissionCheckUtil.getPermissionInstall(this)) {
                downLoad();
            } else {
                MyToast.makeText("权限开启失败",1);
            }
        }
        if (requestCode == 1002) {
            if (PermissionCheckUtil.getPermissionInstall(this)) {
                installApk();
            } else {
                MyToast.makeText("权限开启失败",1);
            }
        }
    }

    /**
     * Uses the URL saved by installApk or installApkOnly, so one of them must have run first.
     */
    private void downLoad() {
        MyToast.makeText("正在下载，请耐心等待哦");
        PackUtil.downLoad(androidUrl, this);
    }

    private void installApk() {
        MyToast.makeText("正在为你安装");
        PackUtil.installApk(androidUrl, this);
    }

    /**
     * Stops the polling thread and both animators and clears the static instance, so pending
     * network callbacks that test instance skip their dialogs. The fragment references are dropped
     * as well.
     */
    @Override
    protected void onDestroy() {
        Config.debug("HomeActivity   onDestroy "+ instance.currIndex);

        // The interrupt wakes the thread from Thread.sleep, and its catch block returns, which
        // ends the loop.
        mThread.interrupt();
        mThread=null;
        if (animator1 != null) {
            animator1.cancel();
            animator1 = null;
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

         instance = null;
         indexFragment = null;
         manageFragment = null;
         videoFragment = null;
        welfareFragment = null;
        mineFragment = null;

        super.onDestroy();
    }

    /**
     * Video ads for other screens to read; it stays empty until getAdvs gets a server list or a
     * cached one.
     */
    public List<BusVideo> advs = new ArrayList<>();

    /**
     * Loads the ad list and caches it under "video_adv". On a non-zero status or a network error
     * it loads the cached copy instead.
     */
    public void getAdvs(){

        OkGo.<String>get(ReqUrl.getAdvs).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("getAdvs = "+response.body());
                JSONObject jb = JSON.parseObject(response.body());
                if(jb.getInteger("status") != 0){
                    String s= MyApp.mSettings.getString("video_adv", "[]");
                    // Values of three characters or fewer, such as the default "[]", are not
                    // parsed, so advs keeps its current list.
                    if (s.length()>3){
                        advs = JsonMananger.jsonToList(s,BusVideo.class);
                    }
                    Config.debug("getAdverts status onError " + JSON.toJSON(advs).toString());
                    return;
                }
                // Only a server list is written back to the cache, so a failed request never
                // overwrites the last good copy.
                advs = JsonMananger.jsonToList(jb.getString("result"),BusVideo.class);

                MyApp.mSetEdit.putString("video_adv", JSON.toJSON(advs).toString());
                MyApp.mSetEdit.commit();

            }
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                String s= MyApp.mSettings.getString("video_adv", "[]");
                if (s.length()>3){
                    advs = JsonMananger.jsonToList(s,BusVideo.class);
                }
                Config.debug("getAdverts onError " + JSON.toJSON(advs).toString());
            }
        });

    }


    /**
     * Time of the last user fetch in milliseconds; being static, the three-second throttle is
     * shared by every HomeActivity instance.
     */
    public static long getUserTime=0;
    /**
     * Refreshes the logged-in user's balances from the server, skipping the index tab and any call
     * within three seconds of the last fetch. A result with office_flag "1" clears the saved
     * account and reloads it through MyApp.
     */
    private void getHomeMenu(){
        if (currIndex==INDEX_MAINPAGE)
            return;

        if (MyApp.user ==null){
            return;
        }

        // The millisecond difference is divided by 1000 and truncated: 2999 ms gives 2 and returns
        // early, and 3000 ms gives 3 and proceeds.
        int delTime = (int)(System.currentTimeMillis() - getUserTime)/1000;
        if(delTime<3)
            return;

        // The timestamp is updated before the request, so a failed request also counts toward the
        // throttle.
        getUserTime = System.currentTimeMillis();

        OkGo.<String>get(ReqUrl.getUserMain).params("id", MyApp.user.id).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("getHomeMenu="+response.body());
                JSONObject jb = JSON.parseObject(response.body());
                if(jb.getInteger("status") == 0){
                    UserBO user0 = JsonMananger.jsonToBean(jb.getString("result"),UserBO.class);
                    // Clears the saved user, banks and signed date, then makes MyApp reload the
                    // account, leaving the in-memory fields below unmerged.
                    if(user0.office_flag.equals("1")){
                        MyApp.mSetEdit.putString("account_user_inf","{}");
                        MyApp.mSetEdit.putString("account_banks","[]");
                        MyApp.mSetEdit.putString("signed_date", "");
                        MyApp.mSetEdit.commit();
                        MyApp.instance.getAccount();
                        HttpClientManager.initUserCount();
                        return;
                    }

                    // Only balance and level fields are copied into the existing MyApp.user
                    // object, leaving its other fields as they were.
                    if(!userStr.equals(jb.getString("result"))){
                        userStr= jb.getString("result");
                        MyApp.user.availablemoney=user0.availablemoney;
                        MyApp.user.onmoney=user0.onmoney;
                        MyApp.user.rmoney=user0.rmoney;
                        MyApp.user.totcount=user0.totcount;
                        MyApp.user.viplevel=user0.viplevel;
                        HttpClientManager.initUserCount();
                    }
                }
            }
        });
    }

    /**
     * Opens the group dialog with this activity as its context.
     */
    public void gotoTalk(){
        showGroupDialog(this);
    }

    /**
     * Background loop that wakes every 3 s and, while the activity is resumed and more than 50 s
     * have passed since begTime, posts getAppMessage to the UI thread. Because getAppMessage
     * resets begTime when it runs, fetches come about every 51 to 54 s.
     */
    class ProgressRunable implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(3000L);
                } catch (Exception e) {
                    Config.debug("ProgressRunable Exception");
                    // interrupted from onDestroy: stop polling
                    return;
                }
                if (isCur){
                    // If the UI thread has not yet run a posted getAppMessage, begTime is
                    // unchanged, so the next tick may post a second call.
                    int times = (int)(System.currentTimeMillis()/1000) - begTime;
                    if (times>50){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAppMessage();
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Attributes the user to whoever referred the install, if no parent is stored yet. It reads
     * the ShareTrace install parameters, takes the first "&"-separated pair that contains "uid",
     * and sends its value as the parent unless it is the user's own snid or is three characters or
     * shorter.
     */
    public void setParent(){
        if (MyApp.user==null)
            return;
        // A stored parent longer than three characters counts as already set, so there is no
        // lookup. parent must not be null here.
        if (MyApp.user.parent.length()>3){
            return;
        }

        ShareTrace.getInstallTrace(new ShareTraceInstallListener(){
            @Override
            public void onInstall(AppData appData) {
                String str = appData.paramsData;
                if (str==null)
                    return;

                Config.debug("sharetrace = "+appData.paramsData);
                if (str.length()>0){
                    // Example: "ch=a&uid=12345" splits into "ch=a" and "uid=12345"; the second
                    // contains "uid", its value "12345" differs from snid and has five characters,
                    // so {"parent":"12345"} is sent.
                    String[] pairs = str.split("&");

                    for(int i=0;i<pairs.length ;i++){
                        // The match is a substring test on the whole pair, so the first pair with
                        // "uid" anywhere in it is used and later pairs are not examined.
                        if (pairs[i].indexOf("uid")>-1){
                            String[] pair=pairs[i].split("=");
                            String id="";
                            if (pair.length>1){
                                id=pair[1];
                            }

                            Config.debug("sharetrace = "+id);

                            // Prevents a user from becoming their own parent when the tracked link
                            // is their own.
                            if (id.equals(MyApp.user.snid)){
                                return;
                            }
                            // Ids of three characters or fewer, including a pair with no "="
                            // value, end the search without an update.
                            if (id.length()>3){
                                JSONObject json = new JSONObject();
                                json.put("parent", id);
                                modifyUser(json.toJSONString());
                            }
                            break;
                        }
                    }
                }
            }
            @Override
            public void onError(int code, String msg) {
                Config.debug("sharetrace Get install trace info error. code=" + code + ",msg="+msg);
            }
        });
    }

    /**
     * Sends the new parent to the server. On success it copies the returned parent and count
     * fields into MyApp.user, saves the whole user under "account_user_inf", and refreshes the
     * counts; on failure it only shows a toast.
     */
    private void modifyUser(String param){
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.modifyParent, param) {
            @Override
            public void onError(String msg) {
                MyToast.makeText(msg, 2);
            }

            @Override
            public void onResponse(String response) {
                JSONObject jb = JSON.parseObject(response);
                if (jb.getInteger("status") != 0) {
                    MyToast.makeText("失败，"+jb.getString("message"), 1);
                    return;
                }
                UserBO user0 = JsonMananger.jsonToBean(jb.getString("result"),UserBO.class);
                Config.debug("swipeMe = "+jb.getString("result"));
                MyApp.user.parent=user0.parent;

                MyApp.user.totcount=user0.totcount;
                MyApp.user.daycount=user0.daycount;
                MyApp.user.countday=user0.countday;
                MyApp.mSetEdit.putString("account_user_inf", JSON.toJSON(MyApp.user).toString());
                MyApp.mSetEdit.commit();
                HttpClientManager.initUserCount();
            }
        });
    }

}
