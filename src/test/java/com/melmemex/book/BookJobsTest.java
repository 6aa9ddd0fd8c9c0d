/*
 * Walks the book features from Home as a user would, against TestServer's data: the store tab, a
 * category's paged list, search, the detail screen, the shelf and reading history. The store
 * checks cover the banner, the groups, refresh and the men's and women's pages. Helpers find views
 * by id across the whole tree, or a list row by its tx_name text, and click what a user taps.
 * Asynchronous results are awaited with TestServer.waitFor on a visible condition. Started
 * activities are read back as intents from the application's shadow, and stored state through
 * MyApp's settings and database. Tests that stop the server start a new one on the same port in a
 * finally block.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineHistoryActivity;
import com.melmemex.book.activity.SearchBookActivity;
import com.melmemex.book.activity.TypeBookActivity;
import com.melmemex.book.activity.bookdeitail.BookDeitailActivity;
import com.melmemex.book.activity.bookread.BookReadActivity;
import com.melmemex.book.activity.bookshop.FragmentBookRec;
import com.melmemex.book.activity.bookshop.ManBookRec;
import com.melmemex.book.activity.bookshop.WoManBookRec;
import com.melmemex.book.activity.fragment.ShopFragment;
import com.melmemex.book.adapter.SearchHotAdapter;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.Chapter;
import com.melmemex.book.utils.BookUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** Issue 5: book store, category, search, book detail, add to shelf, bookshelf and history, from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BookJobsTest {

    /** Opens Home with the permissions granted and the reward ticker's first poll not yet due. */
    private static ActivityController<HomeActivity> home() {
        // Permissions are granted before create() so Home's first checks find them. begTime is set
        // after create() and before start(), which replaces any value create() gave it before the
        // remaining lifecycle steps run.
        TestServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create();
        c.get().begTime = Integer.MAX_VALUE / 2;
        return c.start().postCreate(null).resume().visible();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted layout or fragment work,
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Takes the oldest activity start not yet read; each call consumes one, so a test reads
        // each click's intent once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Book recommended() {
        // Asks the server for the recommend list directly and takes its first book, which the
        // tests treat as snid 1, 星河剑主.
        return JSON.parseArray(TestServer.call("bookApi/bookGest/getRecommend", null, null).getString("result"), Book.class).get(0);
    }

    private static Book nextBook() {
        return (Book) next().getSerializableExtra("book");
    }

    /** Every view under root with the id, in layout order. */
    private static List<View> all(View root, int id) {
        // Parents come before their children, which gives layout order; hidden views are included
        // too.
        List<View> out = new ArrayList<>();
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Every match must be a TextView or the cast throws.
        for (View v : all(root, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static String text(View root, int id) {
        // Uses only the first match; a missing id ends in a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view a user taps on the list row whose tx_name shows the name. */
    private static View row(View list, String name) {
        // The first row whose tx_name equals the name wins. The walk climbs to the direct child of
        // the RecyclerView, the row's item view, then returns its ll child if it has one,
        // otherwise the row itself.
        for (View v : all(list, R.id.tx_name)) {
            if (!((TextView) v).getText().toString().equals(name)) continue;
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v.findViewById(R.id.ll) != null ? v.findViewById(R.id.ll) : v;
        }
        throw new AssertionError("no row " + name);
    }

    private static String toast() {
        // Reads the tv text inside the latest toast's custom view, so a toast without that view
        // fails here.
        return text(ShadowToast.getLatestToast().getView(), R.id.tv);
    }

    private static List<Integer> shelfPref() {
        // collect_books holds the shelf as a JSON array of snids; an absent key reads as an empty
        // list.
        return JSON.parseArray(MyApp.mSettings.getString("collect_books", "[]"), Integer.class);
    }

    /** Opens the 书城 tab and waits for its 推荐 page. */
    private static View store(HomeActivity home) {
        // setSelect1 shows the store tab, and the wait ends once any page in the pager has a book
        // row.
        home.setSelect1();
        idle();
        View store = home.findViewById(R.id.viewpager);
        TestServer.waitFor(() -> all(store, R.id.tx_name).size() > 0);
        return store;
    }

    /** Taps a book on the 推荐 page and opens its detail once the chapters are in. */
    private static BookDeitailActivity detail(HomeActivity home, String name) {
        // The detail is returned only once its chapter list has rows, so callers can read
        // chapter-based views at once.
        row(store(home), name).performClick();
        BookDeitailActivity d = TestServer.follow();
        RecyclerView chapters = d.findViewById(R.id.rv_hot);
        TestServer.waitFor(() -> chapters.getChildCount() > 0);
        return d;
    }

    private static View page(Class<?> cls) {
        // Goes through ShopFragment's static instance, so the store tab must have been opened; the
        // result is the page fragment's root view.
        for (Fragment f : ShopFragment.instance.getChildFragmentManager().getFragments()) if (cls.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + cls);
    }

    /** The banner page at the position, brought on screen. */
    private static View shown(ViewPager banner, int position) {
        // ViewPager keeps pages as children in no fixed order. After an instant jump, the page on
        // screen is the one whose left edge equals the scroll offset: for position 2 and width W,
        // scrollX is 2W and that page's left is 2W.
        banner.setCurrentItem(position, false);
        idle();
        for (int i = 0; i < banner.getChildCount(); i++)
            if (banner.getChildAt(i).getLeft() == banner.getScrollX()) return banner.getChildAt(i);
        throw new AssertionError("no banner page " + position);
    }

    @Test
    public void bookStoreShowsBannerPagerGroupsRefreshMoreAndBooks() throws Exception {
        HomeActivity home = home().get();
        View store = store(home);
        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0);
        // The banner's pager is the banner view's first child, and its adapter only appears after
        // the advert reply, hence the wait for three pages.
        TestServer.waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
        // taps by appname: 加入官方群 → the group dialog, 阅读赚金币 → search, 看视频领金币 → the video tab
        shown(banner, 0).performClick();
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rcode)).getText().toString().isEmpty());
        // Dismissed so that later latest-dialog lookups do not return the group dialog.
        ShadowDialog.getLatestDialog().dismiss();
        shown(banner, 2).performClick();
        assertEquals(SearchBookActivity.class.getName(), next().getComponent().getClassName());
        shown(banner, 1).performClick();
        assertEquals(2, home.currIndex);
        // The banner tap left Home on the video tab (currIndex 2), so the store is shown again.
        store(home);

        assertEquals(Arrays.asList("玄幻小说", "都市小说", "武侠小说", "言情小说", "古代言情"), texts(page(FragmentBookRec.class), R.id.tx_type));
        // pull to refresh picks up what changed on the server (a read count) and caches it
        TestServer.call("bookApi/bookGest/getChapter?bookId=1", null, null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(FragmentBookRec.class);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection. setRefreshing(true) first mimics the pull, so the wait below sees
        // the spinner stop.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        TestServer.waitFor(() -> !swipe.isRefreshing());
        // The cached book_rec must equal the server's current result string exactly, so it is
        // compared with a fresh call.
        assertEquals(TestServer.call("bookApi/bookGest/getRecommend", null, null).getString("result"), MyApp.mSettings.getString("book_rec", ""));

        // The first tx_press belongs to the first group, 玄幻小说, and opens that category.
        all(store, R.id.tx_press).get(0).performClick();
        Intent more = next();
        assertEquals(TypeBookActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("玄幻小说", more.getStringExtra("bookType"));
        row(store, "都市鉴宝师").performClick();
        // 都市鉴宝师 is snid 3 in the server's data.
        assertEquals(3, nextBook().getSnid());

        // the tab strip: one tab per page titled by the adapter, a tap selects its page
        ViewGroup indicator = home.findViewById(R.id.indicator);
        // Indicator children are the tab views in page order, so index 1 is the men's page and 2
        // the women's.
        assertEquals("女生", ((TextView) indicator.getChildAt(2)).getText().toString());
        indicator.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) store).getCurrentItem());
        // Each page loads on its first show, so its group count is awaited before reading titles.
        TestServer.waitFor(() -> all(page(ManBookRec.class), R.id.tx_type).size() == 3);
        assertEquals(Arrays.asList("玄幻小说", "都市小说", "武侠小说"), texts(page(ManBookRec.class), R.id.tx_type));
        indicator.getChildAt(2).performClick();
        TestServer.waitFor(() -> all(page(WoManBookRec.class), R.id.tx_type).size() == 3);
        assertEquals(Arrays.asList("言情小说", "古代言情", "青春校园"), texts(page(WoManBookRec.class), R.id.tx_type));
    }

    @Test
    public void menPageWithTwoTypesShowsBothGroupsInTheCodesOrder() {
        // the server's men's list without its 玄幻小说 books: 都市小说 and 武侠小说 are left
        List<JSONObject> taken = new ArrayList<>();
        // TestServer.start() returns the server, whose books list is edited in place. Only 玄幻小说
        // books whose remove of man succeeded are kept in taken, so the finally block restores
        // exactly those.
        for (JSONObject b : ReflectionHelpers.<List<JSONObject>>getField(TestServer.start(), "books"))
            if (b.getString("type").equals("玄幻小说") && b.getJSONArray("lists").remove("man")) taken.add(b);
        try {
            HomeActivity home = home().get();
            store(home);
            ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(1).performClick();
            // Even with one group gone, the remaining two must appear in the page's fixed order.
            TestServer.waitFor(() -> all(page(ManBookRec.class), R.id.tx_type).size() == 2);
            assertEquals(Arrays.asList("都市小说", "武侠小说"), texts(page(ManBookRec.class), R.id.tx_type));
        } finally {
            for (JSONObject b : taken) b.getJSONArray("lists").add("man");
        }
    }

    @Test
    public void aBannerBuiltFromTheCacheStaysWhenTheAdvertRequestFails() throws Exception {
        TestServer.start();
        // The cache is filled from a real advert reply for ctype 轮播, URL-encoded for the query,
        // before Home starts.
        String cached = TestServer.call("bookApi/advert/getAdverts?ctype=" + URLEncoder.encode("轮播", "UTF-8"), null, null).getString("result");
        MyApp.mSetEdit.putString("banner_advs", cached).commit();
        HomeActivity home = home().get();
        StubServer up = TestServer.server;
        // With the server stopped the advert request fails, so any banner pages must come from
        // banner_advs.
        up.stop();
        try {
            home.setSelect1();
            TestServer.settle(1000);
            ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0);
            assertEquals(3, banner.getAdapter().getCount());
        } finally {
            // A new server on the same port replaces the stopped one for the tests that follow.
            TestServer.server = StubServer.start(up.port());
        }
    }

    @Test
    public void aRefreshThatTheServerRefusesStopsTheSpinnerOnTheRecommendedAndMensPages() throws Exception {
        HomeActivity home = home().get();
        store(home);
        ((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(1).performClick();
        TestServer.waitFor(() -> all(page(ManBookRec.class), R.id.tx_type).size() == 3);
        StubServer up = TestServer.server;
        up.stop();
        // A bare HttpServer on the same port answers every path with HTTP 200 but status 1 and an
        // empty result, so refreshes get a reply that refuses them.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), up.port()), 0);
        refusing.createContext("/", ex -> {
            byte[] b = "{\"status\":1,\"message\":\"busy\",\"result\":[]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        refusing.start();
        try {
            // The men's page was opened above, so both fragments exist, and each spinner must stop
            // on this reply.
            for (Class<?> cls : Arrays.asList(FragmentBookRec.class, ManBookRec.class)) {
                SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(cls);
                swipe.setRefreshing(true);
                ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
                TestServer.waitFor(() -> !swipe.isRefreshing());
            }
        } finally {
            // stop(0) releases the port at once so the replacement server can bind it.
            refusing.stop(0);
            TestServer.server = StubServer.start(up.port());
        }
    }

    /**
     * The short h470dp screen means reaching the list's bottom takes a scroll.
     */
    @Test
    @Config(qualifiers = "h470dp")
    public void categoryLoadsTheNextPageAtTheBottomThenShowsTheEndFooter() {
        HomeActivity home = home().get();
        all(store(home), R.id.tx_press).get(0).performClick();
        TypeBookActivity type = TestServer.follow();
        assertEquals("玄幻小说", text(type.getWindow().getDecorView(), R.id.top_title));
        RecyclerView list = type.findViewById(R.id.recyclerView);
        // The first page gives 12 items. Scrolling to the last one loads the next page, reaching
        // 14, where position 12 is a book and 13 the end footer.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(13);
        idle();
        assertEquals("免费一百年", text(list.getLayoutManager().findViewByPosition(13), R.id.tv_content));
        assertEquals("八荒圣王", text(list.getLayoutManager().findViewByPosition(12), R.id.tx_name));
        list.getLayoutManager().findViewByPosition(12).performClick();
        // 八荒圣王 is snid 20.
        assertEquals(20, nextBook().getSnid());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void aNextPageThatFailedIsAskedForAgainAtTheNextScrollToTheBottom() throws Exception {
        HomeActivity home = home().get();
        all(store(home), R.id.tx_press).get(0).performClick();
        TypeBookActivity type = TestServer.follow();
        RecyclerView list = type.findViewById(R.id.recyclerView);
        // The footer is read from the list's private tvContent field, which the list's own class
        // holds.
        TextView footer = ReflectionHelpers.getField(list, "tvContent");
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 12);
        StubServer up = TestServer.server;
        up.stop();
        try {
            // Reaching the bottom with the server stopped makes the page request fail, and the
            // footer shows the error text.
            list.scrollToPosition(11);
            TestServer.waitFor(() -> footer.getText().toString().equals("加载数据出错，请查看见网络"));
        } finally {
            TestServer.server = StubServer.start(up.port());
        }
        // The list is moved away and back so that it arrives at the bottom anew, which is when the
        // next page is asked for again.
        list.scrollToPosition(0);
        idle();
        list.scrollToPosition(12);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 14);
        assertEquals("免费一百年", footer.getText().toString());
        TestServer.settle(500); // the new rows' covers arrive within this test
    }

    @Test
    public void searchShowsHotListKeepsHistoryNewestFirstAndFindsBooks() {
        HomeActivity home = home().get();
        store(home);
        home.findViewById(R.id.llsearch).performClick();
        SearchBookActivity search = TestServer.follow();
        RecyclerView hot = search.findViewById(R.id.rv_hot), his = search.findViewById(R.id.rv_his), books = search.findViewById(R.id.rv_books);
        // The hot list is awaited by a word it must contain, and 不朽凡人 must be absent from it.
        TestServer.waitFor(() -> ((SearchHotAdapter) hot.getAdapter()).getData().contains("星河剑主"));
        assertFalse(((SearchHotAdapter) hot.getAdapter()).getData().contains("不朽凡人"));
        View go = search.findViewById(R.id.tv_search_conform), back = search.findViewById(R.id.back);
        EditText key = search.findViewById(R.id.et_search_key);

        // A key of blanks counts as empty: the toast shows and nothing enters searchhisarray.
        key.setText("  ");
        go.performClick();
        assertEquals("关键词不能为空", toast());
        assertEquals("[]", MyApp.mSettings.getString("searchhisarray", "[]"));

        // Idle so the hot rows are laid out before row() looks for them.
        idle();
        row(hot, "星河剑主").performClick();
        TestServer.waitFor(() -> books.getVisibility() == View.VISIBLE && books.getChildCount() == 1);
        // back from results returns to the ll panel rather than finishing the screen.
        back.performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll).getVisibility());
        assertFalse(search.isFinishing());

        key.setText("剑");
        go.performClick();
        // 剑 matches two books, one of them 青锋行 (snid 5).
        TestServer.waitFor(() -> books.getVisibility() == View.VISIBLE && books.getChildCount() == 2);
        row(books, "青锋行").performClick();
        assertEquals(5, nextBook().getSnid());
        back.performClick();

        key.setText("没有这本书");
        go.performClick();
        // An empty result only shows a toast, yet the word still goes into history.
        TestServer.waitFor(() -> "没找到你需要的书籍".equals(toast()));
        idle();
        row(his, "星河剑主").performClick();
        TestServer.waitFor(() -> books.getVisibility() == View.VISIBLE);
        // History is newest first without duplicates. The searches give [星河剑主], then [剑, 星河剑主],
        // then [没有这本书, 剑, 星河剑主], and the history tap on 星河剑主 moves it to the front.
        assertEquals(Arrays.asList("星河剑主", "没有这本书", "剑"), JSON.parseArray(MyApp.mSettings.getString("searchhisarray", ""), String.class));
        back.performClick();

        // ll_clear empties both the stored array and the list on screen.
        search.findViewById(R.id.ll_clear).performClick();
        idle();
        assertEquals("[]", MyApp.mSettings.getString("searchhisarray", ""));
        assertEquals(0, his.getChildCount());
    }

    @Test
    public void bookDetailShowsPositionChaptersDescriptionAndOpensTheReader() {
        // A copy saved with curIndex 2 is put in the database first, so the detail picks up that
        // reading position.
        Book saved = recommended();
        saved.setCurIndex(2);
        MyApp.instance.mBookInfoDB.insert(saved);
        HomeActivity home = home().get();
        BookDeitailActivity d = detail(home, "星河剑主");
        View v = d.getWindow().getDecorView();
        assertEquals("星河剑主", text(v, R.id.tx_name));
        assertEquals("简介:少年持一柄断剑，踏上星河，寻找失落的剑道传承。", text(v, R.id.tx_desc));
        assertEquals("第一章 断剑", text(v, R.id.tx_title));
        // The chapter text loads after the list, so it is awaited by its opening words.
        TestServer.waitFor(() -> text(v, R.id.tx_content).startsWith("山村的清晨雾气很重。"));

        d.findViewById(R.id.tx_readbook).performClick();
        Intent read = next();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(2, ((Book) read.getSerializableExtra("book")).getCurIndex());
        assertTrue(d.isFinishing());

        // A second detail is opened to check the chapter tab at indicator index 1.
        BookDeitailActivity again = detail(home, "星河剑主");
        ((ViewGroup) again.findViewById(R.id.indicator)).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView chapters = again.findViewById(R.id.rv_hot);
        assertEquals(Arrays.asList("第一章 断剑", "第二章 星纹", "第三章 出山"), texts(chapters, R.id.tx_name));
        row(chapters, "第二章 星纹").performClick();
        // Chapters count from 0, so the second chapter opens the reader at index 1.
        assertEquals(1, nextBook().getCurIndex());
    }

    @Test
    public void addToShelfPutsTheBookFirstAndStoresItWithItsFirstChapter() {
        HomeActivity home = home().get();
        // With snid 3 already collected, adding snid 1 must put it ahead, giving [1, 3].
        MyApp.instance.collectBooks.add(3);
        BookDeitailActivity d = detail(home, "星河剑主");
        TextView add = d.findViewById(R.id.tx_acptBook);
        // Add is pressed only after the first chapter is on screen, so the stored chapter has
        // text.
        TestServer.waitFor(() -> !text(d.getWindow().getDecorView(), R.id.tx_content).isEmpty());
        add.performClick();
        assertEquals("已加入书架", add.getText().toString());
        assertEquals("已加入书架", toast());
        assertEquals(Arrays.asList(1, 3), shelfPref());
        assertEquals("星河剑主", MyApp.instance.mBookInfoDB.getById("1").getName());
        // Book 1, chapter 0 is read back by giving a Chapter those keys; getChapterContent fills
        // its content.
        Chapter first = new Chapter();
        first.setBookId("1");
        first.setNumber(0);
        MyApp.instance.mChapterContDB.getChapterContent(first);
        assertTrue(first.getContent().startsWith("山村的清晨雾气很重。"));
        // A fresh detail of the same book must show the added label.
        assertEquals("已加入书架", text(detail(home, "星河剑主").getWindow().getDecorView(), R.id.tx_acptBook));
    }

    @Test
    public void savingABookTwiceKeepsOneRowWithTheLatestValues() {
        TestServer.start();
        Book b = recommended();
        // Inserting and then saving the same snid must leave one row, holding the later curIndex
        // 2.
        MyApp.instance.mBookInfoDB.insert(b);
        b.setCurIndex(2);
        BookUtil.saveBookLocal(Arrays.asList("a", "b", "c"), b);
        assertEquals(2, MyApp.instance.mBookInfoDB.getById("1").getCurIndex());
        assertEquals(1, DatabaseUtils.longForQuery(MyApp.mDB.db, "select count(*) from bus_bookinfo where snid = 1", null));
    }

    @Test
    public void bookshelfShowsCollectOrderMovesAnOpenedBookFirstAndDeletesMarkedBooks() {
        ActivityController<HomeActivity> c = home();
        HomeActivity home = c.get();
        // Adding in this order puts the newest first: 青锋行, 都市鉴宝师, 星河剑主.
        for (String name : new String[]{"星河剑主", "都市鉴宝师", "青锋行"})
            detail(home, name).findViewById(R.id.tx_acptBook).performClick();
        c.pause().resume();
        home.setSelect0();
        idle();
        RecyclerView shelf = home.findViewById(R.id.fl_container).findViewById(R.id.recyclerView);
        // The last row has an empty name; it is the add row, whose tx_add is visible.
        assertEquals(Arrays.asList("青锋行", "都市鉴宝师", "星河剑主", ""), texts(shelf, R.id.tx_name));
        assertEquals(View.VISIBLE, shelf.getChildAt(3).findViewById(R.id.tx_add).getVisibility());

        // shelf order after a reorder: the opened book goes first on screen, in collect_books and in the DB's shelf
        shelf.getChildAt(2).findViewById(R.id.ll).performClick();
        Intent read = next();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(1, ((Book) read.getSerializableExtra("book")).getSnid());
        idle();
        // 星河剑主, third on screen, moves to the front and the others keep their order, giving snids
        // [1, 5, 3].
        assertEquals(Arrays.asList("星河剑主", "青锋行", "都市鉴宝师", ""), texts(shelf, R.id.tx_name));
        assertEquals(Arrays.asList(1, 5, 3), shelfPref());
        List<Integer> stored = new ArrayList<>();
        for (Book b : MyApp.instance.mBookInfoDB.getCollectBookss()) stored.add(b.getSnid());
        assertEquals(Arrays.asList(1, 5, 3), stored);

        // manage mode: mark one book, delete it after the confirmation
        home.findViewById(R.id.txManage).performClick();
        idle();
        // In manage mode a tap marks the book instead of opening it, and btdel counts the marks.
        shelf.getChildAt(1).findViewById(R.id.ll).performClick();
        assertEquals("删除(1)", text(home.getWindow().getDecorView(), R.id.btdel));
        home.findViewById(R.id.btdel).performClick();
        // okButton confirms, so the marked 青锋行 (snid 5) leaves both the preference and the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(Arrays.asList(1, 3), shelfPref());
        assertEquals(Arrays.asList("星河剑主", "都市鉴宝师", ""), texts(shelf, R.id.tx_name));

        // The add row's tx_add switches Home to the store tab, currIndex 1.
        shelf.getChildAt(2).findViewById(R.id.tx_add).performClick();
        assertEquals(1, home.currIndex);
    }

    @Test
    public void historyListsTheBooksReadNewestFirst() {
        HomeActivity home = home().get();
        // Reading 都市鉴宝师, 星河剑主 and then 都市鉴宝师 again must list each once, newest first.
        for (String name : new String[]{"都市鉴宝师", "星河剑主", "都市鉴宝师"}) {
            detail(home, name).findViewById(R.id.tx_readbook).performClick();
            // Only create() runs on the reader, and the history check below relies on that being
            // enough for the read to be recorded.
            Robolectric.buildActivity(BookReadActivity.class, next()).create();
        }
        home.setSelect4();
        idle();
        // ll_his on the setSelect4 tab opens the history screen.
        home.findViewById(R.id.ll_his).performClick();
        MineHistoryActivity his = TestServer.follow();
        assertEquals(Arrays.asList("都市鉴宝师", "星河剑主"), texts(his.findViewById(R.id.rv_books), R.id.tx_name));
        row(his.findViewById(R.id.rv_books), "星河剑主").performClick();
        assertEquals(1, nextBook().getSnid());
    }
}
