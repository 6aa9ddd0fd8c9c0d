/*
 * Robolectric tests drive the welfare screens reached from HomeActivity against TestServer: the
 * daily sign-in and its seven-day streak, exchanging coins for cash, the chain of reward tasks
 * from sign-in through the video adverts to a share, the group dialog, invitations and setting an
 * inviter. Each test logs in or starts the server, builds Home through home(), then clicks views
 * and waits with TestServer.waitFor or settle for replies that arrive later. Small helpers read
 * the latest toast, dialog and clipboard, and build the next started activity. MyApp.user,
 * HomeActivity.isLine, the fragments' instance fields and ShareTrace.installParams are static and
 * outlive a test, so home() clears the fragment instances and tests that set installParams or the
 * locale restore them in finally.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineParentActivity;
import com.melmemex.book.activity.MineQrActivity;
import com.melmemex.book.activity.RegisterActivity;
import com.melmemex.book.activity.ShareActivity;
import com.melmemex.book.activity.VideoActivity;
import com.melmemex.book.activity.fragment.MineFragment;
import com.melmemex.book.activity.fragment.VideoFragment;
import com.melmemex.book.activity.fragment.WelfareFragment;
import com.melmemex.book.net.ReqUrl;

import cn.net.shoot.sharetracesdk.ShareTrace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WelfareJobsTest {

    /**
     * The seven streak markers, first day first; the welfare page and the sign-in dialog both use
     * these ids, so marker(root, i) reads either of them.
     */
    private static final int[] MARKERS = {R.id.sg0, R.id.sg1, R.id.sg2, R.id.sg3, R.id.sg4, R.id.sg5, R.id.sg6};

    /** Home with the permissions it asks for granted, once its video adverts have arrived. */
    private static HomeActivity home() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE);
        // The instances are static and would still hold the fragments of the previous test's Home;
        // clearing them makes welfare() and mine() wait for this Home's own fragments.
        WelfareFragment.instance = null;
        MineFragment.instance = null;
        VideoFragment.instance = null;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.waitFor(() -> !home.advs.isEmpty());
        return home;
    }

    /**
     * Takes the intent of the next activity the application started, checks that it targets cls,
     * and runs that activity through setup with the same intent. The controller is returned so a
     * test can later pause, stop and destroy it. If nothing was started, i is null and this
     * throws.
     */
    private static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /**
     * The text sits in the R.id.tv view of the latest toast; getLatestToast gives null when no
     * toast was shown, so call this only after an action that shows one.
     */
    private static String toast() { // MyToast shows its own view
        return text(ShadowToast.getLatestToast().getView(), R.id.tv);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until WelfareFragment has set its static instance and created its view. It looks the
     * view up on every call, so a fragment made after a page switch is still found.
     */
    private static View welfare() {
        TestServer.waitFor(() -> WelfareFragment.instance != null && WelfareFragment.instance.getView() != null);
        return WelfareFragment.instance.getView();
    }

    private static View mine() {
        TestServer.waitFor(() -> MineFragment.instance != null && MineFragment.instance.getView() != null);
        return MineFragment.instance.getView();
    }

    /**
     * The short settle lets a dialog posted by the last click become the latest one before it is
     * read. A dismissed dialog stays the latest until a newer one is shown, which
     * closingTheRewardDialogEndsTheChain relies on.
     */
    private static View dialog() {
        TestServer.settle(50);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Reads the first item of the primary clip as text; it throws if nothing was copied.
     */
    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Gives the resource id the marker's background was made from, so tests compare against
     * R.mipmap.f1 (empty) and R.mipmap.f2 (marked) rather than pixels.
     */
    private static int marker(View root, int i) {
        return shadowOf(root.findViewById(MARKERS[i]).getBackground()).getCreatedFromResId();
    }

    /**
     * Clicks tvSig in the sign-in dialog Home shows at start. Waiting for signeds == 1 fits only a
     * user with no streak yet; the second wait holds until the reward dialog, the one with
     * tvTitle, is the latest.
     */
    private static void signInFromDialog() {
        dialog().findViewById(R.id.tvSig).performClick();
        TestServer.waitFor(() -> MyApp.user.signeds == 1);
        TestServer.waitFor(() -> dialog().findViewById(R.id.tvTitle) != null);
    }

    @Test
    public void signInMarksTheStreakAndIsRefusedTheSameDay() {
        // A fresh account: the first sign-in pays 100 coins, marks day one (f2) and leaves day two
        // empty (f1). A second click on ll_sig the same day is refused with a toast.
        TestServer.login("13800000801");
        home();
        signInFromDialog();
        assertEquals("签到成功获得", text(dialog(), R.id.tvTitle));
        assertEquals("100", text(dialog(), R.id.tvCount));
        assertEquals("今日已签到", text(welfare(), R.id.tvSnid));
        assertEquals(R.mipmap.f2, marker(welfare(), 0));
        assertEquals(R.mipmap.f1, marker(welfare(), 1));
        welfare().findViewById(R.id.ll_sig).performClick();
        assertEquals("今天已签到，明天再来", toast());
    }

    @Test
    public void streakHoldsAfterYesterdayAndResetsAfterAMissedDayOrAFullWeek() {
        // Each case is days since the last sign-in, streak kept, markers expected. {1, 3, 3}:
        // signed yesterday with a streak of 3, so three markers stay marked; {2, 3, 0}: a day was
        // missed, so all are empty; {1, 7, 0}: a full week ends the streak and it starts over.
        int[][] cases = {{1, 3, 3}, {2, 3, 0}, {1, 7, 0}}; // days since last sign-in, streak, markers shown
        for (int[] c : cases) {
            // Each case gets its own account, for example "13800000813" for {1, 3, 3}.
            TestServer.login("138000008" + c[0] + c[1]);
            // Moves the last sign-in back by c[0] whole days, written as yyyyMMdd.
            MyApp.user.signeddate = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - c[0] * 86400000L));
            MyApp.user.signeds = c[1];
            // Saves the changed user under account_user_inf, the form Home reads at its next
            // start, and empties signed_date in the same commit.
            MyApp.mSetEdit.putString("account_user_inf", JSON.toJSONString(MyApp.user)).putString("signed_date", "").commit();
            home();
            for (int i = 0; i < 7; i++) {
                int want = i < c[2] ? R.mipmap.f2 : R.mipmap.f1;
                assertEquals(want, marker(welfare(), i));
                // The streak is drawn twice, on the welfare page and in the sign-in dialog, and
                // both must agree.
                assertEquals(want, marker(dialog(), i));
            }
            // No case has signed in today, so the page shows the daily prompt, not "今日已签到".
            assertEquals("每日签到，奖励叠加", text(welfare(), R.id.tvSnid));
        }
    }

    @Test
    public void coinsToCashExchangesWholeThousandsAndRefusesFewerThanAThousand() {
        TestServer.login("13800000802");
        // Starting with 0.2 in cash lets the result be traced: 0.2 + 0.1 from the exchange = 0.3.
        TestServer.server.credit(MyApp.user.id, "onmoney", 0.2);
        home();
        signInFromDialog();
        dialog().findViewById(R.id.btClose).performClick();
        // 1000 coins a new user holds plus 100 from signing in.
        assertEquals("总 金 币： 1100", text(welfare(), R.id.totcount));
        welfare().findViewById(R.id.tvMoney).performClick();
        // 1000 coins buy 0.1 yuan, and only whole thousands are exchanged: of 1100, 1000 go and
        // 100 remain.
        assertEquals("兑换确认\n是否把1000(金币)兑换成0.1元?", text(dialog(), R.id.msgTextView));
        dialog().findViewById(R.id.okButton).performClick();
        // The coin count changing to 100 is the sign that the server's reply has been applied.
        TestServer.waitFor(() -> MyApp.user.totcount == 100);
        assertEquals("1000金币成功兑换", toast());
        assertEquals("0.3", text(welfare(), R.id.availablemoney));
        assertEquals("总 金 币： 100", text(welfare(), R.id.totcount));
        welfare().findViewById(R.id.tvMoney).performClick();
        // The 100 coins left are below 1000, so the second exchange is refused.
        assertEquals("至少要1000金币才能兑换", toast());
    }

    @Test
    public void exchangeConfirmsTheAmountWhereNumbersTakeADecimalComma() {
        TestServer.login("13800000810"); // a new user holds 1000 coins
        home().setSelect3();
        Locale was = Locale.getDefault();
        // German formats decimals with a comma, yet the message must still read 0.1; restoring the
        // old locale in finally keeps other tests from running under German.
        Locale.setDefault(Locale.GERMANY);
        try {
            welfare().findViewById(R.id.tvMoney).performClick();
            assertEquals("兑换确认\n是否把1000(金币)兑换成0.1元?", text(dialog(), R.id.msgTextView));
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void taskChainRunsFromSignInThroughBothVideosToTheInvite() {
        TestServer.login("13800000803");
        HomeActivity home = home();
        signInFromDialog();
        // OK on the sign-in reward continues the chain: isLine is set and VideoActivity is
        // started.
        dialog().findViewById(R.id.tvOk).performClick();
        assertTrue(HomeActivity.isLine);
        ActivityController<VideoActivity> video = next(VideoActivity.class);
        TestServer.settle(30500); // the advert plays for 30 s, then its reward step follows the chain
        // 1100 after the sign-in plus 2000 for the advert.
        TestServer.waitFor(() -> MyApp.user.totcount == 1100 + 2000);
        assertEquals("2000", text(dialog(), R.id.tvCount));
        dialog().findViewById(R.id.tvOk).performClick();
        // OK on the advert's reward closes VideoActivity and moves Home to tab 2.
        assertTrue(video.get().isFinishing());
        assertEquals(2, home.currIndex);
        TestServer.waitFor(() -> VideoFragment.instance != null);
        VideoFragment.instance.showVideoDialog(); // what the feed's full ring leads to while isLine holds
        // 3100 plus 1200 for the feed's video task.
        TestServer.waitFor(() -> MyApp.user.totcount == 3100 + 1200);
        // This reward's button now leads to sharing instead of closing.
        assertEquals("立即分享", text(dialog(), R.id.tvOk));
        dialog().findViewById(R.id.tvOk).performClick();
        ActivityController<ShareActivity> share = next(ShareActivity.class);
        share.get().findViewById(R.id.ll1).performClick();
        // Destroying the share page stands for coming back from the share, which pays the last
        // step: 4300 + 3000.
        share.pause().stop().destroy();
        TestServer.waitFor(() -> MyApp.user.totcount == 4300 + 3000);
        assertEquals("3000", text(dialog(), R.id.tvCount));
        dialog().findViewById(R.id.tvOk).performClick();
        // The last OK returns Home to tab 1.
        assertEquals(1, home.currIndex);
    }

    @Test
    public void closingTheRewardDialogEndsTheChain() {
        TestServer.login("13800000804");
        home();
        signInFromDialog();
        Dialog reward = ShadowDialog.getLatestDialog();
        // btClose clears isLine, so the later share is no longer part of the chain.
        dialog().findViewById(R.id.btClose).performClick();
        assertFalse(HomeActivity.isLine);
        welfare().findViewById(R.id.tv_invite).performClick();
        ActivityController<ShareActivity> share = next(ShareActivity.class);
        share.get().findViewById(R.id.ll1).performClick();
        share.pause().stop().destroy();
        TestServer.settle(500);
        // No new reward dialog appeared in 500 ms and the coins stay at the 1100 of the sign-in:
        // sharing outside the chain pays nothing.
        assertSame(reward, ShadowDialog.getLatestDialog());
        assertEquals(1100, MyApp.user.totcount);
    }

    @Test
    public void groupDialogShowsAServiceCodeCopiesItAndOpensOrInstallsTheGroupApp() {
        TestServer.start();
        HomeActivity home = home();
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(false); // other tests may leave it on
        home.setSelect3();
        // The group codes are a comma-separated list; successive openings of the dialog show
        // successive codes, codes[0] then codes[1].
        String[] codes = MyApp.sysCfg.rcode.split(",");
        welfare().findViewById(R.id.addTalk).performClick();
        assertEquals(codes[0], text(dialog(), R.id.rcode));
        dialog().findViewById(R.id.llCopy).performClick();
        assertEquals(codes[0], clip());
        assertEquals("客服账号已复制", toast());
        // With the group app missing and installs not allowed, accepting asks for the permission
        // and opens the unknown-sources settings.
        dialog().findViewById(R.id.tvAccept).performClick();
        assertEquals("请打开允许安装应用权限", toast());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home).getNextStartedActivity().getAction());

        // A package with the configured appid and an activity answering MAIN/LAUNCHER lets a
        // launch query for that package resolve to main.
        PackageInfo app = new PackageInfo();
        app.packageName = MyApp.sysCfg.appid;
        shadowOf(home.getPackageManager()).installPackage(app);
        ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(main, launcher);
        welfare().findViewById(R.id.addTalk).performClick();
        assertEquals(codes[1], text(dialog(), R.id.rcode));
        // Accepting also copies the code, without the separate copy click, and launches the group
        // app.
        dialog().findViewById(R.id.tvAccept).performClick();
        assertEquals(codes[1], clip());
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void inviteSharesToWeChatShowsTheQrCodeAndCopiesLinkAndCode() throws Exception {
        TestServer.login("13800000805");
        home().setSelect4();
        mine().findViewById(R.id.ll_qr).performClick();
        ShareActivity share = TestServer.follow();
        // Waits until tv2 holds text, so the page has its data before it is read.
        TestServer.waitFor(() -> text(share, R.id.tv2).length() > 0);
        assertEquals(MyApp.user.snid, text(share, R.id.tvSnid));
        share.findViewById(R.id.llSnid).performClick();
        assertEquals(MyApp.user.snid, clip());
        assertEquals("邀请码已复制", toast());
        share.findViewById(R.id.ll4).performClick();
        // The copied link is the download address with uid set to the user's invite code.
        assertEquals("http://app-download.example?uid=" + MyApp.user.snid, clip());
        assertEquals("已复制", toast());
        share.findViewById(R.id.ll1).performClick();
        share.findViewById(R.id.ll2).performClick();
        assertTrue(ShareActivity.haveVist);
        // Both requests reach the WeChat SDK, which turns them down here: WeChat isn't installed.
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(l -> l.msg.contains("sendReq failed")).count());

        // The QR page's bitmap is read into ARGB pixels and decoded with ZXing; it holds
        // ReqUrl.getDownUrl(), not the link with uid copied from ll4.
        share.findViewById(R.id.ll3).performClick();
        MineQrActivity qr = TestServer.follow();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int w = code.getWidth(), h = code.getHeight();
        int[] px = new int[w * h];
        code.getPixels(px, 0, w, 0, 0, w, h);
        assertEquals(ReqUrl.getDownUrl(), new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
    }

    @Test
    public void guestIsAskedToLogInAndHasNoInviteCode() {
        TestServer.start();
        home().setSelect3();
        // A guest is stopped by a toast on signing in and on exchanging, before any request.
        welfare().findViewById(R.id.ll_sig).performClick();
        assertEquals("请先登录", toast());
        welfare().findViewById(R.id.tvMoney).performClick();
        assertEquals("请先登录", toast());
        welfare().findViewById(R.id.ll_invite).performClick();
        ShareActivity share = TestServer.follow();
        // The invite page still opens for a guest but has no code to show or copy.
        assertEquals("您还未登录", text(share, R.id.tvSnid));
        share.findViewById(R.id.llSnid).performClick();
        assertEquals("您还未登录,没有邀请码", toast());
    }

    @Test
    public void inviterCodeMustBeSixLongAndNotOurOwnThenIsSaved() {
        // The first login makes the inviter's account only to learn its code; the second login is
        // the user who enters it.
        TestServer.login("13800000806");
        String inviter = MyApp.user.snid;
        TestServer.login("13800000807");
        home().setSelect4();
        mine().findViewById(R.id.ll_snid).performClick();
        MineParentActivity parent = TestServer.follow();
        EditText code = parent.findViewById(R.id.et_parent);
        // Four characters fail the length check.
        code.setText("AB12");
        parent.findViewById(R.id.tv_parent).performClick();
        assertEquals("邀请码必须为六位", toast());
        // The user's own code in lower case is still refused, so the comparison ignores case.
        code.setText(MyApp.user.snid.toLowerCase());
        parent.findViewById(R.id.tv_parent).performClick();
        assertEquals("邀请码不能与本自已码相同", toast());
        // Spaces around a lower-case code are accepted, and the saved parent equals the inviter's
        // code as issued: the input is trimmed and upper-cased.
        code.setText(" " + inviter.toLowerCase() + " ");
        parent.findViewById(R.id.tv_parent).performClick();
        TestServer.waitFor(parent::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals(inviter, MyApp.user.parent);
        // 2000 against the 1000 a new user holds.
        assertEquals(2000, MyApp.user.totcount);
    }

    @Test
    public void afterLoginTheInstallLinkSetsTheInviter() {
        TestServer.login("13800000808");
        String inviter = MyApp.user.snid;
        // Storing "{}" and reloading the account leaves the app without the inviter's login before
        // Home starts.
        MyApp.mSetEdit.putString("account_user_inf", "{}").commit();
        MyApp.instance.getAccount();
        // The ShareTrace stub hands these parameters to the app as those of the install link; uid
        // carries the inviter's code. They are static, so finally clears them.
        ShareTrace.installParams = "from=wx&uid=" + inviter;
        try {
            home().setSelect4();
            mine().findViewById(R.id.lldf).performClick();
            RegisterActivity login = TestServer.follow();
            ((EditText) login.findViewById(R.id.et_mobile)).setText("13800000809");
            login.findViewById(R.id.bt_code).performClick();
            TestServer.waitFor(() -> TestServer.server.smsCode("13800000809") != null);
            ((EditText) login.findViewById(R.id.et_code)).setText(TestServer.server.smsCode("13800000809"));
            login.findViewById(R.id.lla).performClick();
            login.findViewById(R.id.btn_login).performClick();
            // The new account takes its inviter from the install link alone, as no code is typed.
            TestServer.waitFor(() -> MyApp.user != null && inviter.equals(MyApp.user.parent));
            // The same 2000 as when the code is entered by hand.
            assertEquals(2000, MyApp.user.totcount);
        } finally {
            ShareTrace.installParams = null;
        }
    }
}
