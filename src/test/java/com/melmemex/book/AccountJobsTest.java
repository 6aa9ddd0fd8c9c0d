/*
 * Robolectric tests that drive the account screens through their views. Each test starts
 * TestServer, opens HomeActivity on its 我的 tab or a screen directly, moves to each next activity
 * with TestServer.follow, and waits with TestServer.waitFor for a toast or a state change.
 * Accounts start either as a guest, with an empty account stored in MyApp's settings, or from
 * TestServer.login, each test using its own phone number. The home activity lives in a static
 * controller that closeHome destroys after every test.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.activity.AboutActivity;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.LogoffActivity;
import com.melmemex.book.activity.MineActivity;
import com.melmemex.book.activity.MineSetActivity;
import com.melmemex.book.activity.MineSuggestActivity;
import com.melmemex.book.activity.ModifyPhoneActivity;
import com.melmemex.book.activity.MyWebActivity;
import com.melmemex.book.activity.RegisterActivity;
import com.melmemex.book.activity.fragment.MineFragment;
import com.melmemex.book.base.Config;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/**
 * The Robolectric runner runs activities in the JVM with shadow classes, so toasts, dialogs and
 * started intents can be read back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Text of the app's last toast (MyToast shows it in its own view). */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns an empty string when no toast has been shown since the last reset, so waitFor
        // conditions can compare text without a null check.
        return t == null ? "" : ((TextView) t.getView().findViewById(R.id.tv)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Static because the static mineTab stores it. closeHome destroys it.
     */
    private static ActivityController<HomeActivity> home;

    @After
    public void closeHome() {
        // Destroying the home activity after each test keeps it from running on into the next one.
        if (home != null) home.destroy();
        home = null;
    }

    /** Home opened on its 我的 tab; a guest when asked, else the user already stored. */
    private static View mineTab(boolean guest) {
        TestServer.start();
        if (guest) {
            // Storing "{}" as the account makes getAccount load no user, so the tab shows its
            // guest view.
            MyApp.mSetEdit.putString("account_user_inf", "{}").commit();
            MyApp.instance.getAccount();
        }
        // Granted up front so the home activity's permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE);
        home = Robolectric.buildActivity(HomeActivity.class);
        // The reward ticker waits 50 s from now, as on a device, not from a slow first start here.
        home.get().begTime = (int) (System.currentTimeMillis() / 1000);
        // setup takes the activity through create, start, resume and visible.
        home.setup();
        // Switches to the 我的 tab, whose fragment is read back below through MineFragment.instance.
        home.get().setSelect4();
        // Lets the tab's first requests finish before the caller inspects the view.
        TestServer.settle(100);
        return MineFragment.instance.getView();
    }

    /** Types a phone, asks for the SMS code and waits for the 60 s countdown to start. */
    private static void askCode(Activity a, String phone) {
        ((EditText) a.findViewById(R.id.et_mobile)).setText(phone);
        a.findViewById(R.id.bt_code).performClick();
        // The button shows 60 once the countdown starts. The toast and the button staying
        // unclickable are checked after that.
        TestServer.waitFor(() -> "60".equals(text(a, R.id.bt_code)));
        assertEquals("短信已发送，请查收", toast());
        assertFalse(a.findViewById(R.id.bt_code).isClickable());
    }

    private static void submit(Activity a, String code, String expectedToast) {
        ((EditText) a.findViewById(R.id.et_code)).setText(code);
        a.findViewById(R.id.btn_login).performClick();
        // The wait ends only when the toast text matches exactly.
        TestServer.waitFor(() -> expectedToast.equals(toast()));
    }

    @Test
    public void phoneLoginKeepsTheAccountFetchesCardsAndShowsTheRedEnvelope() {
        View mine = mineTab(true);
        // Emptied first, so the wait below sees the "[]" that the card fetch writes after login.
        MyApp.mSetEdit.putString("account_banks", "").commit();
        mine.findViewById(R.id.lldf).performClick();
        RegisterActivity reg = TestServer.follow();
        // lla is the agreement tick. Without it, submitting is refused, as
        // phoneLoginChecksRunInTheCodesOrder shows.
        reg.findViewById(R.id.lla).performClick();
        askCode(reg, "13800000001");
        ((EditText) reg.findViewById(R.id.et_code)).setText(TestServer.server.smsCode("13800000001"));
        reg.findViewById(R.id.btn_login).performClick();
        // Waits for both the logged-in user and the fetched, empty card list.
        TestServer.waitFor(() -> MyApp.user != null && "[]".equals(MyApp.mSettings.getString("account_banks", "")));

        assertTrue(reg.isFinishing());
        Dialog envelope = ShadowDialog.getLatestDialog();
        assertEquals("恭喜获得注册红包", text(envelope.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.lluser).getVisibility());
        // The next start reads the same token and user back.
        String token = MyApp.token;
        MyApp.user = null;
        MyApp.token = null;
        // getAccount rebuilds the user and token from the stored settings, which shows the login
        // was saved.
        MyApp.instance.getAccount();
        assertEquals("13800000001", MyApp.user.phone);
        assertEquals(token, MyApp.token);
    }

    @Test
    public void phoneLoginChecksRunInTheCodesOrder() {
        // Each submit fixes only the problem reported before it, so the toasts show the order of
        // the checks: agreement, phone length of 11, phone format, empty code, then the server's
        // verdict.
        TestServer.start();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The agreement is not ticked yet, so this check fires first even with no phone typed.
        submit(reg, "12", "必须同意《隐私政策》和《用户协议》");
        reg.findViewById(R.id.lla).performClick();
        ((EditText) reg.findViewById(R.id.et_mobile)).setText("2380000");
        submit(reg, "12", "手机号码必须11位");
        ((EditText) reg.findViewById(R.id.et_mobile)).setText("23800000000");
        submit(reg, "12", "手机号码不正确");
        ((EditText) reg.findViewById(R.id.et_mobile)).setText("13800000002");
        submit(reg, "12", "请输入验证码");
        // No code was sent to this phone, so the server refuses any.
        submit(reg, "1234", "登录失败，验证码错误");
        assertFalse(reg.isFinishing());
    }

    @Test
    public void weChatLoginTurnsTheCodeIntoAProfileAndLogsIn() {
        View mine = mineTab(true);
        // Must be set before WXEntryActivity is created, because its wxHttp field reads the
        // property when the instance is built.
        System.setProperty("book.wx.server", System.getProperty("book.server"));
        // Sends SendAuth.Req through the SDK; WeChat itself is not on this machine.
        mine.findViewById(R.id.llwx).performClick();
        // WeChat's answer, delivered to the app's wxapi.WXEntryActivity as WeChat does.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c9";
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addressed to this app's package, the message opens the app's wxapi.WXEntryActivity
        // through the SDK's channel.
        args.targetPkgName = "com.melmemex.book";
        args.bundle = b;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        WXEntryActivity wx = TestServer.follow();
        TestServer.waitFor(() -> MyApp.user != null);
        assertTrue(wx.isFinishing());
        // The test server builds openid and nickname from the code: "c9" gives "oc9" and "微信用户c9".
        assertEquals("oc9", MyApp.user.wxid);
        assertEquals("微信用户c9", MyApp.user.nickname);
        assertEquals("微信用户c9", text(mine, R.id.tv_name));
    }

    @Test
    public void accountSummaryShowsTheUserAndPullToRefreshReloadsIt() throws Exception {
        TestServer.login("13800000003");
        View mine = mineTab(false);
        assertEquals(MyApp.user.nickname, text(mine, R.id.tv_name));
        // A fresh account: level 0, no money, and 1000 coins.
        assertEquals("Lv0青铜会员", text(mine, R.id.viplevel));
        assertEquals("0.0", text(mine, R.id.availablemoney));
        assertEquals("1000", text(mine, R.id.totcount));
        assertEquals("我的邀请码：" + MyApp.user.snid, text(mine, R.id.tvSnid));
        ImageView avatar = mine.findViewById(R.id.iv_url);
        // Kept to check later that the avatar image has been replaced.
        Drawable appIcon = avatar.getDrawable();

        // Changed on the server: name, avatar, and 1000 coins turned into 0.1 yuan, and 0.2 yuan of locked funds.
        TestServer.call("userApi/users/modifyUser", "{\"nickname\":\"书虫\",\"headurl\":\""
                + ReqUrl.BASE_HTTP + "static/cover.png\"}", MyApp.token);
        TestServer.call("userApi/money/countToMoney", "{\"count\":1000}", MyApp.token);
        TestServer.server.credit(MyApp.user.id, "onmoney", 0.2);
        SwipeRefreshLayout swipe = mine.findViewById(R.id.swipe);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestServer.waitFor(() -> "刷新成功".equals(toast()));

        assertEquals("书虫", text(mine, R.id.tv_name));
        // 0.1 from the converted coins plus the 0.2 credited as onmoney shows as 0.3.
        assertEquals("0.3", text(mine, R.id.availablemoney));
        assertEquals("0", text(mine, R.id.totcount));
        // The avatar loads asynchronously, so the test waits until the drawable differs from the
        // first one.
        TestServer.waitFor(() -> avatar.getDrawable() != appIcon);

        // The token runs out on the server: the call is answered 500, the old token gets a new
        // one, and the call is made again.
        String oldToken = MyApp.token;
        TestServer.server.expireTokens(MyApp.user.id);
        // Reset so the wait below matches this refresh's toast and not the one before.
        ShadowToast.reset();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestServer.waitFor(() -> "刷新成功".equals(toast()));
        assertNotEquals(oldToken, MyApp.token);
        // The new token is both held in memory and saved to settings.
        assertEquals(MyApp.token, MyApp.mSettings.getString("account_user_token", ""));
    }

    @Test
    public void aNewAvatarAtAPathLikeTheOldOneShowsItself() throws Exception {
        // An image host keeping avatars as head/<folder>/icon.png: 8 px wide in ab1, 16 px in ab2.
        ByteArrayOutputStream small = new ByteArrayOutputStream(), big = new ByteArrayOutputStream();
        // Two blank PNGs that differ only in width let the test tell which image was shown.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, small);
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, big);
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            byte[] png = (ex.getRequestURI().getPath().contains("ab1") ? small : big).toByteArray();
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        host.start();
        try {
            TestServer.login("13800000009");
            View mine = mineTab(false);
            ImageView avatar = mine.findViewById(R.id.iv_url);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Both URLs end in icon.png and differ only in folder. The second round passes only
            // when the newly fetched 16 px image replaces the 8 px one.
            for (String folder : new String[]{"ab1", "ab2"}) {
                TestServer.call("userApi/users/modifyUser", "{\"headurl\":\"http://127.0.0.1:" + host.getAddress().getPort()
                        + "/head/" + folder + "/icon.png\"}", MyApp.token);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(mine.findViewById(R.id.swipe))).onRefresh();
                int width = folder.equals("ab1") ? 8 : 16;
                TestServer.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == width);
            }
        } finally {
            // Stops the host even when a wait fails.
            host.stop(0);
        }
    }

    @Test
    public void editProfileSavesNicknameSexAndTheCroppedAvatar() throws Exception {
        TestServer.login("13800000004");
        mineTab(false).findViewById(R.id.lluser).performClick();
        MineActivity me = TestServer.follow();
        ((EditText) me.findViewById(R.id.nickName)).setText("新昵称");
        // The nickname is saved without a submit button. The wait ends when the typed text reaches
        // MyApp.user.
        TestServer.waitFor(() -> "新昵称".equals(MyApp.user.nickname));
        assertEquals("修改成功", toast());

        me.findViewById(R.id.llsex).performClick();
        // ll2 in the sex dialog stores "0", which the profile shows as 女.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll2).performClick();
        TestServer.waitFor(() -> "0".equals(MyApp.user.sex));
        assertEquals("女", text(me, R.id.tvsex));

        // The picker, then the system crop, which writes its output where the app asked.
        me.findViewById(R.id.rlHead).performClick();
        ShadowActivity shadow = shadowOf(me);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the picker with a gallery URI, after which the app starts the crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The test stands in for the system crop: it writes a 150 px JPEG to the path given in
        // EXTRA_OUTPUT.
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The uploaded avatar is expected under file/head/ with the user's id as the file name.
        String avatar = ReqUrl.BASE_HTTP + "file/head/" + MyApp.user.id + ".jpg";
        TestServer.waitFor(() -> avatar.equals(MyApp.user.headurl));
        assertTrue(MyApp.mSettings.getString("account_user_inf", "").contains(avatar));
    }

    @Test
    public void bindPhoneSendsTheCodeThenModifiesThePhone() {
        TestServer.start();
        // Registers an account with only a WeChat id directly with the server and stores its token
        // and profile, so the user starts without a phone.
        JSONObject u = TestServer.call("userApi/auth/users/register", "{\"wxid\":\"wx-bind\"}", null).getJSONObject("result");
        MyApp.mSetEdit.putString("account_user_token", u.getString("token")).putString("account_user_inf", u.toJSONString()).commit();
        MyApp.instance.getAccount();
        mineTab(false).findViewById(R.id.lluser).performClick();
        MineActivity me = TestServer.follow();
        assertEquals("未认证", text(me, R.id.tvPhone));
        me.findViewById(R.id.llPhone).performClick();
        ModifyPhoneActivity mp = TestServer.follow();
        askCode(mp, "13800000005");
        // A wrong code is refused with the error toast first. Then the real code succeeds.
        submit(mp, "99999", "认证失败，验证码错误");
        submit(mp, TestServer.server.smsCode("13800000005"), "修改成功");

        assertEquals("13800000005", MyApp.user.phone);
        assertTrue(MyApp.mSettings.getString("account_user_inf", "").contains("13800000005"));
        assertTrue(mp.isFinishing());
    }

    @Test
    public void logOutClearsTheLocalAccountAndShowsAGuest() {
        TestServer.login("13800000006");
        View mine = mineTab(false);
        mine.findViewById(R.id.ll_set).performClick();
        MineSetActivity set = TestServer.follow();
        set.findViewById(R.id.tv_Logout).performClick();

        assertNull(MyApp.user);
        // Logging out leaves the guest markers: "{}" for the account and "[]" for the bank cards.
        assertEquals("{}", MyApp.mSettings.getString("account_user_inf", ""));
        assertEquals("[]", MyApp.mSettings.getString("account_banks", ""));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.llogin).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.lluser).getVisibility());
        // The invite line keeps its label with no code after it.
        assertEquals("我的邀请码：", text(mine, R.id.tvSnid));
        assertTrue(set.isFinishing());
    }

    @Test
    public void cancellationNeedsTheTickThenWipesTheAccount() {
        TestServer.login("13800000007");
        mineTab(false).findViewById(R.id.ll_set).performClick();
        MineSetActivity set = TestServer.follow();
        set.findViewById(R.id.logOff).performClick();
        LogoffActivity off = TestServer.follow();
        // Next without the tick leaves the confirm step, ll2, hidden.
        off.findViewById(R.id.tv_next).performClick();
        assertEquals(View.GONE, off.findViewById(R.id.ll2).getVisibility());

        off.findViewById(R.id.txYs).performClick();
        MyWebActivity web = TestServer.follow();
        assertEquals(ReqUrl.BASE_HTTP + "h5/zx.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // Ticking and then pressing Next shows the confirm step. tv_ok then wipes the account and
        // closes both screens.
        off.findViewById(R.id.iv1).performClick();
        off.findViewById(R.id.tv_next).performClick();
        assertEquals(View.VISIBLE, off.findViewById(R.id.ll2).getVisibility());
        off.findViewById(R.id.tv_ok).performClick();
        assertNull(MyApp.user);
        assertTrue(off.isFinishing() && set.isFinishing());
    }

    @Test
    public void feedbackRefusesShortTextThenListsItWithTheReplyRow() {
        TestServer.login("13800000008");
        mineTab(false).findViewById(R.id.ll_set).performClick();
        MineSetActivity set = TestServer.follow();
        set.findViewById(R.id.ll_suggest).performClick();
        MineSuggestActivity s = TestServer.follow();
        ((EditText) s.findViewById(R.id.etSuggest)).setText(" 好书 ");
        // The padded two-character text is refused right away, since the toast is checked with no
        // wait.
        s.findViewById(R.id.tvSave).performClick();
        assertEquals("建议内空过短", toast());

        ((EditText) s.findViewById(R.id.etSuggest)).setText("希望多些武侠小说");
        s.findViewById(R.id.tvSave).performClick();
        TestServer.waitFor(() -> "提交建议成功".equals(toast()));
        RecyclerView rv = s.findViewById(R.id.rv_books);
        TestServer.waitFor(() -> rv.getChildCount() == 1);
        // The list row prefixes the user's text and indents it. The reply row starts with the
        // platform's label.
        assertEquals("建议内容：\n   希望多些武侠小说", text(rv.getChildAt(0), R.id.suggest));
        assertTrue(text(rv.getChildAt(0), R.id.tosuggest).startsWith("平台回复："));
    }

    @Test
    public void settingsShowAndClearTheCacheAndOpenThePages() throws Exception {
        File dir = new File(Config.DEFAULT_AVATAR_PATH);
        dir.mkdirs();
        // Empties the avatar cache folder so the size shown counts only the file written here.
        for (File f : dir.listFiles()) f.delete();
        File cached = new File(dir, "cached");
        try (FileOutputStream o = new FileOutputStream(cached)) {
            // 1572864 bytes is 1.5 × 1048576, shown as 1.50MB.
            o.write(new byte[1572864]);
        }
        mineTab(true).findViewById(R.id.ll_set).performClick();
        MineSetActivity set = TestServer.follow();
        assertEquals("缓存大小 1.50MB", text(set, R.id.tvCache));
        set.findViewById(R.id.ll_clear_cache).performClick();
        assertEquals("清除成功", toast());
        assertFalse(cached.exists());
        assertEquals("缓存大小 0.00MB", text(set, R.id.tvCache));

        ShadowActivity shadow = shadowOf(set);
        set.findViewById(R.id.txXy).performClick();
        // The agreement and privacy links pass the page address as the "url" extra.
        assertEquals(ReqUrl.BASE_HTTP + "h5/xy.html", shadow.getNextStartedActivity().getStringExtra("url"));
        set.findViewById(R.id.txYs).performClick();
        assertEquals(ReqUrl.BASE_HTTP + "h5/ys.html", shadow.getNextStartedActivity().getStringExtra("url"));
        set.findViewById(R.id.ll_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
    }
}
