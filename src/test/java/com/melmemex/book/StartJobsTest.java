/*
 * Robolectric tests of the app's start path and home screen. They cover BeginActivity and
 * StartActivity with its agreement dialog, the start advert, the home tabs, permissions, the
 * reward ticker and the update check. Started screens are read from the shadow application's queue
 * of intents, either by peeking (nextStarted) or by removing them (popped), and TestServer.follow
 * builds the started activity. Server data is edited in place through TestServer.server.store(),
 * and each test that edits it puts the old values back in a finally block. Every home opened
 * through home() is recorded and destroyed after the test.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.melmemex.book.activity.AboutActivity;
import com.melmemex.book.activity.AdvertActivity;
import com.melmemex.book.activity.BeginActivity;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MyWebActivity;
import com.melmemex.book.activity.StartActivity;
import com.melmemex.book.activity.fragment.IndexFragment;
import com.melmemex.book.activity.fragment.MineFragment;
import com.melmemex.book.activity.fragment.ShopFragment;
import com.melmemex.book.activity.fragment.VideoFragment;
import com.melmemex.book.activity.fragment.WelfareFragment;
import com.melmemex.book.base.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Granted up front in tests that should skip the permission request, and sent back as results
     * in the one that checks it.
     */
    static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE};

    /** Homes opened by a test: destroyed after it, which stops their ticker thread as leaving the app does. */
    final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    @After
    public void closeHomes() {
        // Pause, stop and destroy in the order Android uses.
        for (ActivityController<HomeActivity> c : homes) c.pause().stop().destroy();
    }

    HomeActivity home() {
        // setup runs create, start and resume.
        homes.add(Robolectric.buildActivity(HomeActivity.class).setup());
        return homes.get(homes.size() - 1).get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user taps the launcher icon: BeginActivity opens the splash. */
    static StartActivity launch() {
        // Clearing earlier started intents lets follow and nextStarted see only what this launch
        // starts.
        shadowOf(app()).clearNextStartedActivities();
        Robolectric.buildActivity(BeginActivity.class).setup();
        return TestServer.follow();
    }

    static Intent nextStarted() {
        // Waits for the app to start a screen, leaving the intent queued for a later peek or pop.
        TestServer.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).peekNextStartedActivity();
    }

    static String nextScreen() {
        return nextStarted().getComponent().getClassName();
    }

    static ComponentName popped() {
        // Removes the oldest started intent, so successive calls walk the screens in the order
        // they were started.
        return shadowOf(app()).getNextStartedActivity().getComponent();
    }

    /** The text of the app's own toast (a custom view). */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString();
    }

    /** A user who agreed on an earlier start (which also loads the HTTP client's classes: the splash waits 800 ms only). */
    static void agreed() {
        // The flag is written before launching, so no dialog appears and the splash moves on by
        // itself.
        MyApp.mSetEdit.putString("account_agree", "Y").commit();
        launch();
        nextStarted();
    }

    static JSONObject startAdvert() {
        // Finds the advert whose ctype marks it for the start. Tests edit this object in place to
        // change what the server returns.
        for (Object o : TestServer.server.store().getJSONArray("adverts"))
            if (((JSONObject) o).getString("ctype").equals("启动")) return (JSONObject) o;
        throw new AssertionError();
    }

    @Test
    public void firstRunRefreshesTokenLoadsConfigAndAgreeOpensHomeAndIsKept() {
        TestServer.login("13800000401");
        String oldToken = MyApp.token;
        StartActivity start = launch();
        // Waits until the token differs from the old one and the stored system config contains
        // vipLv.
        TestServer.waitFor(() -> !MyApp.token.equals(oldToken) && MyApp.mSettings.getString("system_cfg_inf", "").contains("vipLv"));
        assertEquals("A001,A003,A005", MyApp.sysCfg.rcode);
        assertEquals(MyApp.token, MyApp.mSettings.getString("account_user_token", ""));

        Dialog agree = ShadowDialog.getLatestDialog();
        // txVideo is the agree button. Agreeing finishes the splash and starts home.
        agree.findViewById(R.id.txVideo).performClick();
        assertTrue(start.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen());
        // Agreement was saved, so a second launch skips the dialog and goes to the start advert.
        launch();
        assertEquals(AdvertActivity.class.getName(), nextScreen());
    }

    @Test
    public void status77OnTokenRefreshLogsOut() {
        TestServer.start();
        MyApp.mSetEdit.putString("account_user_inf", "{\"id\":\"9077\",\"phone\":\"13800000477\",\"signeddate\":\"\"}")
                .putString("account_banks", "[{}]").commit();
        // getAccount loads the stored account into MyApp.user before launch, so the splash has a
        // token to refresh.
        MyApp.instance.getAccount();
        launch();
        TestServer.waitFor(() -> MyApp.user == null);
        // Logging out clears MyApp.user and resets the stored account to {} and the banks to [].
        assertEquals("{}", MyApp.mSettings.getString("account_user_inf", ""));
        assertEquals("[]", MyApp.mSettings.getString("account_banks", ""));
    }

    @Test
    public void declineClosesTheAppAndTheDialogComesBack() {
        TestServer.start();
        StartActivity start = launch();
        // txCancel declines: the splash finishes and no other screen is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.txCancel).performClick();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Declining is not saved, so the next launch shows the dialog again.
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void policyLinksOpenTheWebPageWithTitleBarAndBack() {
        TestServer.start();
        launch();
        Dialog agree = ShadowDialog.getLatestDialog();
        for (String page : new String[]{"xy", "ys"}) {
            // xy and ys each open MyWebActivity at book.server + h5/<name>.html.
            agree.findViewById(page.equals("xy") ? R.id.txXy : R.id.txYs).performClick();
            MyWebActivity web = TestServer.follow();
            WebView view = web.findViewById(R.id.webView);
            assertEquals(System.getProperty("book.server") + "h5/" + page + ".html", shadowOf(view).getLastLoadedUrl());
            // The chrome client's title callback is invoked by hand, and its title goes to the
            // title bar.
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, page);
            assertEquals(page, ((TextView) web.findViewById(R.id.top_title)).getText().toString());
            // back finishes the web screen before the second link is tried.
            web.findViewById(R.id.back).performClick();
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void startAdvertShowsImageAndCountsDownToHome() {
        TestServer.start();
        agreed();
        launch();
        assertEquals(AdvertActivity.class.getName(), nextScreen());
        AdvertActivity ad = TestServer.follow();
        // With no Wi-Fi set up, the video view stays hidden and the advert image is loaded.
        assertEquals(View.GONE, ad.findViewById(R.id.playview).getVisibility());
        ImageView image = ad.findViewById(R.id.iv);
        TestServer.waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        // The countdown is awaited until it shows 3. Home must then be the next screen, and the
        // advert must be finishing.
        TestServer.waitFor(() -> ((TextView) ad.findViewById(R.id.tvSecond)).getText().toString().equals("3"));
        assertEquals(HomeActivity.class.getName(), nextScreen());
        assertTrue(ad.isFinishing());
    }

    @Test
    public void startAdvertPlaysVideoOnWifiSkipsAndTapsByUrltype() {
        TestServer.start();
        agreed();
        // Connected Wi-Fi makes the advert play video instead of showing its image.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject adv = startAdvert();
        try {
            launch();
            nextStarted();
            AdvertActivity ad = TestServer.follow();
            assertEquals(View.VISIBLE, ad.findViewById(R.id.playview).getVisibility());
            assertEquals(View.GONE, ad.findViewById(R.id.iv).getVisibility());
            // llsearch skips the advert straight to home.
            ad.findViewById(R.id.llsearch).performClick();
            assertEquals(HomeActivity.class.getName(), popped().getClassName());

            // An appid that is a web address: tapping the video opens a screen with it as the url
            // extra, then home.
            adv.put("appid", System.getProperty("book.server") + "h5/zx.html");
            launch();
            nextStarted();
            ad = TestServer.follow();
            ad.findViewById(R.id.playview).performClick();
            assertEquals(adv.getString("appid"), shadowOf(app()).getNextStartedActivity().getStringExtra("url"));
            assertEquals(HomeActivity.class.getName(), popped().getClassName());

            // A launcher activity in another package is registered so that a launch intent for
            // that package resolves.
            ComponentName other = new ComponentName("com.example.reader", "com.example.reader.Main");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(other);
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(other, main);
            // With urltype 1, appid names a package; the tap starts that package's launcher
            // activity, then home.
            adv.put("urltype", "1");
            adv.put("appid", "com.example.reader");
            launch();
            nextStarted();
            ad = TestServer.follow();
            ad.findViewById(R.id.playview).performClick();
            assertEquals(other, popped());
            assertEquals(HomeActivity.class.getName(), popped().getClassName());
        } finally {
            // Restores the advert's defaults, urltype 0 and an empty appid.
            adv.put("urltype", "0");
            adv.put("appid", "");
        }
    }

    @Test
    public void noStartAdvertGoesStraightHome() {
        TestServer.start();
        agreed();
        JSONObject adv = startAdvert();
        // Any ctype other than the start one leaves no start advert.
        adv.put("ctype", "停用");
        try {
            launch();
            assertEquals(HomeActivity.class.getName(), nextScreen());
        } finally {
            adv.put("ctype", "启动");
        }
    }

    static void tap(HomeActivity home, int tab) {
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        ((View) tabs.getTabAt(tab).getCustomView().getParent()).performClick();
        TestServer.settle(100);
    }

    static Fragment shown(HomeActivity home) {
        // Returns the last non-hidden fragment in fl_container, or null if all are hidden.
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.fl_container && !f.isHidden()) shown = f;
        return shown;
    }

    @Test
    public void homeTabsSwitchFragmentsAndGuestIsAskedToLogIn() {
        TestServer.start();
        shadowOf(app()).grantPermissions(PERMS);
        HomeActivity home = home();
        // A guest is shown a login dialog on the first home.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        Class<?>[] frags = {IndexFragment.class, ShopFragment.class, VideoFragment.class, WelfareFragment.class, MineFragment.class};
        // Visits the tabs in the order 1, 2, 3, 4, 0. Each sets currIndex and shows the fragment
        // at that index.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            tap(home, i);
            assertEquals(i, home.currIndex);
            assertEquals(frags[i], shown(home).getClass());
        }
        // tvLogin closes the dialog and opens the mine tab, index 4.
        login.findViewById(R.id.tvLogin).performClick();
        TestServer.settle(100);
        assertFalse(login.isShowing());
        assertEquals(MineFragment.class, shown(home).getClass());
    }

    @Test
    public void firstResumeAsksForPermissionsThenOpensWelfareForUserNotSignedInToday() {
        // Logged in with no permissions granted, so home's first resume asks for them.
        TestServer.login("13800000403");
        HomeActivity home = home();
        Intent ask = nextStarted();
        // The request is an intent with the platform's action and names extra, and
        // READ_PHONE_STATE comes first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.READ_PHONE_STATE, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(app()).grantPermissions(PERMS);
        // Results go to each framework fragment with request code 1 and all five granted; 0 is
        // PERMISSION_GRANTED.
        for (android.app.Fragment f : home.getFragmentManager().getFragments())
            f.onRequestPermissionsResult(1, PERMS, new int[]{0, 0, 0, 0, 0});
        TestServer.settle(100);
        // Tab 3, welfare, is then shown for a user who has not signed in today.
        assertEquals(3, home.currIndex);
        assertEquals(WelfareFragment.class, shown(home).getClass());
    }

    @Test
    public void rewardTickerShowsGetAppMessageAndOpensWelfare() throws Exception {
        StubServer up = TestServer.start();
        up.stop(); // a new stand-in has no coins paid yet, so it answers with its stored messages
        // Same port, so the app's base address still points at it.
        TestServer.server = StubServer.start(up.port());
        // One message with no highlighted tail, which the ticker still shows.
        TestServer.server.store().getJSONArray("messages").getJSONObject(1).put("colors", 0);
        try {
            shadowOf(app()).grantPermissions(PERMS);
            HomeActivity home = home();
            ShadowDialog.getLatestDialog().dismiss();
            home.begTime = 0;
            TextView ticker = home.findViewById(R.id.tv1);
            TestServer.waitFor(() -> ticker.getText().toString().equals("  用户186****7731签到获得200金币"));
            // Tapping the message bar opens the welfare tab.
            home.findViewById(R.id.llMessage).performClick();
            TestServer.settle(100);
            assertEquals(WelfareFragment.class, shown(home).getClass());
        } finally {
            // colors goes back to 5.
            TestServer.server.store().getJSONArray("messages").getJSONObject(1).put("colors", 5);
        }
    }

    static JSONObject version() {
        return TestServer.server.store().getJSONObject("version");
    }

    @Test
    public void higherServerVersionOffersUpdateThatDownloadsAndInstalls() {
        TestServer.start();
        shadowOf(app()).grantPermissions(PERMS);
        // Lets the app request package installs.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // 70 is above the installed code, whose name shows as 1.6.9 on the about screen.
        version().put("VersionCode", 70);
        version().put("VersionName", "1.7.0");
        File apk = new File(Config.ROOT_PATH + "app", "app.apk");
        try {
            home();
            // The update dialog is recognised by its title, and its message must name the new
            // version.
            TestServer.waitFor(() -> "软件更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            android.app.AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(update).getMessage().toString().contains("1.7.0"));
            // Accepting starts the download, announced by a toast. It ends in an install intent
            // for the apk through the app's file provider.
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestServer.settle(50);
            assertEquals("正在下载，请耐心等待哦", toast());
            Intent install = nextStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().toString().startsWith("content://com.melmemex.book.provider/external_files/app/"));
            assertTrue(apk.length() > 0);

            // Pops the install intent before the about screen is opened.
            shadowOf(app()).getNextStartedActivity();
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            assertEquals("当前版本：1.6.9", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
            assertEquals("V：1.7.0", ((TextView) about.findViewById(R.id.tvVersionName)).getText().toString());
            // ll_about checks again: the about screen finishes, and a new update dialog shows
            // instead of the earlier one.
            about.findViewById(R.id.ll_about).performClick();
            assertTrue(about.isFinishing());
            assertNotSame(update, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // Deletes the apk and restores version 69 / 1.6.9.
            apk.delete();
            version().put("VersionCode", 69);
            version().put("VersionName", "1.6.9");
        }
    }

    @Test
    public void serverVersionNotHigherShowsNoDialog() {
        TestServer.start();
        shadowOf(app()).grantPermissions(PERMS);
        home();
        // The guest login dialog is dismissed first.
        ShadowDialog.getLatestDialog().dismiss();
        // Waits until the version answer is saved under version_bean, so the check has run and
        // shown no update dialog.
        TestServer.waitFor(() -> MyApp.mSettings.getString("version_bean", "").length() > 10);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With no newer version, the about check only shows a toast.
        about.findViewById(R.id.ll_about).performClick();
        assertEquals("已是最新版本，无需更新", toast());
    }
}
