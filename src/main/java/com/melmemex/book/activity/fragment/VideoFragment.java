/*
 * Hosts a vertical video feed that rewards watching: a background thread fills a progress ring
 * while a video plays, and a full ring triggers either a server-side task reward (when
 * HomeActivity.isLine is set) or a local reward box the user opens. Opening the box reports a
 * watch to the server, refreshes the stored user and restarts the countdown through initProgress.
 * The feed list is fetched page by page, and the last first-page result is cached in preferences
 * as a fallback for failed requests. A like toggle per video is kept in gCount and tCount and
 * synced with the server whenever the visible item changes.
 */
package com.melmemex.book.activity.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.melmemex.book.BaseFragment;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineBankActivity;
import com.melmemex.book.activity.ShareActivity;
import com.melmemex.book.activity.WithdrawActivity;
import com.melmemex.book.activity.video.AlivcVideoListView;
import com.melmemex.book.activity.video.AlivcVideoPlayView;
import com.melmemex.book.activity.video.ThreadUtils;
import com.melmemex.book.base.Config;
import com.melmemex.book.dialog.DialogCreator;
import com.melmemex.book.entity.BusVideo;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.view.HbProgressBar;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoFragment extends BaseFragment {

    private HbProgressBar prb;
    private LinearLayout llFb;
    private RelativeLayout rhb;
    public AlivcVideoPlayView videoPlayView;
    private boolean isPause = AlivcVideoListView.isPause;
    /**
     * Set in hbType to the moment the ring filled; openBox uses it to shift
     * AlivcVideoListView.beginTime by the time spent on the reward dialog.
     */
    public long HbTime = AlivcVideoListView.beginTime;
    private boolean isAdv = AlivcVideoListView.isAdv;

    /**
     * Produces the day key, e.g. "20240105", that is compared with MyApp.user.videodate to detect
     * a new day for the daily watch cap.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Static handle assigned in initVideo and cleared in onDestroy, so it is null before the view
     * exists and after destruction.
     */
    public static VideoFragment instance;
    private Thread mThread = null;
    /**
     * Last whole-seconds value shown in tvSecond; the progress thread posts a UI update only when
     * the newly computed value differs from it.
     */
    private int sec = 20;
    /**
     * Ticks counted by the progress thread; the ring is full once this reaches radius.
     */
    private int currentProgress = 0;
    private int radius;
    /**
     * One-shot guard so hbType is posted only once per filled ring; initProgress re-arms it.
     */
    private boolean isHb = true;
    private RelativeLayout rlDialog;
    private LinearLayout llDialog;
    private RelativeLayout rlScan;
    private TextView tvCount;
    private ImageView scanBox;
    private AnimationDrawable animationDrawable;
    private TextView tv_give;
    private ImageView iv_give;
    /**
     * gCount is 1 when the current user has liked the current video and 0 otherwise; tCount is the
     * displayed like total.
     */
    private int gCount = 0,tCount=0;
    private ImageView anim1;
    private ObjectAnimator animatorf1, animatorf2, animatorf3;
    private AnimatorSet animatorSetf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Config.debug("IndexFragment   onCreateView");
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        initView(view);
        mThread = new Thread(new ProgressRunable());

        mThread.start();
        return view;

    }

    /**
     * Records when the ring filled, then picks the reward path: online mode asks the server
     * directly, otherwise the local box dialog is offered.
     */
    private void hbType() {
        HbTime = System.currentTimeMillis();
        if (HomeActivity.isLine) {
            showVideoDialog();
        } else {
            scanHb();
        }
    }

    /**
     * Replaces the countdown text with a fixed label and makes the ring tappable, so the dialog
     * can be reopened after being dismissed; initProgress later removes this listener.
     */
    private void scanHb() {

        tvSecond.setText("领取");
        canShowHb();

        llFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canShowHb();
            }
        });

    }

    /**
     * A logged-out user gets the login dialog instead of the reward box.
     */
    private void canShowHb() {
        if (MyApp.user != null) {
            showHb();
        } else {
            HomeActivity.instance.showLoginDialog();
        }
    }

    private void showHb() {
        rlDialog.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_show_in);
        llDialog.startAnimation(anim);
    }

    private void initDialog(View view) {
        rlDialog = view.findViewById(R.id.rlDialog);
        llDialog = view.findViewById(R.id.llDialog);
        rlScan = view.findViewById(R.id.rlScan);
        tvCount = view.findViewById(R.id.tvCount);
        scanBox = view.findViewById(R.id.scanBox);
        // videoMoney is parsed as an integer string, so a non-numeric value throws
        // NumberFormatException. Example: "125" gives 12.5, rounded to 13, shown as 13/1000 =
        // "0.013".
        int money = Math.round(Integer.parseInt(MyApp.sysCfg.videoMoney)/10f);
        Config.debug("money=" + money);
        String str = getContext().getString(R.string.video_money_amt, "" + MyApp.sysCfg.videoMoney
                , new DecimalFormat("#0.000").format(money / 1000f));
        ((TextView) view.findViewById(R.id.videoAll)).setText(str);

        // The scan box image must be an AnimationDrawable, or this cast fails; openBox starts the
        // frame animation on it.
        animationDrawable = (AnimationDrawable) scanBox.getDrawable();
        // Tapping the dimmed background dismisses the dialog without claiming; the countdown stays
        // stopped because isHb is still false.
        rlDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlDialog.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.btOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBox();
            }
        });
        view.findViewById(R.id.ivOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBox();
            }
        });
        view.findViewById(R.id.tv_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApp.user == null) {
                    MyToast.makeText("请先登录");
                    return;
                }
                // A stored bank list shorter than 10 characters, such as the default "[]", counts
                // as no bound card, so the user is sent to bind one first.
                if (MyApp.mSettings.getString("account_banks", "[]").length() < 10) {
                    MyToast.makeText("请先绑定银行卡");
                    Intent i = new Intent(HomeActivity.instance, MineBankActivity.class);
                    getContext().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                    return;
                }
                Intent i = new Intent(HomeActivity.instance, WithdrawActivity.class);
                getContext().startActivity(i);
                getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                openBox();
            }
        });

    }

    /**
     * Shows the scan overlay, hides the dialog, corrects the watch clock, reports the watch to the
     * server, and after 1200 ms plays the score animation.
     */
    private void openBox() {
        scanBox.setVisibility(View.VISIBLE);
        rlScan.setVisibility(View.VISIBLE);
        rlDialog.setVisibility(View.GONE);

        // Shifts the watch start forward by the dialog time so the elapsed-time cap in
        // ProgressRunable ignores it. Example: beginTime 1000, HbTime 5000, now 8000 gives
        // beginTime 4000, keeping the 4 s elapsed the same as when the ring filled.
        if (HbTime < AlivcVideoListView.beginTime) {
            AlivcVideoListView.beginTime = System.currentTimeMillis();
        } else {
            AlivcVideoListView.beginTime = AlivcVideoListView.beginTime + System.currentTimeMillis() - HbTime;
        }
        String time = HttpClientManager.getTimeMd5(0, "");
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addVideoCount, time) {
            @Override
            public void onError(String msg) {
                MyToast.makeText(msg, 1);

            }

            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                // Only a zero status resets the countdown and replaces the stored user; otherwise
                // the ring stays full and isHb stays false.
                if (status != 0) return;
                initProgress();
                MyApp.user = JsonMananger.jsonToBean(jsonObject.getString("result"), UserBO.class);
                MyApp.mSetEdit.putString("account_user_inf", jsonObject.getString("result"));
                MyApp.mSetEdit.commit();
                HttpClientManager.initUserCount();

            }
        });


        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        animationDrawable.start();
        // The Handler is created on the calling UI thread, so showGave runs there after the scan
        // frames have had 1200 ms to play.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showGave();
            }
        }, 1200);
    }

    /**
     * Restarts the countdown from videoTime seconds and re-arms isHb. The reward ring is hidden
     * when the daily cap is reached outside online mode. It must run after tvSecond, llFb and rhb
     * are bound.
     */
    public void initProgress() {
        tvSecond.setText(MyApp.sysCfg.videoTime + "S");
        currentProgress = 0;
        sec = MyApp.sysCfg.videoTime;
        isHb = true;
        // Removes the claim listener set by scanHb, so tapping the ring during a countdown does
        // nothing.
        llFb.setOnClickListener(null);
        if (!HomeActivity.isLine&&MyApp.user != null && MyApp.user.videos >= MyApp.sysCfg.videoCount) {
            rhb.setVisibility(View.GONE);
        } else {
            rhb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Floats the score text and fades the scan box together, hiding each overlay when its own
     * animation ends.
     */
    private void showGave() {
        tvCount.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.add_score_anim);
        tvCount.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvCount.setVisibility(View.GONE);
                rlScan.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation animationScanBox = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim);
        scanBox.startAnimation(animationScanBox);
        animationScanBox.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                scanBox.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    private TextView tvSecond;

    private void initView(View view) {
        prb = view.findViewById(R.id.prb);
        // One progress tick per ~100 ms, so a videoTime of 20 seconds gives a ring of 200 ticks.
        radius = MyApp.sysCfg.videoTime * 10;

        prb.setRadius(radius);
        llFb = view.findViewById(R.id.llFb);
        tvSecond = view.findViewById(R.id.tvSecond);
        anim1 = view.findViewById(R.id.anim1);
        rhb = view.findViewById(R.id.rhb);
        tv_give = view.findViewById(R.id.tv_give);
        iv_give = view.findViewById(R.id.iv_give);
        view.findViewById(R.id.ll_give).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApp.user == null) {
                    HomeActivity.instance.showLoginDialog();
                    return;
                }
                // The UI flips immediately and the request result is only logged, so the shown
                // count can drift from the server until getVideoThumbs reloads it.
                if (gCount == 0) {
                    addThumbs();
                    showFavort();
                    iv_give.setImageResource(R.mipmap.show_icon_dz2);
                    tCount++;
                    gCount = 1;
                    tv_give.setText(tCount+"");
                } else {
                    deleteThumbs();
                    iv_give.setImageResource(R.mipmap.show_icon_dz1);
                    tCount--;
                    gCount = 0;
                    tv_give.setText(tCount+"");
                }
            }
        });
        // Runs after prb, llFb, tvSecond and rhb are bound, because initProgress writes to all
        // three views.
        initProgress();
        view.findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCreator.showShareDialog(getContext());
            }
        });
        // Fetches page curPage (1 at first); its callback writes into videoPlayView, which
        // initVideo assigns right after.
        loadPlayList();
        initVideo(view);
        initDialog(view);
    }

    private void initVideo(View view) {
        videoPlayView = view.findViewById(R.id.video_play);
        videoPlayView.setOnRefreshDataListener(new MyRefreshDataListener(this));
        videoPlayView.onResume();
        // Each time the visible video changes, the like state and total are reloaded for
        // AlivcVideoListView.video.
        videoPlayView.setOnItemChangerListener(new AlivcVideoListView.OnItemChangerListener() {
            @Override
            public void OnItemChanger() {
                getVideoThumbs();
            }
        });
        instance = this;
    }

    private void addThumbs() {
        // A logged-out user is sent as "-1"; the video id is taken from the shared current video
        // in AlivcVideoListView.
        String uid = MyApp.user != null ? MyApp.user.id : "-1";
        GetRequest<String> request = OkGo.<String>get(ReqUrl.addThumbs)
                .params("vidoId", AlivcVideoListView.video.id)
                .params("userId", uid)
        ;
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("getHomeMenu=" + response.body());

            }

        });
    }

    private void getVideoThumbs() {
        String uid = MyApp.user != null ? MyApp.user.id : "-1";
        GetRequest<String> request = OkGo.<String>get(ReqUrl.getVideoThumbs)
                .params("vidoId", AlivcVideoListView.video.id)
                .params("userId", uid)
        ;
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("getHomeMenu=" + response.body());
                JSONObject jsonObject = JSON.parseObject(response.body());
                int status = jsonObject.getInteger("status");
                if (status != 0) {
                } else {
                    // The server reports the like total in "total" and the user's own like state
                    // in "result", replacing the optimistic local values.
                    tCount = jsonObject.getInteger("total");
                    tv_give.setText(tCount + "");
                    gCount = jsonObject.getInteger("result");
                    if (gCount == 0) {
                        iv_give.setImageResource(R.mipmap.show_icon_dz1);
                    } else {

                        iv_give.setImageResource(R.mipmap.show_icon_dz2);
                    }
                }

            }

        });
    }

    private void deleteThumbs() {
        String uid = MyApp.user != null ? MyApp.user.id : "-1";
        GetRequest<String> request = OkGo.<String>get(ReqUrl.deleteThumbs)
                .params("vidoId", AlivcVideoListView.video.id)
                .params("userId", uid)
        ;
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("deleteThumbs=" + response.body());


            }

        });
    }

    @Override
    public void onDestroy() {
        // Interrupting the worker makes its sleep throw, which ends the loop; the interrupt flag
        // also catches a thread that is between sleeps.
        mThread.interrupt();
        mThread = null;
        instance = null;
        Config.debug("IndexFragment   onDestroy");
        super.onDestroy();
    }

    /**
     * Static and weakly referencing the fragment, so the video view's listener does not keep a
     * destroyed fragment reachable; a collected fragment turns callbacks into no-ops.
     */
    private static class MyRefreshDataListener implements AlivcVideoListView.OnRefreshDataListener {
        WeakReference<VideoFragment> weakReference;

        MyRefreshDataListener(VideoFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onRefresh() {
            VideoFragment fragment = weakReference.get();
            if (fragment != null) {
                // Pull-to-refresh restarts at page 1 and replaces the list; load-more below
                // increments the page and appends.
                fragment.isLoadMoreData = false;
                fragment.curPage = 1;
                fragment.loadPlayList();
            }
        }

        @Override
        public void onLoadMore() {
            VideoFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.isLoadMoreData = true;
                fragment.curPage++;
                fragment.loadPlayList();
            }
        }
    }

    // Advances the reward progress bar every ~100 ms while a video plays
    private class ProgressRunable implements Runnable {

        @Override
        public void run() {
            while (true) {
                // Below radius the ring advances only while playback is not paused; at radius the
                // reward is triggered once.
                if (currentProgress < radius) {
                    if (!AlivcVideoListView.isPause) {
                        // Outside online mode, a logged-in user at or above the daily video count
                        // stops the ring. A new day resets the count and the countdown; the same
                        // day just hides the ring.
                        if (!HomeActivity.isLine&&MyApp.user != null && MyApp.user.videos >= MyApp.sysCfg.videoCount) {
                            if (!dateFormat.format(new Date()).equals(MyApp.user.videodate)) {

                                MyApp.user.videos = 0;
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initProgress();
                                    }
                                });
                            } else {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rhb.getVisibility() == View.VISIBLE) {
                                            rhb.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Whole seconds since the current watch started. Progress stops after
                            // 15 s, or 20 s for an ad, even if the ring is not full.
                            int tme = (int) (System.currentTimeMillis() - AlivcVideoListView.beginTime) / 1000;
                            int maxSeconds = 15;
                            if (AlivcVideoListView.isAdv) {
                                maxSeconds = 20;
                            }
                            if (tme < maxSeconds) {
                                currentProgress++;
                                prb.setProgress(currentProgress);


                                // Example with videoTime 20: progress 55 gives 20 - 5 = 15 seconds
                                // left, so the label changes only every 10 ticks.
                                int secondsLeft = MyApp.sysCfg.videoTime - currentProgress / 10;
                                if (secondsLeft != sec) {
                                    sec = secondsLeft;
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvSecond.setText(sec + "S");
                                        }
                                    });

                                }
                            }

                        }
                    }

                } else {
                    // isHb is cleared on this thread before posting, so later loop passes at full
                    // progress do not post hbType again.
                    if (isHb) {
                        isHb = false;
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hbType();
                            }
                        });

                    }

                }
                try {
                    // About 99 ms per pass makes one tick roughly a tenth of a second; an
                    // interrupt exits the thread.
                    Thread.sleep(99);
                } catch (Exception e) {
                    Config.debug("ProgressRunable2 Exception");
                    return;
                }
            }

        }

    }

    /**
     * isLoadMoreData tells loadPlayList's callback whether to replace or append; curPage is the
     * page sent with the request.
     */
    private boolean isLoadMoreData = false;
    private int curPage = 1;

    public List<String> ids = new ArrayList<>();
    public int maxLen = 0;
    public int vidId = 0;
    public int newId = 0;
    public int total = 0;

    private void loadPlayList() {
        // The visit id is read from preferences only on the first load (default 1) and is sent on
        // every request.
        if (vidId == 0)
            vidId = MyApp.mSettings.getInt("video_vistlastid", 1);

        // Joins the ids with "a" as separator and delimiter, e.g. ["5","9"] gives "a5a9a"; an
        // empty list sends "a".
        String tids = "a";
        for (int i = 0; i < ids.size(); i++)
            tids += ids.get(i) + "a";

        GetRequest<String> request = OkGo.<String>get(ReqUrl.getVideos)
                .params("page", curPage)
                .params("ids", tids)
                .params("vistId", vidId)
        ;
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("ReqUrl.getVideos = " + response.body());
                JSONObject jsonObject = JSON.parseObject(response.body());
                int status = jsonObject.getInteger("status");
                // On a non-zero status the cached list is shown instead; a cache of 3 characters
                // or fewer, such as "[]", is skipped.
                if (status != 0) {
                    String cachedList = MyApp.mSettings.getString("video_list", "[]");
                    if (cachedList.length() > 3) {
                        videoList = JsonMananger.jsonToList(cachedList, BusVideo.class);
                        if (!isLoadMoreData)
                            videoPlayView.refreshVideoList(videoList);
                        else
                            videoPlayView.addMoreData(videoList);
                    }
                    return;
                }

                // Example: total 250 gives maxLen 150, and total 400 gives 300, capped at 200. A
                // total of 100 or less leaves the previous value.
                total = jsonObject.getIntValue("total");
                if (total > 100)
                    maxLen = total - 100;
                if (maxLen > 200)
                    maxLen = 200;
                videoList = JsonMananger.jsonToList(jsonObject.getString("result"), BusVideo.class);
                // Only a first-page load updates the stored visit id and caches this page as the
                // fallback list.
                if (!isLoadMoreData) {
                    newId = jsonObject.getIntValue("total");
                    if (vidId != newId)
                        MyApp.mSetEdit.putInt("video_vistlastid", newId);
                    MyApp.mSetEdit.putString("video_list", JSON.toJSON(videoList).toString());
                    MyApp.mSetEdit.commit();

                    videoPlayView.refreshVideoList(videoList);
                } else
                    videoPlayView.addMoreData(videoList);

            }

            @Override
            public void onError(Response<String> response) {
                // Network or parse failures fall back to the cached list in the same
                // replace-or-append way as a bad status.
                super.onError(response);
                String cachedList = MyApp.mSettings.getString("video_list", "[]");
                if (cachedList.length() > 3) {
                    videoList = JsonMananger.jsonToList(cachedList, BusVideo.class);
                    if (!isLoadMoreData)
                        videoPlayView.refreshVideoList(videoList);
                    else
                        videoPlayView.addMoreData(videoList);
                }
            }
        });
    }

    public List<BusVideo> videoList = new ArrayList<>();
    /**
     * Plays the like burst: over 1200 ms the icon fades in and out while moving up and to the
     * left, then it is hidden.
     */
    public void showFavort(){
        anim1.setVisibility(View.VISIBLE);
        animatorf1 = ObjectAnimator.ofFloat(anim1, "alpha", 0, 1f, 1f, 0);

        animatorf2 = ObjectAnimator.ofFloat(anim1, "translationX",
                0, -100, -200, -600); // 移动

        animatorf3 = ObjectAnimator.ofFloat(anim1, "translationY",
                0 , -200, -300, -500);
        animatorSetf = new AnimatorSet();
        animatorSetf.setDuration(1200);
        animatorSetf.playTogether(animatorf1, animatorf2, animatorf3);
        animatorSetf.start();
        animatorSetf.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                anim1.setVisibility(View.GONE);
                animatorf1.cancel();
                animatorf2.cancel();
                animatorf3.cancel();
                animatorSetf.cancel();
                animatorf1 = null;
                animatorf2 = null;
                animatorf3 = null;
                animatorSetf = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                anim1.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
    /**
     * Online-mode reward: reports the task to the server, stores the returned user, and shows a
     * reward dialog built from the refreshed user's comefrom and adress fields.
     */
    public void showVideoDialog(){
        String msg=HttpClientManager.getTimeMd5(0, "小视频任务");
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addTaskCount, msg) {
            @Override
            public void onError(String msg) {
                MyToast.makeText(msg, 1);

            }

            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                // On a non-zero status no dialog appears, so the countdown is not restarted and
                // isHb stays false.
                if (status != 0) return;
                MyApp.user = JsonMananger.jsonToBean(jsonObject.getString("result"), UserBO.class);
                MyApp.mSetEdit.putString("account_user_inf", jsonObject.getString("result"));
                MyApp.mSetEdit.commit();
                HomeActivity.instance.showMoneyDialog(getContext(), "恭喜获得", MyApp.user.comefrom, "立即分享", "微信邀请再领" + MyApp.user.adress, new HomeActivity.OnOKListener() {
                    @Override
                    public void onOK() {
                        // Both buttons restart the watch clock and the countdown; OK also selects
                        // a home tab and opens ShareActivity.
                        AlivcVideoListView.beginTime=System.currentTimeMillis();
                        initProgress();
                        HomeActivity.instance.setSelect3();
                        Intent i = new Intent(getContext(), ShareActivity.class);
                        getContext().startActivity(i);
                        getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                    }

                    @Override
                    public void onCancel() {
                        AlivcVideoListView.beginTime=System.currentTimeMillis();
                        initProgress();
                    }
                });
                HttpClientManager.initUserCount();

            }
        });
    }
}
