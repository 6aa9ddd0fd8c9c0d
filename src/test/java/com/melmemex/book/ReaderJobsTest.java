/*
 * Drives the book reader under Robolectric on a 320×480 dp screen with native graphics, reaching
 * it as a user does: home screen, then book 21's detail screen or the shelf, then
 * BookReadActivity. Every test talks to TestServer for books, chapters, adverts and coins, and
 * several also fill or read MyApp's databases and settings directly. All interaction goes through
 * the helpers at the end. touch sends timed MotionEvents, and swipe and tap build gestures from
 * it. frames draws the whole window repeatedly, because the reader paginates only while drawn.
 * Pages are read by taking the ScanView child with no sideways translation and reading its visible
 * text views.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.bookdeitail.BookDeitailActivity;
import com.melmemex.book.activity.bookread.BookReadActivity;
import com.melmemex.book.activity.bookread.ScanView;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.Chapter;
import com.melmemex.book.net.HttpClient;
import com.melmemex.book.net.ReqUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import server.StubServer;

/** Issue 6, the reader. Book 21 of the server stand-in has three chapters of several pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest {
    /**
     * The book's id, used in server paths and, as a string, as the key of its records in the book
     * and chapter databases.
     */
    static final int SNID = 21;
    /**
     * Titles in chapter order: index n is the title of chapter number n on the server and in the
     * chapter store.
     */
    static final String[] TITLES = {"第一章 灯铺", "第二章 夜渡", "第三章 归灯"};

    /**
     * Controller of the home screen built by home(), kept paused so openFromShelf can resume it to
     * use the shelf and pause it again.
     */
    private ActivityController<HomeActivity> home;

    /**
     * Reads chapter 1 from the detail screen on Wi-Fi and pages into chapter 2, then turns back
     * over the advert placed before it and toggles the menu. It then pages on to the second
     * advert, whose video is attached only while that advert is the page on top.
     */
    @Test
    public void readsAndPagesThroughChaptersFromTheDetailScreen() throws Exception {
        wifi();
        BookReadActivity r = readFromDetail();
        ScanView sv = r.findViewById(R.id.scanview);
        String[] text = {chapterText(0), chapterText(1)};
        assertEquals(TITLES[0], text(page(sv), R.id.chapter));
        // The first page's content view holds the full chapter text, and reading it also put the
        // text into the chapter database.
        assertEquals(text[0], text(page(sv), R.id.content));
        assertEquals(text[0], stored(0));

        // the pages after the first, put together, end the chapter without gap or overlap
        List<String> pages = new ArrayList<>();
        // forward counts the swipes made since the first page; it is added to the later turns to
        // check the advert spacing.
        int forward = 1;
        // Each check swipes once, and the loop ends on the first page with a visible chapter
        // heading. When it ends there, forward equals the swipes taken, capped at 20 in case the
        // next chapter never comes.
        for (; forward < 20 && text(page(swipe(r, true)), R.id.chapter).isEmpty(); forward++) {
            pages.add(text(page(sv), R.id.content));
        }
        String rest = String.join("", pages);
        // pages.size() > 1 keeps the suffix check from passing on a single page.
        assertTrue(pages.size() > 1 && rest.length() < text[0].length() && text[0].endsWith(rest));
        assertEquals(TITLES[1], text(page(sv), R.id.chapter));
        assertEquals(text[1], text(page(sv), R.id.content));
        // With the second of three chapters shown, the bar reads 2 × 1000 / 3 = 666 on its
        // 1000-step scale.
        assertEquals(2 * 1000 / 3, r.<SeekBar>findViewById(R.id.sb).getProgress());

        // back across the chapter's start: an advert, then the last pages of chapter 1
        assertEquals(HomeActivity.instance.advs.get(0).advName, text(page(swipe(r, false)), R.id.appname));
        // The next two back turns give the last and the second-to-last pages seen on the way
        // forward, in reverse order.
        assertEquals(pages.get(pages.size() - 1), text(page(swipe(r, false)), R.id.content));
        assertEquals(pages.get(pages.size() - 2), text(page(swipe(r, false)), R.id.content));

        // a tap that is no turn shows the menu, and hides it again
        tap(sv);
        assertEquals(View.VISIBLE, r.findViewById(R.id.rltop).getVisibility());
        tap(sv);
        assertEquals(View.GONE, r.findViewById(R.id.rltop).getVisibility());

        // after 8 turns the next chapter's start brings the next advert, its video playing on Wi-Fi
        int turns = 0;
        while (!isAdvert(page(sv)) && turns++ < 30) swipe(r, true);
        // After the loop, turns is the number of forward swipes since chapter 2's first page.
        // Together with forward, it must exceed 8 before the second advert appears.
        View adv = page(sv);
        assertTrue(isAdvert(adv) && forward + turns > 8);
        assertEquals(HomeActivity.instance.advs.get(1).advName, text(adv, R.id.appname));
        // The video container holds one child and the image view is hidden, because wifi() marked
        // the network as Wi-Fi at the start.
        assertEquals(1, adv.<RelativeLayout>findViewById(R.id.rlsv).getChildCount());
        assertEquals(View.GONE, adv.findViewById(R.id.iv).getVisibility());
        assertEquals(TITLES[2], text(page(swipe(r, true)), R.id.chapter));
        // adv still refers to the advert page after it is turned away, and its container is now
        // empty, so the player exists only while the advert is shown.
        assertEquals(0, adv.<RelativeLayout>findViewById(R.id.rlsv).getChildCount());
    }

    /**
     * Jumps between chapters of a book opened from the shelf, using the menu's previous and next
     * buttons, the seek bar and the chapter drawer. It then checks that the last jump is written
     * to the book record.
     */
    @Test
    public void jumpsChaptersFromTheShelf() throws Exception {
        shelve();
        BookReadActivity r = openFromShelf();
        ScanView sv = r.findViewById(R.id.scanview);
        // The tap opens the menu so its buttons are shown before they are clicked.
        tap(sv);
        click(r, R.id.tv_pre);
        assertEquals("已是第一章", toast());
        click(r, R.id.tv_next);
        assertEquals(TITLES[1], text(page(sv), R.id.chapter));
        click(r, R.id.tv_next);
        assertEquals(TITLES[2], text(page(sv), R.id.chapter));
        click(r, R.id.tv_next);
        assertEquals("已是最后章", toast());

        SeekBar sb = r.findViewById(R.id.sb);
        assertEquals(999, sb.getProgress());
        // Pressing and releasing at the left padding, the start of the track, sets progress 0,
        // which maps to the first chapter.
        float y = sb.getHeight() / 2f, x = sb.getPaddingLeft();
        touch(sb, MotionEvent.ACTION_DOWN, x, y);
        touch(sb, MotionEvent.ACTION_UP, x, y);
        // frames lets the jump's pagination run before the page is read.
        frames(r);
        assertEquals(TITLES[0], text(page(sv), R.id.chapter));

        click(r, R.id.tv_directory);
        RecyclerView rv = r.findViewById(R.id.rv_hot);
        assertTrue(r.<DrawerLayout>findViewById(R.id.dl).isDrawerOpen(r.findViewById(R.id.ll_chaptersPage)));
        // The sort label and the list's reverse layout change together on each click. The adapter
        // positions used below do not depend on the direction.
        TextView sort = click(r, R.id.tx_sort);
        assertEquals("正序", sort.getText().toString());
        assertTrue(((LinearLayoutManager) rv.getLayoutManager()).getReverseLayout());
        click(r, R.id.tx_sort);
        assertEquals("倒序", sort.getText().toString());
        // Row 2 is the third chapter. The chapter shown at this point is index 0, and row 0's text
        // colour differs from row 2's.
        TextView row = (TextView) rv.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(TITLES[2], row.getText().toString());
        assertNotEquals(((TextView) rv.findViewHolderForAdapterPosition(0).itemView).getCurrentTextColor(), row.getCurrentTextColor());
        row.performClick();
        frames(r);
        assertEquals(TITLES[2], text(page(sv), R.id.chapter));
        // The stored book record holds the index of the chapter jumped to.
        assertEquals(2, MyApp.instance.mBookInfoDB.getById("" + SNID).getCurIndex());
    }

    /**
     * Pressing and releasing the seek bar exactly on its thumb must leave the reader in the same
     * chapter.
     */
    @Test
    public void touchingTheSeekBarWithoutMovingItKeepsTheChapter() throws Exception {
        // a fourth chapter: the first one ends at a quarter of the bar, where the seek handlers begin the second
        JSONArray chs = ReflectionHelpers.<Map<Integer, JSONArray>>getField(TestServer.start(), "chapters").get(SNID);
        // A clone of the third chapter, retitled, so only the title marks it as new.
        JSONObject fourth = chs.getJSONObject(2).clone();
        fourth.put("title", "第四章 灯尽");
        chs.add(fourth);
        try {
            BookReadActivity r = readFromDetail();
            tap(r.findViewById(R.id.scanview));
            SeekBar sb = r.findViewById(R.id.sb);
            // on the thumb, at a whole pixel as a touch screen reports it
            float y = sb.getHeight() / 2f, x = Math.round(sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) * sb.getProgress() / 1000f);
            touch(sb, MotionEvent.ACTION_DOWN, x, y);
            touch(sb, MotionEvent.ACTION_UP, x, y);
            frames(r);
            // Both the menu's chapter title and the page heading must still name the first
            // chapter.
            assertEquals(TITLES[0], r.<TextView>findViewById(R.id.tx_chapTitle).getText().toString());
            assertEquals(TITLES[0], text(page(r.findViewById(R.id.scanview)), R.id.chapter));
        } finally {
            // Removes the added chapter whatever the outcome, so the list has three chapters
            // again.
            chs.remove(fourth);
        }
    }

    /**
     * A chapter answer that lands after the reader has jumped further must be stored under the
     * chapter it belongs to, not the one on screen when it arrives.
     */
    @Test
    public void aChapterAnswerThatComesAfterAJumpIsSavedWithItsOwnIndex() throws Exception {
        shelve();
        // Chapter 2 is put in the chapter store so it can show without waiting for the server.
        store(2);
        StubServer up = TestServer.server;
        // The server is down while the reader opens, so chapter 1 is not fetched ahead.
        up.stop();
        BookReadActivity r;
        try {
            r = openFromShelf();    // chapter 1 can't be fetched in the background
        } finally {
            // A new server on the same port, so the app's base address reaches it again; the
            // finally block runs even if opening fails.
            TestServer.server = StubServer.start(up.port());
        }
        // 下一章 twice: chapter 1 is asked for, then stored chapter 2 shows before its answer comes
        r.findViewById(R.id.tv_next).performClick();
        r.findViewById(R.id.tv_next).performClick();
        // Waits for the late answer for chapter 1 to reach the screen before reading the saved
        // book.
        TestServer.waitFor(() -> TITLES[1].equals(text(page(r.findViewById(R.id.scanview)), R.id.chapter)));
        Book saved = MyApp.instance.mBookInfoDB.getById("" + SNID);
        assertEquals(TITLES[1], saved.getCurTitle());
        assertEquals(1, saved.getCurIndex());
    }

    /**
     * Two next clicks with no drawing between them, then two rounds of frames. A forward turn must
     * land inside chapter 3, showing that the second pagination request was carried out after the
     * first.
     */
    @Test
    public void aChapterJumpedToWhileAnotherIsPaginatedIsPaginatedAfterIt() throws Exception {
        TestServer.start();
        // All three chapters are stored, so pagination waits on no network.
        for (int n = 0; n < 3; n++) store(n);
        BookReadActivity r = readFromDetail();
        // 下一章 twice at once: chapter 2's pagination is asked for while chapter 1's runs
        r.findViewById(R.id.tv_next).performClick();
        r.findViewById(R.id.tv_next).performClick();
        frames(r);
        frames(r);
        ScanView sv = swipe(r, true);
        // An empty heading means a page after the chapter's first, and its text must be a piece of
        // chapter 3.
        assertEquals("", text(page(sv), R.id.chapter));
        assertTrue(chapterText(2).contains(text(page(sv), R.id.content)));
    }

    /**
     * Day/night and script choices made in the settings bar are written to settings and restored
     * after MyApp is created again.
     */
    @Test
    public void daylightAndScriptSettingsAreKeptAcrossStarts() throws Exception {
        BookReadActivity r = readFromDetail();
        tap(r.findViewById(R.id.scanview));
        click(r, R.id.tv_set);
        assertEquals(View.VISIBLE, r.findViewById(R.id.llBottomSet).getVisibility());
        // Before any click: the first day/night label, background 0xFFD8E3CC and the first script
        // label.
        check(r, "夜晚", 0xFFD8E3CC, "繁");
        click(r, R.id.tv_dayornight);
        click(r, R.id.tv_fj);
        // One click on each toggles both labels and changes the page background to 0xFF161616.
        check(r, "白天", 0xFF161616, "简");
        r.finish();

        MyApp.instance.onCreate();    // the app starts again and reads its settings
        // A new reader built from the same intent must show the toggled state.
        BookReadActivity again = open(Robolectric.buildActivity(BookReadActivity.class, r.getIntent()).setup().get());
        check(again, "白天", 0xFF161616, "简");
        // The script choice lives in MyApp.isTraditional, which is true after the toggle; the
        // label then shows the other script's name.
        assertTrue(MyApp.instance.isTraditional);
    }

    /**
     * A logged-in reader sits one second short of 180. One turn after two seconds on the page pays
     * 200 coins, and the count starts again.
     */
    @Test
    public void aLoggedInReadersTurnsEarnCoinsAtThreeMinutes() throws Exception {
        TestServer.login("13900000066");
        int coins = MyApp.user.totcount;
        MyApp.mSetEdit.putInt("account_read_time", 179).commit();
        BookReadActivity r = readFromDetail();
        ProgressBar prb = r.findViewById(R.id.prb);
        // The bar shows 30 plus the seconds scaled to 70 over 180: 30 + 179 × 70 / 180 = 30 + 69 =
        // 99 with integer division.
        assertEquals(30 + 179 * 70 / 180, prb.getProgress());
        // Moving the page's start time back two seconds makes the turn count two seconds read.
        r.beginReadTime -= 2;    // two seconds on the page
        swipe(r, true);
        // The reward is paid in the background, so the test waits for the user's total to change.
        TestServer.waitFor(() -> MyApp.user.totcount > coins);
        assertEquals(coins + 200, MyApp.user.totcount);
        assertEquals("获得200", toast());
        // After 181 seconds and one payment, the kept time is 1 or 2 seconds (1.5 ± 0.5).
        assertEquals(1.5, readTime(), 0.5);
        assertEquals(30 + readTime() * 70 / 180, prb.getProgress());
        // The server's total agrees with the client's.
        assertEquals(coins + 200, serverCoins());
    }

    @Test
    public void readingTimeGrowsAMinuteATurnAtMostAndIsKeptBelowThreeMinutes() throws Exception {
        BookReadActivity guest = readFromDetail();
        // A guest has no reading progress bar.
        assertEquals(View.GONE, guest.findViewById(R.id.rlprb).getVisibility());

        TestServer.login("13900000067");
        int coins = MyApp.user.totcount;
        MyApp.mSetEdit.putInt("account_read_time", 100).commit();
        // A new reader for the logged-in user, built from the guest's book intent.
        ActivityController<BookReadActivity> c = Robolectric.buildActivity(BookReadActivity.class, guest.getIntent()).setup();
        BookReadActivity r = open(c.get());
        r.beginReadTime -= 600;    // ten minutes on one page
        swipe(r, true);
        // Ten minutes on one page add at most 60 seconds: 100 + 60 = 160.
        assertEquals(160, readTime(), 1);
        // 30 + 160 × 70 / 180 = 30 + 62 = 92.
        assertEquals(30 + readTime() * 70 / 180, r.<ProgressBar>findViewById(R.id.prb).getProgress());
        c.pause().stop().destroy();
        // Destroying the reader writes the count back to account_read_time.
        assertEquals(readTime(), MyApp.mSettings.getInt("account_read_time", 0));
        // 160 is under 180, so nothing was paid.
        assertEquals(coins, serverCoins());

        // after ten rewards today the time is dropped and the server is not asked
        MyApp.user.books = 10;
        // books = 10 with today's date in yyyyMMdd marks the user as having had ten rewards today.
        MyApp.user.bookdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        BookReadActivity capped = open(Robolectric.buildActivity(BookReadActivity.class, guest.getIntent()).setup().get());
        capped.beginReadTime -= 600;
        swipe(capped, true);
        // The time is dropped rather than added, and the server total is unchanged.
        assertEquals(0, readTime());
        assertEquals(coins, serverCoins());
    }

    /**
     * Back turns on the book's first page, and forward turns on the last page of its last chapter,
     * leave the page in place.
     */
    @Test
    public void turnsStopAtTheBooksFirstAndLastPage() throws Exception {
        BookReadActivity r = readFromDetail();
        ScanView sv = r.findViewById(R.id.scanview);
        View first = page(sv);
        // page returns the very same view, so nothing was turned.
        assertEquals(first, page(swipe(r, false)));
        assertEquals(TITLES[0], text(first, R.id.chapter));

        click(r, R.id.tv_next);
        click(r, R.id.tv_next);
        // Two next clicks reach the last chapter, and lastPage turns until the page stops
        // changing.
        String end = lastPage(r);
        assertTrue(chapterText(2).endsWith(end));
        // On a later page the chapter title shows in the title view, not the chapter heading.
        assertEquals(TITLES[2], text(page(sv), R.id.title));
    }

    /**
     * With the server down, the stored first chapter is read and turns stop at its end. The next
     * chapter then fails with a retry view, and a tap on the overlay loads it once the server is
     * back.
     */
    @Test
    public void storedTextIsReadWhileTheServerIsDownAndAFailedChapterRetriesOnATap() throws Exception {
        shelve();
        String[] text = {chapterText(0), chapterText(1)};
        StubServer up = TestServer.server;
        up.stop();
        try {
            BookReadActivity r = openFromShelf();
            ScanView sv = r.findViewById(R.id.scanview);
            // With the server stopped, the text shown must come from what the app kept.
            assertEquals(text[0], text(page(sv), R.id.content));
            View overlay = r.findViewById(R.id.rl_progress);
            // No loading overlay while stored text is shown.
            assertEquals(View.GONE, overlay.getVisibility());
            // the next chapter can't load, so turns stop at this chapter's last page
            String end = lastPage(r);
            // end differs from the whole text, so the chapter spans more than one page.
            assertTrue(text[0].endsWith(end) && !end.equals(text[0]));

            tap(sv);
            click(r, R.id.tv_next);
            // The failed fetch shows the overlay with its retry view, and nothing is stored for
            // chapter 2.
            TestServer.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, r.findViewById(R.id.ll_ref).getVisibility());
            assertNull(stored(1));

            TestServer.server = StubServer.start(up.port());
            // A tap on the overlay retries the fetch against the restarted server.
            overlay.performClick();
            TestServer.waitFor(() -> overlay.getVisibility() == View.GONE);
            frames(r);
            assertEquals(TITLES[1], text(page(sv), R.id.chapter));
            assertEquals(text[1], stored(1));
        } finally {
            // Restarts the server only if the test stopped before doing so itself.
            if (TestServer.server == up) TestServer.server = StubServer.start(up.port());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Home as a user starts it, then left for the next screen. */
    private void home() {
        // Starts the server and builds home through resume, then pauses it. It waits until the
        // advert list is filled, because the reader's advert pages read it.
        TestServer.start();
        home = Robolectric.buildActivity(HomeActivity.class).setup().pause();
        TestServer.waitFor(() -> home.get().advs.size() > 0);
    }

    /** Book 21's detail screen as the book store opens it, once its chapters and first text are in. */
    private BookDeitailActivity detail() throws Exception {
        home();
        // The book is found with the server's search call on its title, and the first result
        // becomes the Book extra.
        Book book = JSON.parseArray(TestServer.call("bookApi/bookGest/searchBooks?keyword=" + URLEncoder.encode("长河灯影", "UTF-8"),
                null, null).getString("result"), Book.class).get(0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BookDeitailActivity.class).putExtra("book", book);
        BookDeitailActivity d = Robolectric.buildActivity(BookDeitailActivity.class, i).setup().get();
        // The private fields asChapter and conent are read through reflection; once both are set,
        // the chapter list and the first text are loaded.
        TestServer.waitFor(() -> loaded(d, "asChapter") && loaded(d, "conent"));
        return d;
    }

    private static boolean loaded(BookDeitailActivity d, String field) {
        return org.robolectric.util.ReflectionHelpers.getField(d, field) != null;
    }

    private BookReadActivity readFromDetail() throws Exception {
        // The read button starts the reader. TestServer.follow returns that started activity, and
        // open then settles and draws it.
        detail().findViewById(R.id.tx_readbook).performClick();
        return open(TestServer.follow());
    }

    /** Adds the book to the shelf from its detail screen. */
    private void shelve() throws Exception {
        BookDeitailActivity d = detail();
        d.findViewById(R.id.tx_acptBook).performClick();
        // The detail screen is closed so the shelf on home is used next.
        d.finish();
    }

    private BookReadActivity openFromShelf() {
        // Home is resumed and drawn so the shelf's first row has a view holder to click, then
        // paused again as the reader opens.
        HomeActivity h = home.resume().get();
        frames(h);
        RecyclerView shelf = h.findViewById(R.id.recyclerView);
        shelf.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll).performClick();
        home.pause();
        return open(TestServer.follow());
    }

    private static BookReadActivity open(BookReadActivity r) {
        // Settles TestServer for 300 ms before drawing, so the first page is paginated from loaded
        // text.
        TestServer.settle(300);
        frames(r);
        return r;
    }

    private static void wifi() {
        // Marks the active network as connected Wi-Fi, the case in which advert pages play video.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The screen draws as a device's does between events; MyTextView paginates while it is drawn. */
    private static void frames(Activity a) {
        // The bitmap matches the window size. Each of the 12 rounds runs the main looper's pending
        // tasks and then draws, so work posted by one draw is handled before the next. The final
        // idle runs what the last draw posted.
        View decor = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            decor.draw(new Canvas(bm));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view, draws, and returns the view typed as the caller wants.
     */
    private static <T extends View> T click(Activity a, int id) {
        T v = a.findViewById(id);
        v.performClick();
        frames(a);
        return v;
    }

    /** A drag across most of the page: to the left turns forward, to the right back. */
    private static ScanView swipe(BookReadActivity r, boolean forward) {
        ScanView sv = r.findViewById(R.id.scanview);
        // Forward drags from 85% of the width to 15%, and backward does the reverse; on a 320 px
        // wide view that is 272 to 48.
        float w = sv.getWidth(), y = sv.getHeight() / 2f, from = forward ? w * 0.85f : w * 0.15f, to = w - from;
        touch(sv, MotionEvent.ACTION_DOWN, from, y);
        // A first move a quarter of the way, (3·from + to) / 4, followed by frames, so the page
        // being pulled in is drawn and paginated before the drag ends.
        touch(sv, MotionEvent.ACTION_MOVE, (from * 3 + to) / 4, y);
        frames(r);
        touch(sv, MotionEvent.ACTION_MOVE, to, y);
        touch(sv, MotionEvent.ACTION_UP, to, y);
        // 300 ms of looper time let the turn's animation finish before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        frames(r);
        return sv;
    }

    private static void tap(ScanView sv) {
        touch(sv, MotionEvent.ACTION_DOWN, sv.getWidth() / 2f, sv.getHeight() / 2f);
        touch(sv, MotionEvent.ACTION_UP, sv.getWidth() / 2f, sv.getHeight() / 2f);
        // 500 ms pass so the tap has fully settled before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View v, int action, float x, float y) {
        // Each event is stamped at least 20 ms after the previous one on the test clock.
        SystemClock.sleep(20);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Turns forward until the page stays, and returns its text. */
    private static String lastPage(BookReadActivity r) {
        ScanView sv = r.findViewById(R.id.scanview);
        String end = null;
        // Stops when a swipe leaves the content unchanged, or after 20 swipes. end holds the
        // content seen before the last swipe.
        for (int i = 0; i < 20 && !text(page(sv), R.id.content).equals(end); i++) {
            end = text(page(sv), R.id.content);
            swipe(r, true);
        }
        return end;
    }

    /** The page on top. */
    private static View page(ScanView sv) {
        for (int i = 0; i < sv.getChildCount(); i++) {
            // Only a child with translation exactly 0 counts; if none has it, the test fails
            // rather than read a page mid-turn.
            if (sv.getChildAt(i).getTranslationX() == 0) return sv.getChildAt(i);
        }
        throw new AssertionError("no page in place");
    }

    private static boolean isAdvert(View page) {
        return page.findViewById(R.id.llAdv).getVisibility() == View.VISIBLE;
    }

    private static String text(View page, int id) {
        TextView t = page.findViewById(id);
        // A hidden view reads as an empty string, which is how the tests tell a chapter's first
        // page from later ones.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** The day/night label, the page colour and the script label. */
    private static void check(BookReadActivity r, String day, int color, String script) {
        assertEquals(day, r.<TextView>findViewById(R.id.tv_dayornight).getText().toString());
        // The page background must be a ColorDrawable, or the cast fails.
        assertEquals(color, ((ColorDrawable) page(r.findViewById(R.id.scanview)).getBackground()).getColor());
        assertEquals(script, r.<TextView>findViewById(R.id.tv_fj).getText().toString());
    }

    private static String toast() {
        // The app's toasts use a custom layout, so the text is read from the tv view of the latest
        // toast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString();
    }

    private static int readTime() {
        // The seconds counted toward the next reward.
        return com.melmemex.book.base.Config.readTime;
    }

    private static int serverCoins() {
        // Asks the server directly for the user's main data and reads totcount.
        return TestServer.call("bookApi/menu/getUserMain?id=" + MyApp.user.id, null, null).getJSONObject("result").getIntValue("totcount");
    }

    /** The chapter's text as the app receives it. */
    private static String chapterText(int n) throws Exception {
        // Fetches BASE_FILE + book id + "/" + n over HTTP.
        return HttpClient.getUrl(ReqUrl.BASE_FILE + SNID + "/" + n);
    }

    /** Stores the chapter's text as a reader that has read it keeps it. */
    private static void store(int n) throws Exception {
        Chapter c = new Chapter();
        c.setBookId("" + SNID);
        c.setNumber(n);
        c.setContent(chapterText(n));
        // Keyed by the book id as a string and the chapter number.
        MyApp.instance.mChapterContDB.insert(c);
    }

    private static String stored(int n) {
        Chapter c = new Chapter();
        c.setBookId("" + SNID);
        c.setNumber(n);
        // getChapterContent fills c in place; a chapter not stored leaves the content null, as the
        // offline test expects.
        MyApp.instance.mChapterContDB.getChapterContent(c);
        return c.getContent();
    }
}
