/*
 * Shows a full-screen reward dialog whose box, when opened, plays a frame animation, reports a
 * video view to the server and then shows a floating reward label before the dialog closes itself.
 * Opening runs openBox, then scanBox, then showGave one second later, and the end of the label's
 * animation calls dismiss. The overridden dismiss puts every view back to its unopened look so the
 * same instance can be shown again. A successful server reply replaces the app-wide logged-in user
 * and its stored copy, then refreshes the video progress.
 */
package com.melmemex.book.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineBankActivity;
import com.melmemex.book.activity.WithdrawActivity;
import com.melmemex.book.activity.fragment.VideoFragment;
import com.melmemex.book.activity.video.AlivcVideoListView;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.JsonMananger;

public class HbDialog extends AlertDialog {
    private View ll_shop;
    private View tv_desc;
    private View tv_bottom;
    private View bt_close;
    private Button tv_open;
    private ObjectAnimator animatoro1, animatoro2;
    private AnimatorSet animatorSeto;
    private Context mContext;
    private ImageView scanBox;
    private AnimationDrawable animationDrawable;
    private RelativeLayout lladd;
    private ObjectAnimator animatoRedEnvelopes;
    public HbDialog(Context context) {
        super(context, R.style.comment_dialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_fb);
        initWindowAttributes();
        ll_shop = findViewById(R.id.ll_shop);
        tv_desc = findViewById(R.id.tv_desc);
        tv_bottom = findViewById(R.id.tv_bottom);
        bt_close = findViewById(R.id.bt_close);
        scanBox = findViewById(R.id.icon);
        lladd = findViewById(R.id.lladd);
        TextView tvCount = findViewById(R.id.tvCount);
        // The reward amount comes from the app-wide config and is shown before the box is opened.
        tvCount.setText(MyApp.sysCfg.videoMoney);
        // Tapping the outer layout or the close button closes the dialog without opening the box.
        findViewById(R.id.llall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_open = findViewById(R.id.tv_open);
        tv_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBox();
            }
        });
        // With no logged-in user this only shows a toast. If the stored bank list is under 10
        // characters (the default "[]" is 2), it sends the user to bind a card. Otherwise it opens
        // the withdraw screen and also opens the box.
        tv_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApp.user == null) {
                    MyToast.makeText("请先登录");
                } else if (MyApp.mSettings.getString("account_banks", "[]").length() < 10) {
                    MyToast.makeText("请先绑定银行卡");
                    Intent intent = new Intent(HomeActivity.instance, MineBankActivity.class);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(HomeActivity.instance, WithdrawActivity.class);
                    getContext().startActivity(intent);
                    openBox();
                }
            }
        });
        scanBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon listener removes itself first, so later taps on the icon do nothing;
                // dismiss does not reattach it.
                scanBox.setOnClickListener(null);
                openBox();
            }
        });
    }

    /**
     * Must set the animated drawable before calling scanBox, because scanBox casts the image's
     * current drawable to AnimationDrawable. It then hides the texts, buttons and red background
     * so that only the box shows.
     */
    private void openBox() {
        scanBox.setImageResource(R.drawable.scanbox);
        scanBox();
        ll_shop.setBackground(null);
        tv_desc.setVisibility(View.INVISIBLE);
        bt_close.setVisibility(View.INVISIBLE);
        tv_bottom.setVisibility(View.INVISIBLE);
        tv_open.setVisibility(View.INVISIBLE);
    }

    private void scanBox() {
        // Shifts the shared start time. If the last reward time is earlier than beginTime,
        // beginTime restarts at now. Otherwise it moves forward by the time since that reward,
        // e.g. HbTime 5000, now 8000 and beginTime 4000 give 4000 + 3000 = 7000.
        if (VideoFragment.instance.HbTime < AlivcVideoListView.beginTime) {
            AlivcVideoListView.beginTime = System.currentTimeMillis();
        } else {
            AlivcVideoListView.beginTime += System.currentTimeMillis() - VideoFragment.instance.HbTime;
        }
        String secret = HttpClientManager.getTimeMd5(0, "");
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addVideoCount, secret) {
            @Override
            public void onError(String msg) {
                MyToast.makeText(msg, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                // Any status other than 0 leaves the user and the progress untouched.
                if(jsonObject.getInteger("status") != 0){return;}
                VideoFragment.instance.initProgress();
                MyApp.user = JsonMananger.jsonToBean(jsonObject.getString("result"), UserBO.class);
                // The raw result JSON is stored and committed synchronously, so the saved user
                // matches MyApp.user before the counts are refreshed.
                MyApp.mSetEdit.putString("account_user_inf", jsonObject.getString("result"));
                MyApp.mSetEdit.commit();
                HttpClientManager.initUserCount();
            }
        });
        // Stops a frame animation left running from an earlier open before starting the new one.
        if (null != animationDrawable) {
            animationDrawable.stop();
        }
        animationDrawable = (AnimationDrawable) scanBox.getDrawable();
        animationDrawable.start();
        // The reward label appears after one second; this Handler posts to the thread running
        // scanBox, which is the UI thread when called from a click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showGave();
            }

        }, 1000);
    }

    /**
     * Runs two animations at once. When the reward label's animation ends, the label is hidden and
     * the dialog dismissed. When the box's fade ends, the frame animation stops and the icon is
     * hidden.
     */
    private void showGave() {
        lladd.setVisibility(View.VISIBLE);
        Animation animation1 = AnimationUtils.loadAnimation(getContext(), R.anim.add_score_anim);
        lladd.startAnimation(animation1);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lladd.setVisibility(View.GONE);
                HbDialog.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim);
        scanBox.startAnimation(animation2);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (null != animationDrawable) {
                    animationDrawable.stop();
                }
                scanBox.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Restores the unopened look (static image, red background, every text and button visible)
     * before closing, so a reused instance starts fresh. Both close clicks and the end of the
     * label animation go through here.
     */
    @Override
    public void dismiss() {
        scanBox.setVisibility(View.VISIBLE);
        scanBox.setImageResource(R.mipmap.scanbox06);
        ll_shop.setBackgroundResource(R.drawable.shape_show_red);
        tv_open.setVisibility(View.VISIBLE);
        tv_desc.setVisibility(View.VISIBLE);
        bt_close.setVisibility(View.VISIBLE);
        tv_bottom.setVisibility(View.VISIBLE);
        super.dismiss();
    }

    /**
     * Stretches the window to fill the screen, centred, with no decor padding and with the
     * dialog's enter and exit window animation.
     */
    private void initWindowAttributes() {
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogOutAndInStyle);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
}
