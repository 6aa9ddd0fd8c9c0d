/*
 * Robolectric tests of the video feed tab and the advert-video reward flow, run against the server
 * that TestServer starts. reset() clears the static state the app keeps between tests, home(tab)
 * builds HomeActivity and selects a tab, and the tests then drive it with clicks, synthetic drags
 * and looper frames, checking UI text, toasts, started intents and the coin total in MyApp.user.
 * Results that come back from the server on background threads are polled with TestServer.waitFor.
 * The download tests run a local HttpServer that holds back half of a file until the rest latch is
 * released; close() releases it and shuts down Home and that server, so no thread or half-finished
 * download outlives its test.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineBankActivity;
import com.melmemex.book.activity.MineSuggestActivity;
import com.melmemex.book.activity.MyWebActivity;
import com.melmemex.book.activity.VideoActivity;
import com.melmemex.book.activity.WithdrawActivity;
import com.melmemex.book.activity.fragment.VideoFragment;
import com.melmemex.book.activity.video.AlivcVideoListView;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.SystemCfg;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.utils.PackUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * Kept so close() can take Home through pause, stop and destroy; null in tests that never call
     * home().
     */
    private ActivityController<HomeActivity> home;
    /**
     * Set only by download(); close() stops it and removes the file it produced.
     */
    private HttpServer files;
    /** Lets the file server of download() send the rest of the file. */
    private final CountDownLatch rest = new CountDownLatch(1);

    /**
     * Static fields outlive a test within the sandbox, so everything a test may have changed is
     * reset before the next one.
     */
    @Before
    public void reset() {
        TestServer.start();
        // A fresh config drops the videoTime and videoCount values that some tests lower.
        MyApp.sysCfg = new SystemCfg();
        HomeActivity.isLine = false;
        // Left over, the previous video would make home(2)'s wait for a playing video pass at
        // once.
        AlivcVideoListView.video = null;
        VideoFragment.instance = null;
        // Granted up front so no permission request interrupts the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Closes Home, which stops its and the feed's background threads. */
    @After
    public void close() {
        if (home != null) home.pause().stop().destroy();
        // Lets a file-server handler still blocked in await() finish, so stop() below does not
        // hang on it; counting down an already open latch does nothing.
        rest.countDown();
        if (files != null) {
            files.stop(0);
            // Tests expect no APK to be there when they start a download.
            new File(PackUtil.DOWNLOAD_PATH, "app.apk").delete();
        }
        // One frame so work posted during destroy runs inside this test.
        idle(1);
        // Undoes the feed test's switch to real animations, which would otherwise slow later
        // tests.
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * Tab 2 is the video feed and tab 3 holds the advert-video button; for the feed it waits until
     * a first video is playing.
     */
    private HomeActivity home(int tab) {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        tab(tab);
        if (tab == 2) TestServer.waitFor(() -> AlivcVideoListView.video != null);
        return home.get();
    }

    private static void tab(int i) {
        TabLayout tabs = HomeActivity.instance.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        idle(50);
    }

    private static void idle(int frames) {
        // Each frame advances the paused main looper by 20 ms and runs what falls due, e.g.
        // idle(50) covers one second.
        for (int i = 0; i < frames; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static View feed(int id) {
        // VideoFragment.instance is null until the feed tab is shown, so these helpers need
        // home(2) first.
        return VideoFragment.instance.getView().findViewById(id);
    }

    private static String feedText(int id) {
        return text(VideoFragment.instance.getView(), id);
    }

    private static RecyclerView list() {
        // The first child of the play area is the SwipeRefreshLayout; the list is its last child,
        // after the spinner.
        ViewGroup pull = (ViewGroup) ((ViewGroup) feed(R.id.video_play)).getChildAt(0);
        return (RecyclerView) pull.getChildAt(pull.getChildCount() - 1);
    }

    /** A finger drag on the view from one height to another, then the settling frames. */
    private static void drag(View v, float fromY, float toY) {
        // Events use the uptime clock, the same clock the views use for gesture velocity.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, toY, 0));
        // 60 frames, 1.2 s, for snapping and any posted loading to finish.
        idle(60);
    }

    private static void swipe(boolean up) {
        RecyclerView rv = list();
        // Going up drags from 80% to 10% of the height, e.g. 800 to 100 on a 1000 px list, and
        // shows the next page; going down reverses it.
        drag(rv, rv.getHeight() * (up ? 0.8f : 0.1f), rv.getHeight() * (up ? 0.1f : 0.8f));
    }

    /** Signs in while Home is open (the harness's login starts afresh, forgetting the open Home). */
    private static void login(String phone) {
        HomeActivity open = HomeActivity.instance;
        TestServer.login(phone);
        // TestServer.start() inside login cleared it; the test still uses the same Home.
        HomeActivity.instance = open;
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text view inside the app's custom toast layout; null before any toast was
        // shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv)).getText().toString();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int progress() {
        // The reward ring's fill, read from a private field of the fragment.
        return ReflectionHelpers.getField(VideoFragment.instance, "currentProgress");
    }

    private static Intent next() {
        // Removes the intent from the queue, so each started screen is seen once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int likes() {
        // Asks the server directly for the like total of video "1", independent of what the app
        // shows.
        return TestServer.call("bookApi/message/getVideoThumbs?vidoId=1&userId=-1", null, null).getIntValue("total");
    }

    @Test
    public void feedPlaysEachPageLoadsMoreAtTheEndAndRefreshesAtTheTop() {
        home(2);
        // The first page plays video "1", neither paused nor an advert.
        assertEquals("1", AlivcVideoListView.video.id);
        assertFalse(AlivcVideoListView.isPause || AlivcVideoListView.isAdv);
        RecyclerView rv = list();
        // The first page of the feed holds ten videos.
        assertEquals(10, rv.getAdapter().getItemCount());
        swipe(true);
        assertEquals("2", AlivcVideoListView.video.id);
        // beginTime restarts on each page change, so the new video's counting starts now.
        assertTrue(System.currentTimeMillis() - AlivcVideoListView.beginTime < 5000);

        rv.smoothScrollToPosition(9);
        idle(100);
        // Reaching the last item loads more; the list grows from 10 to 12.
        assertEquals("10", AlivcVideoListView.video.id);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 12);
        tab(3);
        // Leaving the feed tab pauses playback and coming back resumes it.
        assertTrue(AlivcVideoListView.isPause);
        tab(2);
        assertFalse(AlivcVideoListView.isPause);

        rv.scrollToPosition(0);
        idle(10);
        View pull = (View) rv.getParent();
        // The spinner asks for the refresh when its settle animation ends on a drawn frame.
        ShadowView.setUseRealViewAnimations(true);
        // From y 20 to 600 pulls the spinner far enough to start a refresh.
        drag(pull, 20, 600);
        assertTrue(((SwipeRefreshLayout) pull).isRefreshing());
        Canvas screen = new Canvas(Bitmap.createBitmap(pull.getWidth(), pull.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++, idle(15)) {
            // Each draw uses the attach info's drawing time, which is set by hand here so the
            // settle animation advances; three draws 300 ms apart let it end.
            ReflectionHelpers.setField(ReflectionHelpers.getField(pull, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            pull.draw(screen);
        }
        // A refresh replaces the list with the first page of ten again.
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertEquals("1", AlivcVideoListView.video.id);
    }

    @Test
    public void likesNeedLoginAndAreReadBackOnEachPage() {
        home(2);
        // A guest's like opens the login dialog instead.
        feed(R.id.ll_give).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tvLogin).isShown());

        login("13800000701");
        int before = likes();
        feed(R.id.ll_give).performClick();
        // The count shows the new like at once, before the server confirms it.
        assertEquals(String.valueOf(before + 1), feedText(R.id.tv_give));
        TestServer.waitFor(() -> likes() == before + 1);
        swipe(true);
        // Each page reads its own count from the server: the next video shows 0 and going back
        // shows the raised count.
        TestServer.waitFor(() -> feedText(R.id.tv_give).equals("0"));
        swipe(false);
        TestServer.waitFor(() -> feedText(R.id.tv_give).equals(String.valueOf(before + 1)));
        feed(R.id.ll_give).performClick();
        // A second tap takes the like back, on screen and on the server.
        assertEquals(String.valueOf(before), feedText(R.id.tv_give));
        TestServer.waitFor(() -> likes() == before);
    }

    @Test
    public void shareSendsTheWeChatImageAndFeedbackNeedsLogin() {
        // Cleared so only log lines from this test are matched below.
        ShadowLog.clear();
        home(2);
        feed(R.id.tv_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        // The first share option sends the request and closes the dialog.
        share.findViewById(R.id.ll1).performClick();
        assertFalse(share.isShowing());
        // The request reaches the WeChat SDK, which refuses it here: no WeChat app is installed.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("MicroMsg") && l.msg.startsWith("sendReq")));

        feed(R.id.tv_share).performClick();
        share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.ll3).performClick();
        // The feedback option refuses a guest with a toast.
        assertEquals("为了更于联系，需登录后才能反馈", toast());
        login("13800000702");
        // The same dialog, now tapped after login, opens the feedback screen.
        share.findViewById(R.id.ll3).performClick();
        assertEquals(MineSuggestActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void fullRingOpensTheRedBoxAndVideoCoinsResetIt() {
        // videoTime set to 1 so the ring fills within this test.
        MyApp.sysCfg.videoTime = 1;
        home(2);
        TestServer.waitFor(() -> feedText(R.id.tvSecond).equals("领取"));
        // A guest with a full ring gets the login dialog, not the red box.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tvLogin).isShown());
        assertFalse(feed(R.id.rlDialog).isShown());

        login("13800000703");
        feed(R.id.llFb).performClick();
        assertTrue(feed(R.id.rlDialog).isShown());
        int before = MyApp.user.totcount;
        feed(R.id.btOpen).performClick();
        // Opening the box pays 1200 coins, counts one video and resets the ring.
        TestServer.waitFor(() -> MyApp.user.totcount == before + 1200);
        assertEquals(1, MyApp.user.videos);
        assertEquals("1S", feedText(R.id.tvSecond));
        assertFalse(feed(R.id.rlDialog).isShown());
    }

    @Test
    public void ringFillsOnlyWhileAVideoPlaysInItsFirstSeconds() {
        home(2);
        TestServer.waitFor(() -> progress() > 0);
        tab(3);
        // While another tab is shown the value stays the same.
        int paused = progress();
        TestServer.settle(500);
        assertEquals(paused, progress());

        tab(2);
        // Back-dated 16 s, an ordinary video is past the window in which the ring fills.
        AlivcVideoListView.beginTime = System.currentTimeMillis() - 16000;
        TestServer.settle(300);
        int late = progress();
        TestServer.settle(500);
        assertEquals(late, progress());
        // An advert in the feed counts for 20 seconds.
        AlivcVideoListView.isAdv = true;
        AlivcVideoListView.beginTime = System.currentTimeMillis() - 16000;
        TestServer.waitFor(() -> progress() > late);
        // 21 s is past an advert's 20-second window too.
        AlivcVideoListView.beginTime = System.currentTimeMillis() - 21000;
        TestServer.settle(300);
        int advertLate = progress();
        TestServer.settle(500);
        assertEquals(advertLate, progress());
    }

    @Test
    public void theDailyCapHidesTheReward() {
        TestServer.login("13800000704");
        MyApp.sysCfg.videoTime = 1;
        // A cap of one, so the first reward reaches the daily limit.
        MyApp.sysCfg.videoCount = 1;
        home(2);
        TestServer.waitFor(() -> feed(R.id.rlDialog).isShown());
        feed(R.id.btOpen).performClick();
        // Once capped, the reward view is hidden and the ring no longer fills.
        TestServer.waitFor(() -> !feed(R.id.rhb).isShown());
        assertEquals(1, MyApp.user.videos);
        TestServer.settle(500);
        assertEquals(0, progress());
    }

    @Test
    public void withdrawAsksForLoginAndABankCard() {
        TestServer.login("13800000705");
        MyApp.sysCfg.videoTime = 1;
        home(2);
        TestServer.waitFor(() -> feed(R.id.rlDialog).isShown());
        // An empty stored user, once reloaded, counts as signed out.
        MyApp.mSetEdit.putString("account_user_inf", "{}").commit();
        MyApp.instance.getAccount();
        feed(R.id.tv_bottom).performClick();
        assertEquals("请先登录", toast());
        login("13800000705");
        // Discards any screen start still queued, so the check below sees the one from this tap.
        next();
        feed(R.id.tv_bottom).performClick();
        assertEquals("请先绑定银行卡", toast());
        assertEquals(MineBankActivity.class.getName(), next().getComponent().getClassName());

        // A stored bank card lets the next tap open the withdraw screen.
        MyApp.mSetEdit.putString("account_banks", "[{\"id\":\"9\",\"bankName\":\"中国银行\"}]").commit();
        int before = MyApp.user.totcount;
        feed(R.id.tv_bottom).performClick();
        assertEquals(WithdrawActivity.class.getName(), next().getComponent().getClassName());
        // The same tap also adds 1200 coins.
        TestServer.waitFor(() -> MyApp.user.totcount == before + 1200);
    }

    /** From 福利, once any wait is over, taps 看视频 and opens the advert video that the app starts. */
    private VideoActivity advert(int index) {
        // advert_count picks which of the two adverts plays (0 or 1), and a video_time of 0
        // removes the wait between adverts.
        MyApp.mSetEdit.putInt("advert_count", index).putInt("video_time", 0).commit();
        // Reuses an open Home so a test can call this more than once.
        HomeActivity open = HomeActivity.instance != null ? HomeActivity.instance : home(3);
        // The button needs both adverts loaded from the server.
        TestServer.waitFor(() -> open.advs.size() == 2);
        open.findViewById(R.id.tv_video).performClick();
        return TestServer.follow();
    }

    /** Lets the advert's countdown run out (its thread counts real tenths of a second up to 300). */
    private static void watchToTheEnd(VideoActivity video) {
        // With the count at 299 the next tick ends it, instead of waiting 30 s.
        ReflectionHelpers.setField(video, "currentProgress", 299);
        TestServer.waitFor(() -> video.findViewById(R.id.ll_sig).isShown());
    }

    @Test
    public void advertVideoPaysTwoThousandCoins() {
        TestServer.login("13800000706");
        VideoActivity video = advert(0);
        View bar = video.findViewById(R.id.ll_down);
        // The first advert shows an app bar with a download button.
        assertEquals("极速阅读", text(bar, R.id.appname));
        TestServer.waitFor(bar::isShown);
        assertEquals("立即下载", text(bar, R.id.tv_down));
        watchToTheEnd(video);
        // At the end the reward label reads as ready to claim.
        assertEquals("领取", text(video.findViewById(R.id.llFb), R.id.tvSecond));

        int before = MyApp.user.totcount;
        video.findViewById(R.id.tv_open).performClick();
        TestServer.waitFor(() -> "恭喜获得2000金币".equals(toast()));
        // The claim pays 2000 coins and then closes the advert screen.
        assertEquals(before + 2000, MyApp.user.totcount);
        idle(100);
        assertTrue(video.isFinishing());
    }

    @Test
    public void advertButtonDownloadsAndInstallsOpensTheInstalledAppOrTheWebPage() {
        // Starts from no APK, so the tap downloads rather than installs.
        new File(PackUtil.DOWNLOAD_PATH, "app.apk").delete();
        new File(PackUtil.DOWNLOAD_PATH).mkdirs();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Reports the install permission as granted, so the app goes straight to the install
        // screen.
        pm.setCanRequestPackageInstalls(true);
        TestServer.login("13800000707");
        VideoActivity video = advert(0);
        video.findViewById(R.id.tv_down).performClick();
        idle(1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Downloading asks for confirmation first.
        assertEquals("确认要下载app吗?", text(confirm.getWindow().getDecorView(), R.id.msgTextView));
        confirm.findViewById(R.id.okButton).performClick();
        TestServer.waitFor(() -> "下载成功".equals(text(video.findViewById(R.id.ll_down), R.id.tv_down)));
        // The bar reaches 100 when the download ends.
        assertEquals(100, ((ProgressBar) video.findViewById(R.id.prd)).getProgress());
        idle(5);
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent offers the file through the app's FileProvider.
        assertTrue(install.getData().toString().startsWith("content://com.melmemex.book.provider/external_files/app/"));
        // Once downloaded, the button installs it again.
        video.findViewById(R.id.tv_down).performClick();
        idle(5);
        assertEquals(install.getData(), next().getData());
        watchToTheEnd(video);

        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.reader";
        app.applicationInfo = new ApplicationInfo();
        // With a package installed that has a launcher activity, the same button opens that app
        // instead of downloading.
        pm.installPackage(app);
        ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
        VideoActivity open = advert(0);
        open.findViewById(R.id.tv_down).performClick();
        assertEquals(main, next().getComponent());
        watchToTheEnd(open);

        VideoActivity page = advert(1);
        // The second advert is a web page: its button opens MyWebActivity on the h5 page.
        assertEquals("查看详情", text(page.findViewById(R.id.ll_down), R.id.tv_down));
        page.findViewById(R.id.tv_down).performClick();
        Intent web = next();
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("h5/xy.html"));
        watchToTheEnd(page);
    }

    @Test
    public void aSecondTapOnTheRedEnvelopePaysOnce() {
        TestServer.login("13800000711");
        VideoActivity video = advert(0);
        watchToTheEnd(video);
        int before = MyApp.user.totcount;
        video.findViewById(R.id.tv_open).performClick();
        // Two quick taps on the red envelope.
        video.findViewById(R.id.tv_open).performClick();
        TestServer.waitFor(() -> "恭喜获得2000金币".equals(toast()));
        idle(100);
        // Time for any second answer to arrive before the total is checked.
        TestServer.settle(300);
        assertTrue(video.isFinishing());
        // Paid once only.
        assertEquals(before + 2000, MyApp.user.totcount);
    }

    @Test
    public void leavingTheAdvertEarlyOpensNoRedBox() {
        MyApp.mSetEdit.putInt("advert_count", 0).putInt("video_time", 0).commit();
        HomeActivity open = home(3);
        TestServer.waitFor(() -> open.advs.size() == 2);
        open.findViewById(R.id.tv_video).performClick();
        // Built by hand, not with follow(), to keep the controller and end the screen's life.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, next()).setup();
        video.get().onBackPressed();
        video.pause().stop().destroy();
        // After leaving, even a finished count must not show the red box.
        ReflectionHelpers.setField(video.get(), "currentProgress", 299);
        TestServer.settle(500);
        assertEquals(View.GONE, video.get().findViewById(R.id.ll_sig).getVisibility());
    }

    /** Downloads the first advert's APK from a server here that sends it in chunks with no length: 4 KB, then 4 KB more once let go. */
    private ActivityController<VideoActivity> download() throws Exception {
        // Loopback only, on a free port.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", ex -> {
            // A length of 0 makes the server send the body in chunks with no Content-Length, so
            // the app cannot know the total.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[4096]);
            // Flushed so the first 4 KB reaches the app while the rest is held back.
            ex.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException e) {
                // Returns without sending the rest when interrupted.
                return;
            }
            ex.getResponseBody().write(new byte[4096]);
            // Closing ends the body: 8192 bytes in all.
            ex.close();
        });
        files.start();
        new File(PackUtil.DOWNLOAD_PATH, "app.apk").delete();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject adv = TestServer.server.store().getJSONArray("advs").getJSONObject(0);
        // The first advert in the server's store now points at the local file server.
        adv.put("gourl", "http://127.0.0.1:" + files.getAddress().getPort() + "/app.apk");
        try {
            MyApp.mSetEdit.putInt("advert_count", 0).putInt("video_time", 0).commit();
            HomeActivity open = home(3);
            TestServer.waitFor(() -> open.advs.size() == 2);
            open.findViewById(R.id.tv_video).performClick();
        } finally {
            // Put back right after the tap, so later tests in this sandbox get the usual link.
            adv.put("gourl", "static/app.apk");
        }
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, next()).setup();
        video.get().findViewById(R.id.tv_down).performClick();
        idle(1);
        // Confirms the download dialog; the 500 ms below lets the first chunk arrive.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        TestServer.settle(500);
        return video;
    }

    @Test
    public void aDownloadOfUnknownLengthShowsNoNegativeProgressAndSucceeds() throws Exception {
        ActivityController<VideoActivity> video = download();
        View bar = video.get().findViewById(R.id.ll_down);
        // With no known length the bar shows 0% rather than a negative number.
        assertEquals("下载中...0%", text(bar, R.id.tv_down));
        rest.countDown();
        TestServer.waitFor(() -> "下载成功".equals(text(bar, R.id.tv_down)));
        video.pause().stop().destroy(); // its countdown ends with it, not in a later test
    }

    @Test
    public void aDownloadClosedAndLeftGivesUp() throws Exception {
        ActivityController<VideoActivity> video = download();
        View bar = video.get().findViewById(R.id.ll_down);
        // Closes the bar, then leaves the screen, before the rest of the file is sent.
        video.get().findViewById(R.id.btClose).performClick();
        rest.countDown();
        video.get().onBackPressed();
        video.pause().stop().destroy();
        // it ends, letting its connection and file go
        TestServer.waitFor(() -> "下载失败".equals(text(bar, R.id.tv_down)));
    }

    @Test
    public void advertVideosWaitAMinuteMoreAfterEachOne() {
        TestServer.login("13800000709");
        HomeActivity open = home(3);
        TestServer.waitFor(() -> open.advs.size() == 2);
        View start = open.findViewById(R.id.tv_video);
        start.performClick();
        // The first tap starts an advert video.
        assertEquals(VideoActivity.class.getName(), next().getComponent().getClassName());
        // The wait is counted in whole seconds of the clock, so a second may tick over meanwhile.
        start.performClick();
        // A second tap at once is refused with a one-minute wait.
        assertTrue(toast().matches("休息一会,(1分|59秒)后再看视频领金币"));
        // video_time holds the time of the last watch; moving it back 30 s leaves about 30 s to
        // wait.
        int last = MyApp.mSettings.getInt("video_time", 0);
        MyApp.mSetEdit.putInt("video_time", last - 30).commit();
        start.performClick();
        assertTrue(toast().matches("休息一会,(30|29)秒后再看视频领金币"));
        MyApp.mSetEdit.putInt("video_time", last - 60).commit();
        // Back-dated a full minute, the button starts a video again.
        start.performClick();
        assertEquals(VideoActivity.class.getName(), next().getComponent().getClassName());
        start.performClick();
        // After a second watch the wait grows to two minutes.
        assertTrue(toast().matches("休息一会,(2分|1分59秒)后再看视频领金币"));
        // The refused tap started no screen.
        assertNull(next());
    }

    @Test
    public void advertRewardIsRefusedToGuestsAndCappedPerDay() {
        VideoActivity guest = advert(0);
        // A guest is told at the start that no reward will be paid.
        assertEquals("亲，您还未登录，无法获得奖励！", toast());
        watchToTheEnd(guest);
        guest.findViewById(R.id.tv_open).performClick();
        // For a guest the claim button only closes the screen.
        assertTrue(guest.isFinishing());

        login("13800000710");
        for (int i = 0; i < 10; i++)
            TestServer.call("userApi/money/addAdvCount", HttpClientManager.getTimeMd5(0, ""), MyApp.token);
        VideoActivity capped = advert(0);
        watchToTheEnd(capped);
        int before = MyApp.user.totcount;
        capped.findViewById(R.id.tv_open).performClick();
        TestServer.waitFor(() -> "今日看广告视频已得20000金币".equals(toast()));
        // Once capped, the claim shows the limit toast and pays nothing.
        assertEquals(before, MyApp.user.totcount);
    }
}
