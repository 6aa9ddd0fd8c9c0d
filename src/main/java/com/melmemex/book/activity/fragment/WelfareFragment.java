/*
 * Shows the user's coin totals and a seven-day sign-in streak, and sends taps to the coin
 * exchange, history, video, invite and sign-in flows. initView binds the views and wires the
 * listeners, then calls initUser, which fills in the balances and calls initSigneds to draw the
 * streak; showSignDialog then offers a sign-in dialog at most once per day. All user and
 * preference state is shared through the static fields MyApp.user, MyApp.mSettings and
 * MyApp.mSetEdit, and navigation goes through HomeActivity.instance. A coin exchange posts to the
 * server and replaces MyApp.user with the user the server returns. Video rewards are spaced out
 * using three stored preference values.
 */
package com.melmemex.book.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.BaseFragment;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.CountLogActivity;
import com.melmemex.book.activity.DownActivity;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.ShareActivity;
import com.melmemex.book.activity.TaskMoneyActivity;
import com.melmemex.book.activity.VideoActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.MsgDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WelfareFragment extends BaseFragment {

    private TextView availablemoney;
    private TextView totcount;
    private TextView daycount;
    private TextView tx_login;
    /**
     * Bound in initSigneds rather than initView; showSignDialog writes to it, so initSigneds must
     * have run first.
     */
    private TextView tvSnid;
    private View view;

    /**
     * Set to the live fragment in initView and cleared in onDestroy, so it is null whenever no
     * view has been created.
     */
    public static WelfareFragment instance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_welfare, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Resource ids of the seven day markers; marker i gets the f2 background when i is below the
     * current streak, otherwise f1.
     */
    private int[] sgs = {R.id.sg0, R.id.sg1, R.id.sg2, R.id.sg3, R.id.sg4, R.id.sg5, R.id.sg6};

    private void initView(View view) {
        instance = this;
        availablemoney = view.findViewById(R.id.availablemoney);
        totcount = view.findViewById(R.id.totcount);
        daycount = view.findViewById(R.id.daycount);
        tx_login = view.findViewById(R.id.tx_login);

        view.findViewById(R.id.llMoney).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApp.user == null) {
                    MyToast.makeText("请先登录");
                    return;
                }
                Intent intent = new Intent(HomeActivity.instance, TaskMoneyActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });
        view.findViewById(R.id.llCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApp.user == null) {
                    MyToast.makeText("请先登录");
                    return;
                }
                Intent intent = new Intent(HomeActivity.instance, CountLogActivity.class);
                startActivity(intent);
                HomeActivity.instance.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });
        view.findViewById(R.id.tvMoney).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApp.user == null) {
                    MyToast.makeText("请先登录");
                    return;
                }
                // An exchange converts whole blocks of 1000 coins only, so a balance under 1000
                // cannot exchange anything.
                if (MyApp.user.totcount < 1000) {
                    MyToast.makeText("至少要1000金币才能兑换");
                    return;
                }
                // c counts whole thousands and each thousand is worth 0.1 yuan: with 2750 coins, c
                // = 2, bm = 0.2, and the dialog offers 2000 coins for 0.2 yuan, leaving 750 coins.
                int c=MyApp.user.totcount/1000;
                final Double bm = (double)c / 10;
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // The formatted string is parsed back into a Double, so the dialog prints Double's
                // own text (0.2), not the two-decimal string.
                final Double m = Double.valueOf(df.format(bm));
                MsgDialog msgDialog = new MsgDialog(getContext(), "兑换确认\n是否把" +(c*1000)+ "(金币)兑换成" + m + "元?");
                msgDialog.setCancel();
                msgDialog.setOK(new MsgDialog.OnOKListener() {
                    @Override
                    public void onOK() {
                        mProgressDialog.show();
                        // The amount is recalculated from the balance when OK is tapped, not taken
                        // from the figure shown in the dialog.
                        int cnt = (MyApp.user.totcount/1000)*1000;
                        countToMoney(cnt);
                    }
                });
                msgDialog.show();
            }
        });
        tx_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.instance.setSelect4();
            }
        });
        view.findViewById(R.id.tvread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.instance.setSelect1();
            }
        });

        view.findViewById(R.id.ll_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoVideo(false);
            }
        });
        view.findViewById(R.id.tv_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoVideo(false);
            }
        });
        view.findViewById(R.id.ll_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ShareActivity.class);
                getContext().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });
        view.findViewById(R.id.tv_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.instance, ShareActivity.class);
                getContext().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });

        view.findViewById(R.id.addTalk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.instance.gotoTalk();
            }
        });

        // initUser must run before showSignDialog, because initUser's call to initSigneds binds
        // tvSnid, which the dialog code updates.
        initUser();
        showSignDialog();
    }

    /**
     * Posts the coin count with the token request. Status 0 replaces MyApp.user with the returned
     * result, saves the raw JSON under account_user_inf and refreshes counts through
     * initUserCount. Any other status shows the server message. The progress dialog opened by the
     * OK handler is dismissed on error, on success and on failure.
     */
    private void countToMoney(final int count) {
        JSONObject param = new JSONObject();
        param.put("count", count);
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.countToMoney, param.toJSONString()) {
            @Override
            public void onError(String error) {
                MyToast.makeText(error, 1);
                mProgressDialog.dismiss();
            }

            @Override
            public void onResponse(String result) {
                Config.debug("countToMoney = " + result);
                JSONObject jsonObject = JSON.parseObject(result);
                int status = jsonObject.getInteger("status");
                if (status == 0) {
                    MyToast.makeText(count + "金币成功兑换", 2);
                    MyApp.user = JsonMananger.jsonToBean(jsonObject.getString("result"), UserBO.class);
                    Config.debug("token = " + MyApp.user.token);
                    MyApp.mSetEdit.putString("account_user_inf", jsonObject.getString("result"));
                    MyApp.mSetEdit.commit();
                    HttpClientManager.initUserCount();
                    mProgressDialog.dismiss();
                } else {
                    mProgressDialog.dismiss();
                    MyToast.makeText(jsonObject.getString("message"), 1);
                }
            }
        });
    }

    /**
     * isLine is stored on HomeActivity before any other check. If no ads are loaded yet, the
     * method only asks HomeActivity to load them and returns, so the user has to tap again. The
     * isLine path skips the pacing check and sends count 200. The normal path sends 66.
     */
    private void gotoVideo(boolean isLine) {
        HomeActivity.isLine = isLine;
        if (HomeActivity.instance.advs.size() < 1) {
            HomeActivity.instance.getAdvs();
            return;
        }
        if (isLine) {
            Intent intent = new Intent(getContext(), VideoActivity.class);
            intent.putExtra("count", 200);
            getContext().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            return;
        }
        // The stored date, start time in epoch seconds and count of videos started that day
        // together drive the pacing below; a new day resets the count and time.
        String date = MyApp.mSettings.getString("video_date", "");
        int time = MyApp.mSettings.getInt("video_time", 0);
        int count = MyApp.mSettings.getInt("video_count", 0);
        // The day key uses the yyyyMMdd pattern in the device's default time zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        String today = dayFormat.format(new Date());
        if (!today.equals(date)) {
            count = 0;
            time = 0;
        }
        //是否看视频
        if (count > 0 && MyApp.user != null) {
            int nowT = (int) (System.currentTimeMillis() / 1000);
            nowT = nowT - time;
            // Each video already started today adds a minute to the wait. With 2 started and 100 s
            // since the last one, wait = 120, so the toast shows 20秒. With 3 started and 50 s
            // elapsed, 130 s remain, shown as 2分10秒.
            int wait = count * 60;
            if (nowT < wait) {
                nowT = wait - nowT;
                int m = nowT / 60;
                int s = nowT % 60;
                String str = "";
                if (m > 0) {
                    str = m + "分";
                }
                if (s > 0) {
                    str += s + "秒";
                }
                MyToast.makeText("休息一会," + str + "后再看视频领金币");
                return;
            }
        }
        // Only signed-in users are paced and recorded. Guests get a warning toast but the video
        // still opens.
        if (MyApp.user != null) {
            MyApp.mSetEdit.putString("video_date", today);
            MyApp.mSetEdit.putInt("video_time", (int) (System.currentTimeMillis() / 1000));
            // The pre-increment stores the count including the video being opened now.
            MyApp.mSetEdit.putInt("video_count", ++count);
            MyApp.mSetEdit.commit();
        } else {
            MyToast.makeText("亲，您还未登录，无法获得奖励！");
        }

        Intent intent = new Intent(getContext(), VideoActivity.class);
        intent.putExtra("count", 66);
        getContext().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
    }

    /**
     * Opens DownActivity with the same slide-in animation used by the other screens.
     */
    private void gotoDown() {
        Intent intent = new Intent(HomeActivity.instance, DownActivity.class);
        getContext().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
    }

    /**
     * Public so the displayed values can be redrawn after the user changes. It also rolls the
     * daily counter over when the stored day differs from today.
     */
    public void initUser() {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        String nowDayStr = dayFormat.format(new Date());
        if (MyApp.user == null) {
            tx_login.setVisibility(View.VISIBLE);
            availablemoney.setText("未登录");
            totcount.setText("总 金 币： 未登录");
            daycount.setText("今日金币： 未登录");
        } else {
            tx_login.setVisibility(View.GONE);
            // On the first refresh of a new day, daycount is reset to 0 and the whole user object
            // is written back to preferences, so the reset persists.
            if (!nowDayStr.equals(MyApp.user.countday)) {
                MyApp.user.countday = nowDayStr;
                MyApp.user.daycount = 0;
                MyApp.mSetEdit.putString("account_user_inf", JSON.toJSON(MyApp.user).toString());
                MyApp.mSetEdit.commit();
            }
            totcount.setText("总 金 币： " + MyApp.user.totcount);
            daycount.setText("今日金币： " + MyApp.user.daycount);
            // The shown balance is the sum of availablemoney and onmoney, added as decimals.
            BigDecimal s = BigDecimal.valueOf(MyApp.user.availablemoney).add(BigDecimal.valueOf(MyApp.user.onmoney));
            // Concatenating with an empty string prints BigDecimal's exact text, e.g. 1.5 plus
            // 0.25 shows 1.75.
            availablemoney.setText(s + "");
        }
        initSigneds(nowDayStr);

    }

    /**
     * The streak counts only if the last sign-in was today or yesterday; an older date breaks it
     * to 0.
     */
    private void initSigneds(String nowDayStr) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        // Yesterday is taken as exactly 86,400,000 ms before now, formatted with the same day
        // pattern.
        String yesterDay = dayFormat.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
        tvSnid = view.findViewById(R.id.tvSnid);
        int signeds = 0;
        if (MyApp.user != null) {
            if (nowDayStr.equals(MyApp.user.signeddate) || yesterDay.equals(MyApp.user.signeddate)) {
                signeds = MyApp.user.signeds;
            }
            // A completed week of 7 wraps to 0, so all markers show empty again.
            if (signeds == 7) signeds = 0;
            Config.debug("SIGNED_DATE=" + MyApp.user.signeddate + "  curDay=" + nowDayStr);
            if (nowDayStr.equals(MyApp.user.signeddate)) {
                tvSnid.setText("今日已签到");
            } else {
                tvSnid.setText("每日签到，奖励叠加");
            }
        } else {
            tvSnid.setText("每日签到，奖励叠加");
        }
        // The listener is set again on every refresh; it compares against the day of the tap.
        view.findViewById(R.id.ll_sig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyApp.user == null) {
                    MyToast.makeText("请先登录");
                    return;
                }
                if (dayFormat.format(new Date()).equals(MyApp.user.signeddate)) {
                    MyToast.makeText("今天已签到，明天再来");
                } else {
                    // The sign-in request itself is made by HttpClientManager; this fragment only
                    // checks that today is not already recorded.
                    HttpClientManager.addUserSigned(true);
                }
            }
        });

        // Redraws every marker on each refresh, so a streak that has dropped clears markers that
        // were lit before.
        for (int i = 0; i < 7; i++) {
            if (i < signeds) {
                view.findViewById(sgs[i]).setBackgroundResource(R.mipmap.f2);
            } else {
                view.findViewById(sgs[i]).setBackgroundResource(R.mipmap.f1);
            }
        }
    }

    /**
     * Returns at once for guests or if the user has already signed in today. The signed_date
     * preference keeps the dialog to at most one appearance per day.
     */
    public void showSignDialog() {
        if (MyApp.user == null) {
            return;
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        final String nowDayStr = dayFormat.format(new Date());
        if (nowDayStr.equals(MyApp.user.signeddate)) return;
        String showTime = MyApp.mSettings.getString("signed_date", "");
        //今天没弹出过
        if (!showTime.equals(nowDayStr)) {
            // The day is recorded before the dialog is built, so closing it without signing in
            // still suppresses it until tomorrow.
            MyApp.mSetEdit.putString("signed_date", nowDayStr);
            MyApp.mSetEdit.commit();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sign, null);
            //自定义对话框对象
            AlertDialog dlg = new AlertDialog.Builder(getContext(), R.style.comment_dialog).create();
            // The content view is set after show, because AlertDialog installs its own layout when
            // first shown and would replace content set earlier.
            dlg.show();
            //拿到对话框的window,然后设置填充布局
            Window window = dlg.getWindow();
            // Removing the decor padding together with MATCH_PARENT lets the custom layout fill
            // the whole window.
            window.getDecorView().setPadding(0, 0, 0, 0);

            window.setGravity(Gravity.CENTER);
            window.setContentView(view);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT; //宽度
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;   //高度
            window.setAttributes(layoutParams);
            view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            // This local array shadows the field; the ids are looked up in the dialog's own view,
            // not the fragment's.
            int[] sgs = {R.id.sg0, R.id.sg1, R.id.sg2, R.id.sg3, R.id.sg4, R.id.sg5, R.id.sg6};
            int signeds = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String yesterDay = formatter.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
            if (MyApp.user != null) {
                if (nowDayStr.equals(MyApp.user.signeddate) || yesterDay.equals(MyApp.user.signeddate)) {
                    signeds = MyApp.user.signeds;
                }
                if (signeds == 7) signeds = 0;
                if (nowDayStr.equals(MyApp.user.signeddate)) {
                    tvSnid.setText("今日已签到");
                }
            }
            // Uses the same streak rules as initSigneds: today or yesterday keeps the streak, and
            // 7 wraps to 0.
            for (int i = 0; i < 7; i++) {
                if (i < signeds) {
                    view.findViewById(sgs[i]).setBackgroundResource(R.mipmap.f2);
                } else {
                    view.findViewById(sgs[i]).setBackgroundResource(R.mipmap.f1);
                }
            }

            view.findViewById(R.id.tvSig).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the sign-in request, so it closes even if the
                    // request fails.
                    dlg.dismiss();
                    HttpClientManager.addUserSigned(true);
                }
            });

        }
    }

    /**
     * Reads MyApp.user.adress for the button text, so it must only be called while a user is
     * signed in. Confirming calls gotoVideo(true), which skips the pacing wait; cancelling does
     * nothing.
     */
    public void showVideoDialog(final int count) {
        HomeActivity.instance.showMoneyDialog(getContext(), "签到成功获得", count + "", "立即观看", "继续看视频再领" + MyApp.user.adress, new HomeActivity.OnOKListener() {
            @Override
            public void onOK() {
                gotoVideo(true);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onResume() {
        Config.debug("WelfareFragment   onResume " + HomeActivity.instance.currIndex);
        super.onResume();
    }


    @Override
    public void onDestroy() {
        // Clearing the static reference keeps it from pointing at a destroyed fragment.
        instance = null;
        super.onDestroy();
    }
}
