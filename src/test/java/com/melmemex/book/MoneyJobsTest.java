/*
 * Drives the app's money screens under Robolectric against a local stub HTTP server reached
 * through TestServer. Each test signs a user in and seeds coins, cash, deposits or cards with
 * direct server calls. It then opens a screen, clicks and types, and checks the labels, toasts,
 * clipboard, started activities and server rows that result. The helpers share the signed-in state
 * kept in MyApp (token, stored user JSON, cached cards), so a test must log in, or log in again
 * after seeding, before a screen reads that state. The paging tests watch the inner list adapter
 * to show that a second page arrives as appended rows and that a page lost while the server is
 * down is asked for again.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.activity.CountLogActivity;
import com.melmemex.book.activity.DownActivity;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineActivity;
import com.melmemex.book.activity.MineBankActivity;
import com.melmemex.book.activity.MineBankAddActivity;
import com.melmemex.book.activity.MineSetActivity;
import com.melmemex.book.activity.ModifyPhoneActivity;
import com.melmemex.book.activity.RecLogActivity;
import com.melmemex.book.activity.RechargeActivity;
import com.melmemex.book.activity.TaskDepositActivity;
import com.melmemex.book.activity.TaskMoneyActivity;
import com.melmemex.book.activity.TaskWithdrawActivity;
import com.melmemex.book.activity.WithdrawActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.fragment.MoneyFragment;
import com.melmemex.book.fragment.MoneyOnFragment;
import com.melmemex.book.net.HttpClientManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * Coin amounts here follow one scale: each reward call pays 2000 coins, registering pays 1000, and
 * 1000 coins change to 0.1 of cash, so 10000 coins show as 1 unit of cash.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    /**
     * Null in tests that never call mine, so the teardown skips them.
     */
    private ActivityController<HomeActivity> home;

    /** Home is left as leaving the app leaves it, which stops its ticker thread. */
    @After
    public void leaveHome() {
        if (home != null) home.pause().stop().destroy();
    }

    /** Opens Home for the logged-in user and its 我的 tab (the reward ticker held off: no part of these jobs). */
    private HomeActivity mine() {
        // Only create runs here, so begTime is in place before start and resume.
        home = Robolectric.buildActivity(HomeActivity.class).create();
        // Whole seconds since the epoch, from the millisecond clock divided by 1000.
        home.get().begTime = (int) (System.currentTimeMillis() / 1000);
        HomeActivity h = home.start().postCreate(null).resume().visible().get();
        h.setSelect4();
        // Gives the tab's asynchronous loads time to finish before the caller clicks.
        TestServer.settle(300);
        return h;
    }

    /** A WeChat sign-in: an account with no bound phone. */
    private static void loginWx(String wxid) {
        TestServer.start();
        // Registering with only a wxid gives an account whose "result" carries the token and user
        // fields, used just as a phone login's would be.
        JSONObject user = TestServer.call("userApi/auth/users/register", "{\"wxid\":\"" + wxid + "\"}", null).getJSONObject("result");
        MyApp.mSetEdit.putString("account_user_token", user.getString("token"));
        // Both puts go through the one shared editor, so this single commit writes the token and
        // the user JSON together.
        MyApp.mSetEdit.putString("account_user_inf", user.toJSONString()).commit();
        // getAccount rebuilds MyApp.user and MyApp.token from the stored values, which later calls
        // and screens read.
        MyApp.instance.getAccount();
    }

    /** Earns coins through the stand-in's reward calls (2000 each), then changes 1000 at a time to cash. */
    private static void earn(int adverts, int downloads, int exchanges) {
        // The first adverts rounds call addAdvCount and the rest call addDownCount, each sending
        // the time-signed body from HttpClientManager. For example, earn(10, 5, 31) makes 15
        // reward calls for 30000 coins, which with the 1000 for registering covers 31 changes and
        // leaves 0 coins and 3.1 of cash.
        for (int i = 0; i < adverts + downloads; i++)
            TestServer.call("userApi/money/" + (i < adverts ? "addAdvCount" : "addDownCount"), HttpClientManager.getTimeMd5(0, ""), MyApp.token);
        for (int i = 0; i < exchanges; i++) TestServer.call("userApi/money/countToMoney", "{\"count\":1000}", MyApp.token);
    }

    /** Binds a card on the server; 提现 without a card opens the bank list, which stores it in the app. */
    private static void bindCard(HomeActivity home) {
        // The card is stored only on the server; the app learns of it when the bank list loads.
        TestServer.call("userApi/bank/addBankCard", "{\"bankName\":\"招商银行\",\"bankCode\":\"6225880012345678\",\"userName\":\"张三\"}", MyApp.token);
        home.findViewById(R.id.llDCount).performClick();
        // The app's card cache is still empty, so the click is refused and the bank list is
        // opened.
        assertEquals("请先绑定银行卡", toast());
        TestServer.<MineBankActivity>follow();
        // An empty cache is the two-character "[]", so any stored card pushes the length past 10.
        TestServer.waitFor(() -> MyApp.mSettings.getString("account_banks", "[]").length() > 10);
    }

    private static String toast() {
        // Reads the tv label of the toast's custom view, where the app's toasts carry their text.
        return text(ShadowToast.getLatestToast().getView(), R.id.tv);
    }

    private static String text(Object screen, int id) {
        // Works on a whole screen or on one row's view.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read; with nothing copied, getPrimaryClip
        // gives null and this throws.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The newest row of one of the user's lists on the server. */
    private static JSONObject newest(String list) {
        // Row 0 of page 1 of the "result" array, which these tests take as the newest entry.
        return TestServer.call("userApi/" + list + "?page=1", null, MyApp.token).getJSONArray("result").getJSONObject(0);
    }

    /** Scrolls the list to its end, as a user would. */
    private static void toEnd(RecyclerView rv) {
        // The last position includes any footer the list adds, so the scroll reaches the very end
        // where the screen asks for its next page.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        // Runs the main looper forward 100 ms so layout and the scroll listeners act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The view of a row near the end of the list. */
    private static View row(RecyclerView rv, int row) {
        // Only laid-out rows have view holders, and findViewHolderForAdapterPosition gives null
        // for others, so the scroll to the end makes the rows near the end available.
        toEnd(rv);
        return rv.findViewHolderForAdapterPosition(row).itemView;
    }

    /** What the screen's own adapter (which the list wraps for its footer) reports: "+start,count" for new rows, "~start,count" for changed ones. */
    private static List<String> reports(RecyclerView rv) {
        List<String> seen = new ArrayList<>();
        // The observer sits on the adapter in the wrapper's "inner" field, so the footer's own
        // changes are not seen. A full refresh arrives as onChanged, which is not recorded, nor
        // are removals or moves, so an exact match on one insert shows the page came as appended
        // rows.
        ReflectionHelpers.<RecyclerView.Adapter<?>>getField(rv.getAdapter(), "inner").registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                seen.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                seen.add("~" + start + "," + count);
            }
        });
        // The list fills as the screen notifies, so callers compare it only after waiting for the
        // rows.
        return seen;
    }

    /** Scrolls to the list's end while the stand-in is down; it comes back with the data that fill makes, and the user scrolls there again. */
    private static void endFailsThenAgain(RecyclerView rv, Runnable fill) throws Exception {
        // Kept so the restart can reuse its port, which the app still points at.
        StubServer up = TestServer.server;
        up.stop();
        // The count from before the failure lets the wait tell the new toast from older ones.
        int toasts = ShadowToast.shownToastCount();
        try {
            toEnd(rv);
            TestServer.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            // A failed page request shows "-1" as its toast.
            assertEquals("-1", toast());
        } finally {
            // In finally so a server is back even when the assertion fails; it is a new server
            // instance, so fill puts the user's data back before the retry.
            TestServer.server = StubServer.start(up.port());
        }
        fill.run();
        // Leaving the end and coming back makes the next scroll to the end count again, so the
        // screen asks for the failed page a second time.
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        toEnd(rv);
    }

    private static RecyclerView list(TaskMoneyActivity a, Class<? extends Fragment> cls) {
        // Both tabs' fragments sit in the activity's fragment manager; the first instance of cls
        // is used.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.getView().findViewById(R.id.recyclerView);
        // Fails with the fragment's class name when no such fragment is attached.
        throw new AssertionError(cls.getSimpleName());
    }

    @Test
    public void earningsShowCashAndLockedListsWithPaging() {
        TestServer.login("13900000001");
        earn(10, 5, 31);
        // credit adds straight to a server field of the user; 5 in onmoney is the locked amount.
        TestServer.server.credit(MyApp.user.id, "onmoney", 5);
        mine().findViewById(R.id.llMoney).performClick();
        TaskMoneyActivity money = TestServer.follow();
        ViewGroup tabs = money.findViewById(R.id.indicator);
        // The two tabs appear only once the totals have loaded.
        TestServer.waitFor(() -> tabs.getChildCount() == 2);
        assertEquals("现金收益3.1元", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("待解锁资金5.0元", ((TextView) tabs.getChildAt(1)).getText().toString());
        RecyclerView cash = list(money, MoneyFragment.class);
        // The first page holds 30 rows, so the 31 change rows need a second page.
        TestServer.waitFor(() -> cash.getAdapter().getItemCount() == 30);
        toEnd(cash);
        // 31 rows plus the footer make 32.
        TestServer.waitFor(() -> cash.getAdapter().getItemCount() == 32);
        // Row 30 is the oldest change, worth 0.1 of cash.
        assertEquals("+0.1", text(row(cash, 30), R.id.amount));

        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) money.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView locked = list(money, MoneyOnFragment.class);
        // One locked row of 5.0 plus the footer.
        TestServer.waitFor(() -> locked.getAdapter().getItemCount() == 2);
        assertEquals("+5.0", text(row(locked, 0), R.id.amount));

        ((View) cash.getParent()).findViewById(R.id.llGivemoney).performClick();
        // The withdraw button sits beside the cash list; with no card cached it is refused and the
        // bank list is started.
        assertEquals("请先绑定银行卡", toast());
        assertEquals(MineBankActivity.class.getName(), shadowOf(money).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coinLedgerPagesAndShowsTheTotal() {
        TestServer.login("13900000002");
        earn(10, 5, 20);
        // Logging in again after earning refreshes the stored user with the new coin total.
        TestServer.login("13900000002");
        mine().findViewById(R.id.llCount).performClick();
        CountLogActivity log = TestServer.follow();
        // 1000 for registering plus 30000 from 15 rewards, less 20000 changed, gives 11000.
        assertEquals("11000", text(log, R.id.availablemoney));
        RecyclerView rv = log.findViewById(R.id.recyclerView);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 30);
        toEnd(rv);
        // 36 rows (registration, 15 rewards, 20 changes) plus the footer.
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 37);
        // Row 35 is the oldest row, the registration bonus.
        assertEquals("注册红包", text(row(rv, 35), R.id.ctype));
        assertEquals("+1000", text(row(rv, 35), R.id.amount));
    }

    @Test
    public void earningsListsAddPagesAsNewRowsAndAskAgainForAFailedPage() throws Exception {
        // Runs before the screen opens and again after the restart, so the new server holds the
        // same rows.
        Runnable fill = () -> {
            TestServer.login("13900000011");
            earn(10, 5, 31);
            // 31 credits of 1 give the locked list 31 rows as well, one more than a page.
            for (int i = 0; i < 31; i++) TestServer.server.credit(MyApp.user.id, "onmoney", 1);
        };
        fill.run();
        // Opened directly, with no Home, so leaveHome has nothing to tear down.
        TaskMoneyActivity money = Robolectric.buildActivity(TaskMoneyActivity.class).setup().get();
        ViewGroup tabs = money.findViewById(R.id.indicator);
        TestServer.waitFor(() -> tabs.getChildCount() == 2);
        RecyclerView cash = list(money, MoneyFragment.class), locked = list(money, MoneyOnFragment.class);
        // Both lists must show their first page before the observers are added, so only later
        // reports are caught.
        TestServer.waitFor(() -> cash.getAdapter().getItemCount() == 30 && locked.getAdapter().getItemCount() == 30);
        List<String> cashReports = reports(cash), lockedReports = reports(locked);
        endFailsThenAgain(cash, fill);
        TestServer.waitFor(() -> cash.getAdapter().getItemCount() == 32);
        // The retried page adds its single row at position 30 as one insert.
        assertEquals(List.of("+30,1"), cashReports);

        // Switching tabs first puts the locked list on screen before it scrolls.
        tabs.getChildAt(1).performClick();
        endFailsThenAgain(locked, fill);
        TestServer.waitFor(() -> locked.getAdapter().getItemCount() == 32);
        assertEquals(List.of("+30,1"), lockedReports);
    }

    @Test
    public void coinLedgerAddsPagesAsNewRowsAndAsksAgainForAFailedPage() throws Exception {
        Runnable fill = () -> {
            TestServer.login("13900000012");
            earn(10, 5, 20);
        };
        fill.run();
        RecyclerView rv = Robolectric.buildActivity(CountLogActivity.class).setup().get().findViewById(R.id.recyclerView);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 30);
        List<String> reports = reports(rv);
        endFailsThenAgain(rv, fill);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 37);
        // The six rows past the first 30 (36 in all) arrive as one insert.
        assertEquals(List.of("+30,6"), reports);
    }

    @Test
    public void balanceRecordsAddPagesAsNewRowsAndAskAgainForAFailedPage() throws Exception {
        // Each deposit of 80 adds one pending row; 31 of them exceed a page by one.
        Runnable fill = () -> {
            TestServer.login("13900000013");
            for (int i = 0; i < 31; i++)
                TestServer.call("userApi/task/taskDeposit", "{\"bankid\":\"1\",\"amount\":\"80\",\"userName\":\"李四\",\"viplevel\":\"\"}", MyApp.token);
        };
        fill.run();
        RecyclerView rv = Robolectric.buildActivity(RecLogActivity.class).setup().get().findViewById(R.id.recyclerView);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 30);
        List<String> reports = reports(rv);
        endFailsThenAgain(rv, fill);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 32);
        assertEquals(List.of("+30,1"), reports);
    }

    @Test
    public void vipUpgradeWithNoUserStoredSendsTheFullPrice() {
        TestServer.login("13900000014");
        // The stored user becomes an empty object, so the screen has no cash balance to take off
        // the price.
        MyApp.mSetEdit.putString("account_user_inf", "{}").commit();
        MyApp.instance.getAccount();
        TaskDepositActivity d = Robolectric.buildActivity(TaskDepositActivity.class).setup().get();
        TestServer.waitFor(() -> text(d, R.id.bankName).contains("中国工商银行"));
        type(d, R.id.etName, "王五");
        d.findViewById(R.id.submit).performClick();
        TestServer.waitFor(d::isFinishing);
        assertEquals("提交成功，请等待审核后升级", toast());
        // With no balance known, the full price of 200 is sent.
        assertEquals(200, newest("task/getDepositList").getIntValue("amount"));
    }

    @Test
    public void withdrawCoinsShowsTheBalanceWhereTheDecimalMarkIsAComma() {
        TestServer.login("13900000015");
        // 123400 plus the 1000 for registering gives 124400 coins, which at 10000 a unit is 12.44.
        TestServer.server.credit(MyApp.user.id, "totcount", 123400);
        TestServer.login("13900000015");
        // A card is put in the cache directly, so the screen has one without loading the bank
        // list.
        MyApp.mSetEdit.putString("account_banks", "[{\"id\":\"1\",\"bankName\":\"招商银行\",\"bankCode\":\"6225880012345678\",\"userName\":\"张三\"}]").commit();
        Locale before = Locale.getDefault();
        // The German default writes decimals with a comma; the label must still use a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            WithdrawActivity w = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
            assertEquals("12.44", text(w, R.id.availablemoney));
        } finally {
            // Restored in finally so later tests keep the old default.
            Locale.setDefault(before);
        }
    }

    @Test
    public void bankCardAddedFromTheFormShowsInTheList() {
        TestServer.login("13900000003");
        mine().findViewById(R.id.ll_set).performClick();
        TestServer.<MineSetActivity>follow().findViewById(R.id.ll_bank).performClick();
        MineBankActivity bank = TestServer.follow();
        RecyclerView rv = bank.findViewById(R.id.rv_books);
        // With no card bound, row 0 is the entry that opens the add form.
        row(rv, 0).performClick();
        MineBankAddActivity add = TestServer.follow();
        type(add, R.id.et_bankName, "招商银行");
        type(add, R.id.et_bankCode, "6225880012345678");
        add.findViewById(R.id.bt_add).performClick();
        // The form needs bank name, number and holder name, so the missing holder is refused.
        assertEquals("请填写完整的银行卡信息", toast());
        type(add, R.id.et_userName, "张三");
        add.findViewById(R.id.bt_add).performClick();
        TestServer.waitFor(add::isFinishing);
        assertEquals("添加成功", toast());

        // Resuming the bank list makes it load its cards again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(bank);
        // The new card plus one other row.
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("6225880012345678", text(row(rv, 0), R.id.bankCode));
        assertEquals("张三", text(row(rv, 0), R.id.userName));
    }

    @Test
    public void withdrawCashSendsTheAmountWithTheFirstCard() {
        TestServer.login("13900000004");
        // 120 of cash is credited; the second login loads it into MyApp.user.
        TestServer.server.credit(MyApp.user.id, "availablemoney", 120);
        TestServer.login("13900000004");
        HomeActivity home = mine();
        bindCard(home);
        home.findViewById(R.id.llDCount).performClick();
        TaskWithdrawActivity w = TestServer.follow();
        assertEquals("120.0", text(w, R.id.availablemoney));
        assertEquals("张三 6225880012345678 招商银行", text(w, R.id.tvCard));
        // tx1 asks for 50, so the balance drops to 70 and 50 is frozen until approval.
        w.findViewById(R.id.tx1).performClick();
        TestServer.waitFor(w::isFinishing);
        assertEquals("提现成功，请等待审核后入帐", toast());
        assertEquals(70.0, MyApp.user.availablemoney, 0.001);
        assertEquals(50.0, MyApp.user.freezemoney, 0.001);
    }

    @Test
    public void withdrawCashRefusesBadAmountsAndAsksForAPhone() {
        loginWx("wx-money-5");
        TestServer.server.credit(MyApp.user.id, "availablemoney", 60);
        loginWx("wx-money-5");
        HomeActivity home = mine();
        bindCard(home);
        home.findViewById(R.id.llDCount).performClick();
        TaskWithdrawActivity w = TestServer.follow();
        // Each pair is the typed text and the toast it must give: empty, under the 50 minimum, and
        // over the 60 balance.
        String[][] refused = {{"", "请输入提现金额"}, {"49", "提现金额不得少于50元"}, {"61", "当前可提现金额60.0元。小于61元，去做任务吧"}};
        for (String[] r : refused) {
            type(w, R.id.et_code, r[0]);
            w.findViewById(R.id.tx3).performClick();
            assertEquals(r[1], toast());
        }
        // tx2 asks for 100, above the 60 balance.
        w.findViewById(R.id.tx2).performClick();
        assertEquals("当前可提现金额60.0元。小于100元，去做任务吧", toast());
        // A WeChat account has no phone, so the phone row is shown.
        assertEquals(View.VISIBLE, w.findViewById(R.id.llPhone).getVisibility());
        type(w, R.id.et_code, "60");
        // An allowed amount still needs a bound phone, so the screen opens the phone change.
        w.findViewById(R.id.tx3).performClick();
        assertEquals(ModifyPhoneActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawCoinsFromTheVideoTabRefusesPastTheBalance() {
        TestServer.login("13900000006");
        // 150000 plus 1000 for registering is 151000 coins, shown as 15.1.
        TestServer.server.credit(MyApp.user.id, "totcount", 150000);
        TestServer.login("13900000006");
        HomeActivity home = mine();
        bindCard(home);
        // The bottom button of the second tab opens coin withdrawal.
        home.setSelect2();
        TestServer.settle(300);
        home.findViewById(R.id.tv_bottom).performClick();
        WithdrawActivity w = TestServer.follow();
        assertEquals("15.1", text(w, R.id.availablemoney));
        // tx3 asks for 30, above 15.1.
        w.findViewById(R.id.tx3).performClick();
        assertEquals("当前可提现金额15.1元。小于30元，去做任务吧", toast());
        // tx2 asks for 15, which costs 150000 coins and is logged as -150000.
        w.findViewById(R.id.tx2).performClick();
        TestServer.waitFor(w::isFinishing);
        assertEquals("提现成功，请等待审核后入帐", toast());
        assertEquals(-150000, newest("money/getCountLogs").getIntValue("count"));
    }

    @Test
    public void vipUpgradeCopiesTheBankAndSendsPriceLessBalance() {
        TestServer.login("13900000007");
        // 5 rewards and the registration give 11000 coins, all changed to 1.1 of cash.
        earn(5, 0, 11);
        TestServer.login("13900000007");
        mine().findViewById(R.id.lluser).performClick();
        TestServer.<MineActivity>follow().findViewById(R.id.llViplevel).performClick();
        TaskDepositActivity d = TestServer.follow();
        TestServer.waitFor(() -> text(d, R.id.bankName).contains("中国工商银行"));
        assertEquals("升级：Lv1白银会员", text(d, R.id.vName));
        // Tapping the card number copies it with a space after every four digits.
        d.findViewById(R.id.llbankCode).performClick();
        assertEquals("卡号已复制", toast());
        assertEquals("6222 0000 1234 5678", clip());
        // ll3 copies the amount to pay: the 200 price less 1.1 of cash is 198.9, given as 199.
        d.findViewById(R.id.ll3).performClick();
        assertEquals("199", clip());
        // A single-character name padded with spaces is refused.
        type(d, R.id.etName, " 王 ");
        d.findViewById(R.id.submit).performClick();
        assertEquals("请输改转帐户名", toast());
        type(d, R.id.etName, "王五");
        d.findViewById(R.id.submit).performClick();
        TestServer.waitFor(d::isFinishing);
        assertEquals("提交成功，请等待审核后升级", toast());
        assertEquals(199, newest("task/getDepositList").getIntValue("amount"));
        // The deposit is logged as a pending upgrade to level 1.
        assertEquals("升级VIP1（待审核）", newest("task/getDepositList").getString("ctype"));
    }

    @Test
    public void rechargeFromItsIntentSendsTheTypedAmount() {
        TestServer.login("13900000008");
        RechargeActivity r = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        TestServer.waitFor(() -> text(r, R.id.bankName).contains("中国工商银行"));
        type(r, R.id.etName, "李四");
        // A fractional amount is refused, while the whole 300 below passes.
        type(r, R.id.etMoney, "12.5");
        r.findViewById(R.id.submit).performClick();
        assertEquals("请输正确的充值金额", toast());
        type(r, R.id.etMoney, "300");
        r.findViewById(R.id.submit).performClick();
        TestServer.waitFor(r::isFinishing);
        assertEquals("充值（待审核）", newest("task/getDepositList").getString("ctype"));
        assertEquals(300, newest("task/getDepositList").getIntValue("amount"));
    }

    @Test
    public void balanceRecordsFromTheirIntentListTheDeposits() {
        TestServer.login("13900000009");
        TestServer.call("userApi/task/taskDeposit", "{\"bankid\":\"1\",\"amount\":\"80\",\"userName\":\"李四\",\"viplevel\":\"\"}", MyApp.token);
        RecLogActivity r = Robolectric.buildActivity(RecLogActivity.class).setup().get();
        // The pending 80 is not yet in the shown balance.
        assertEquals("0.0", text(r, R.id.availablemoney));
        RecyclerView rv = r.findViewById(R.id.recyclerView);
        // One deposit row plus the footer.
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("充值（待审核）", text(row(rv, 0), R.id.ctype));
        assertEquals("+80.0", text(row(rv, 0), R.id.amount));
    }

    @Test
    public void appDownloadsDownloadInstallAndRewardOnReturn() {
        TestServer.login("13900000010");
        // Granted up front so the screen goes on without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Lets the install step start the installer directly.
        pm.setCanRequestPackageInstalls(true);
        // Removing any earlier file makes the first row start out not downloaded.
        new File(DownActivity.DOWNLOAD_PATH, "app.apk").delete();
        ActivityController<DownActivity> c = Robolectric.buildActivity(DownActivity.class).setup();
        RecyclerView rv = c.get().findViewById(R.id.recyclerView);
        TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("立即下载", text(row(rv, 0), R.id.tx_down));
        row(rv, 0).findViewById(R.id.tx_down).performClick();
        TestServer.waitFor(() -> "安装".equals(text(row(rv, 0), R.id.tx_down)));
        row(rv, 0).findViewById(R.id.tx_down).performClick();
        Intent install = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is shared through the app's file provider under its app folder.
        assertTrue(install.getData().toString().startsWith("content://com.melmemex.book.provider/external_files/app/"));

        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.reader";
        app.applicationInfo = new ApplicationInfo();
        // Once the package is installed, the resume below finds it and pays the reward.
        pm.installPackage(app);
        c.pause().resume();
        // 1000 for registering plus the 2000 reward gives 3000.
        TestServer.waitFor(() -> MyApp.user.totcount == 3000);
        assertEquals("恭喜获得2000金币", toast());
        // The row now offers to open the installed app.
        assertEquals("打开", text(row(rv, 0), R.id.tx_down));
    }

    /**
     * The tall screen lays out all nine rows at once, so every row's icon load starts.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp")
    public void anAppIconStillShowsAfterFiveIconHostsStall() throws Exception {
        // An icon host that answers with headers, then sends no body until the test ends.
        CountDownLatch end = new CountDownLatch(1);
        // Each stalled request holds a thread until the latch opens, so the host needs a pool that
        // grows.
        ExecutorService threads = Executors.newCachedThreadPool();
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.setExecutor(threads);
        host.createContext("/", ex -> {
            // The headers promise 1000 bytes, so a client keeps waiting for the body.
            ex.sendResponseHeaders(200, 1000);
            try {
                end.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        host.start();
        // Five apps whose icons stall, then one whose icon the server has (new to the image cache).
        JSONArray apps = TestServer.start().store().getJSONArray("appdowns");
        // The server's own app list is changed in place, so the added rows must be removed
        // afterwards.
        List<Object> added = new ArrayList<>();
        for (int i = 0; i <= 5; i++) {
            // Each copy keeps the first app's other fields and gets its own icon.
            JSONObject app = apps.getJSONObject(0).clone();
            // Indexes 0 to 4 point at the stalling host; index 5 uses a path on the server.
            app.put("advIcon", i < 5 ? "http://127.0.0.1:" + host.getAddress().getPort() + "/icon/" + i + ".png" : "img/icon" + System.nanoTime() + ".png");
            added.add(app);
        }
        // Put at the front, so the stalled five take positions 0 to 4 and the sixth takes 5; with
        // the 3 stored apps that makes 9 rows.
        apps.addAll(0, added);
        try {
            TestServer.login("13900000011");
            RecyclerView rv = Robolectric.buildActivity(DownActivity.class).setup().get().findViewById(R.id.recyclerView);
            TestServer.waitFor(() -> rv.getAdapter().getItemCount() == 9);
            // Drains the main looper so every row is bound and its icon load begun.
            shadowOf(Looper.getMainLooper()).idle();
            ImageView icon = rv.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.iv_photo);
            // Passes only if this icon loads while the five requests before it are still held.
            TestServer.waitFor(() -> icon.getDrawable() != null);
        } finally {
            // Restores the shared list, then opens the latch so the handlers close their exchanges
            // before the host stops.
            apps.removeAll(added);
            end.countDown();
            host.stop(0);
            threads.shutdown();
        }
    }
}
