/*
 * Shows a book's detail screen. The Book passed in the launching Intent under "book" takes its
 * reading position from the local book database, its fields fill the header views, and a two-page
 * ViewPager holds a description fragment and a chapter-list fragment. Setup ends by starting two
 * network requests: one fetches the book's start file for the description page, the other fetches
 * the chapter titles, builds the Chapter list and fills the list page. Adding to the shelf and
 * reading both wait for the chapter titles, and both persist the book through saveBookLocal before
 * going on.
 */
package com.melmemex.book.activity.bookdeitail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.bookread.BookReadActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Book;
import com.melmemex.book.entity.Chapter;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.BookUtil;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.view.SimpleViewpagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 书籍详情
 */
public class BookDeitailActivity extends BaseSlidActivity {

    /**
     * Raw text of the book's start file, set when getContent succeeds; saveBookLocal attaches it
     * to the first chapter if it has arrived by then.
     */
    private String conent = null;
    private ViewPager viewPager;
    private SimpleViewpagerIndicator indicator;
    private Book mBook;
    private ArrayList<Chapter> chapters = new ArrayList<>();
    private TextView tx_acptBook;
    private String[] pageTitles = {"简介", "目录"};
    private ArrayList<Fragment> mFragments = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookdetail);
        try {
            setBarColor(R.color.transparent, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The launcher must put a Serializable Book under "book"; getExtras() is dereferenced
        // without a check.
        mBook = (Book) getIntent().getExtras().getSerializable("book");

        // The stored copy is looked up by the snid as a string, and only its reading position is
        // taken, so the other fields come from the Intent's Book.
        Book book = MyApp.instance.mBookInfoDB.getById("" + mBook.getSnid());
        if (book != null) mBook.setCurIndex(book.getCurIndex());

        Config.debug("Book=" + JSON.toJSON(mBook));
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(view -> finish());
        findViewById(R.id.tx_readbook).setOnClickListener(view -> {

            // Ignored until the chapter request has filled chapters, because saveBookLocal reads
            // chapters.get(0).
            if (chapters.size() < 1) return;
            // A negative position is clamped to the first chapter.
            if (mBook.getCurIndex() < 0) mBook.setCurIndex(0);
            readBook(mBook.getCurIndex());
        });
        tx_acptBook = findViewById(R.id.tx_acptBook);
        // If the book's id is already in the in-memory shelf list, the label changes; the click
        // handler below keys off the label text, so the button then does nothing.
        for (int i = 0; i < MyApp.instance.collectBooks.size(); i++) {
            if (MyApp.instance.collectBooks.get(i) == mBook.getSnid()) {
                tx_acptBook.setText("已加入书架");
                tx_acptBook.setTextColor(getResources().getColor(R.color.text_gray_color));
                break;
            }
        }
        tx_acptBook.setOnClickListener(view -> {
            if (tx_acptBook.getText().equals("加入书架")) {
                // asChapter stays null until the chapter titles arrive, and saving the book needs
                // them.
                if (asChapter == null) {
                    MyToast.makeText("请稍候...");
                    return;
                }
                tx_acptBook.setText("已加入书架");
                tx_acptBook.setTextColor(getResources().getColor(R.color.text_gray_color));
                // The new book goes to the front of the shelf list, and the whole list is written
                // as JSON under "collect_books".
                MyApp.instance.collectBooks.add(0, mBook.getSnid());
                MyApp.mSetEdit.putString("collect_books", JSON.toJSON(MyApp.instance.collectBooks).toString());
                saveBookLocal();
                MyToast.makeText("已加入书架");
            }
        });
        String imgUrl = ReqUrl.BASE_H5 + "file/" + mBook.getSnid() + "/" + mBook.getSnid() + ".jpg";
        DispImageUtil.display(imgUrl, findViewById(R.id.iv_photo));
        ((TextView) findViewById(R.id.tx_name)).setText(mBook.getName());
        ((TextView) findViewById(R.id.tx_author)).setText("作者:" + mBook.getAuthor());
        ((TextView) findViewById(R.id.tx_hot)).setText("热度：" + mBook.getScore());
        ((TextView) findViewById(R.id.tx_redcount)).setText("阅读：" + mBook.getReadCnt());
        // Integer division gives the size in units of ten thousand characters, e.g. a totsize of
        // 125000 shows as 12.
        int totsize = mBook.getTotsize() / 10000;
        ((TextView) findViewById(R.id.tx_type)).setText(mBook.getType() + "." + (mBook.getFinish().equals("0") ? "连载" : "完结") + "." + totsize + "万字");

        viewPager = findViewById(R.id.viewpager);
        indicator = findViewById(R.id.indicator);
        mFragments = new ArrayList<>();
        mFragments.add(new DescFragmen());
        mFragments.add(new ChapterFragmen());
        // The fragments are configured after the adapter is set; they store the text and show it
        // when their views are created.
        viewPager.setAdapter(new VpAdapter(getSupportFragmentManager()));
        ((DescFragmen) mFragments.get(0)).setDesc("简介:" + mBook.getBookdesc());
        ((DescFragmen) mFragments.get(0)).setTitle(mBook.getChapterTitle());
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int arg0) {
            }
        });
        // Both requests run at once and may finish in either order.
        getContent();
        getBookChapter();
    }

    /**
     * Called by the read button and by chapter-list taps with a zero-based index. If saving fails,
     * the screen stays open; otherwise it opens the reader with the updated Book and finishes
     * itself.
     */
    public void readBook(int position) {
        mBook.setCurIndex(position);
        if (!saveBookLocal()) return;
        Intent mIntent = new Intent(mContext, BookReadActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("book", mBook);
        mIntent.putExtras(mBundle);
        mContext.startActivity(mIntent);
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
        finish();
    }

    private boolean saveBookLocal() {
        // BookUtil gets the chapter titles and the Book; only on success is the first chapter,
        // with the start text if fetched, inserted into the chapter-content database.
        if (BookUtil.saveBookLocal(asChapter, mBook)) {
            if (conent != null)
                chapters.get(0).setContent(conent);
            MyApp.instance.mChapterContDB.insert(chapters.get(0));
            return true;
        } else {
            return false;
        }
    }

    //获取章节内容
    private void getContent() {
        String url = ReqUrl.BASE_H5 + "file/" + mBook.getSnid() + "/" + mBook.getStart();
        HttpClientManager.getUrl(url, new HttpClientManager.ResultCallback() {
            @Override
            public void onError(Exception e) {
                Config.debug("getContent=onError" + e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                conent = response;
                ((DescFragmen) mFragments.get(0)).setContent(conent);
            }
        });
    }

    /**
     * getchapter
     */
    private List<String> asChapter = null;

    private void getBookChapter() {
        // GET with a bookId parameter; the body's "result" field is parsed as a list of title
        // strings.
        GetRequest<String> getRequest = OkGo.<String>get(ReqUrl.getChapter);
        getRequest.params("bookId", mBook.getSnid());
        getRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Config.debug("getBookChapter=" + response.body());
                JSONObject jsonObject = JSON.parseObject(response.body());
                asChapter = JsonMananger.jsonToList(jsonObject.getString("result"), String.class);
                ((ChapterFragmen) mFragments.get(1)).setAdapterData(asChapter);
                // Each response replaces the list. Every Chapter's number is its zero-based
                // position, e.g. the third title gets 2, matching the index readBook receives.
                chapters = new ArrayList<>();
                for (int i = 0; i < asChapter.size(); i++) {
                    Chapter chapter = new Chapter();
                    chapter.setBookId("" + mBook.getSnid());
                    chapter.setNumber(i);
                    chapter.setTitle(asChapter.get(i));
                    chapters.add(chapter);
                }
            }

            @Override

            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }

    //创建adapter
    class VpAdapter extends FragmentPagerAdapter {
        VpAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two titles, which must match the two fragments in mFragments.
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public Fragment getItem(int arg0) {
            return mFragments.get(arg0);
        }
    }
}
