/*
 * Searches books by keyword from a panel of hot keywords and saved search history, then shows the
 * matches in place of that panel. The hot grid starts from a built-in list that getHotSearch can
 * replace with the server's list. The history is a JSON string array kept in MyApp's preferences
 * under searchhisarray. The confirm button and the public itemClick both run getSearchBook, which
 * moves the keyword to the head of the history or adds it there, then fetches results. While
 * results are shown, Back from the key or the toolbar calls backinit to return to the panel
 * instead of closing.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.adapter.BooksAdapter;
import com.melmemex.book.adapter.SearchHisAdapter;
import com.melmemex.book.adapter.SearchHotAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Book;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索图书
 */
public class SearchBookActivity extends BaseSlidActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchbook);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {// 按下的如果是BACK
            // Returning true consumes Back while results are showing, so only the panel comes
            // back. With an empty books list the default handling runs and closes the screen.
            if (books.size() > 0) {
                backinit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private SearchHotAdapter mSearchHotAdapter;
    private SearchHisAdapter mSearchHisAdapter;
    private BooksAdapter mBooksAdapter;
    private RecyclerView rv_hot;
    private RecyclerView rv_his;
    private RecyclerView rv_books;
    private TextView tv_search_conform;
    private EditText et_search_key;
    /**
     * ll holds the hot and history panel. It and rv_books are shown alternately, one VISIBLE and
     * the other GONE.
     */
    private LinearLayout ll;

    private void initView() {

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (books.size() > 0) {
                    backinit();
                } else {
                    SearchBookActivity.this.finish();
                }
            }
        });
        ll = findViewById(R.id.ll);
        rv_hot = findViewById(R.id.rv_hot);
        // Built-in hot keywords shown until the server list arrives. They stay if getHotSearch
        // fails or returns fewer than two entries.
        List<String> mdata = new ArrayList<>();
        mdata.add("不朽凡人");
        mdata.add("圣墟");
        mdata.add("我是至尊");
        mdata.add("龙王传说");
        mdata.add("太古神王");
        mdata.add("一念永恒");
        mdata.add("雪鹰领主");
        mdata.add("暗魔师");
        mdata.add("神医兵王");
        mdata.add("主宰");
        mdata.add("三国");
        mSearchHotAdapter = new SearchHotAdapter(HomeActivity.instance, R.layout.list_item_searchhot, mdata);
        GridLayoutManager hotLayoutManager = new GridLayoutManager(HomeActivity.instance, 2);
        rv_hot.setLayoutManager(hotLayoutManager);
        rv_hot.setAdapter(mSearchHotAdapter);
        getHotSearch();
        // setActivity hands the adapter this activity, whose public itemClick fills the search
        // field and runs a search.
        mSearchHotAdapter.setActivity(this);

        // History is read back from the stored JSON array, defaulting to "[]" so the first run
        // gives an empty list.
        String hiString = MyApp.mSettings.getString("searchhisarray", "[]");
        hiss = JsonMananger.jsonToList(hiString, String.class);
        rv_his = findViewById(R.id.rv_his);
        LinearLayoutManager hisLayoutManager = new LinearLayoutManager(this);
        rv_his.setLayoutManager(hisLayoutManager);
        mSearchHisAdapter = new SearchHisAdapter(HomeActivity.instance, R.layout.list_item_searchhis, hiss);
        rv_his.setAdapter(mSearchHisAdapter);
        mSearchHisAdapter.setActivity(this);
        findViewById(R.id.ll_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing swaps in a new empty list, persists it as "[]" and hands it to the
                // adapter with setNewData, since hiss no longer refers to the list the adapter was
                // built with.
                hiss = new ArrayList<>();
                MyApp.mSetEdit.putString("searchhisarray", JSON.toJSON(hiss).toString());
                MyApp.mSetEdit.commit();
                mSearchHisAdapter.setNewData(hiss);
                mSearchHisAdapter.notifyDataSetChanged();
            }
        });
        tv_search_conform = findViewById(R.id.tv_search_conform);
        et_search_key = findViewById(R.id.et_search_key);
        tv_search_conform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A key that is empty after trimming is rejected with a toast; otherwise the
                // trimmed text is searched.
                if (et_search_key.getText().toString().trim().equals("")) {
                    MyToast.makeText("关键词不能为空", 1);
                } else {
                    getSearchBook(et_search_key.getText().toString().trim());
                }
            }
        });
        rv_books = findViewById(R.id.rv_books);
        LinearLayoutManager booksLayoutManager = new LinearLayoutManager(this);
        rv_books.setLayoutManager(booksLayoutManager);

        mBooksAdapter = new BooksAdapter(this, R.layout.list_item_books, books);
        rv_books.setAdapter(mBooksAdapter);
    }


    private void getHotSearch() {
        OkGo.<String>get(ReqUrl.getHotSearch).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject json = JSON.parseObject(response.body());
                List<String> list = JsonMananger.jsonToList(json.getString("result"), String.class);
                // Only a list with more than one entry replaces the hot keywords; an empty or
                // single-entry result keeps the current list.
                if (list.size() > 1) {
                    mSearchHotAdapter.setNewData(list);
                    mSearchHotAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

            }
        });
    }

    public void itemClick(String key) {
        et_search_key.setText(key);
        getSearchBook(key);
    }

    private List<String> hiss = new ArrayList<>();
    private List<Book> books = new ArrayList<>();


    /**
     * The history is updated before the request is sent, so a keyword is recorded even if the
     * search then fails or finds nothing.
     */
    private void getSearchBook(String key) {
        closeInput();

        mProgressDialog.show();
        String trimKey = key.trim();
        boolean isRepeat = false;
        // Trace with history [a, b, c]: searching c finds it at index 2, removes it and inserts it
        // at the front, giving [c, a, b], then persists and stops. Searching a finds it at index
        // 0, so nothing moves or is saved. A new key d matches nothing and is added at the front
        // and saved, giving [d, a, b, c].
        for (int i = 0; i < hiss.size(); i++) {
            if (trimKey.equals(hiss.get(i))) {
                // 已有的记录移到最前
                if (i > 0) {
                    hiss.remove(i);
                    hiss.add(0, trimKey);

                    MyApp.mSetEdit.putString("searchhisarray", JSON.toJSON(hiss).toString());
                    MyApp.mSetEdit.commit();
                    mSearchHisAdapter.notifyDataSetChanged();
                    isRepeat = true;
                    break;
                }
                isRepeat = true;
            }
        }
        if (!isRepeat) {
            hiss.add(0, trimKey);
            MyApp.mSetEdit.putString("searchhisarray", JSON.toJSON(hiss).toString());
            MyApp.mSetEdit.commit();
            mSearchHisAdapter.notifyDataSetChanged();
        }

        GetRequest<String> request = OkGo.<String>get(ReqUrl.getSearchBooks);
        request.params("keyword", key);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                mProgressDialog.dismiss();

                JSONObject json = JSON.parseObject(response.body());
                // Non-empty results replace the books field, which the Back handling checks to
                // decide whether results are on screen.
                List<Book> found = JsonMananger.jsonToList(json.getString("result"), Book.class);
                for (Book mBook : found) {
                    Config.debug("mBook = " + JSONObject.toJSONString(mBook));
                }
                // An empty result keeps the current view and books list and only shows a toast, so
                // earlier results stay on screen.
                if (found.size() > 0) {
                    books = found;
                    ll.setVisibility(View.GONE);
                    rv_books.setVisibility(View.VISIBLE);
                    mBooksAdapter.setNewData(books);
                    mBooksAdapter.notifyDataSetChanged();
                } else {
                    MyToast.makeText("没找到你需要的书籍");
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Errors only dismiss the dialog and log the body; the history change made before
                // the request is kept.
                mProgressDialog.dismiss();
                if (response != null) {
                    Config.debug("getIdentifyingCode Error= " + response.body());
                }
            }
        });
    }

    private void backinit() {
        // Resets to the panel. books becomes a new empty list, which also lets the next Back close
        // the screen, and that list is handed to the adapter.
        books = new ArrayList<>();
        mBooksAdapter.setNewData(books);
        mBooksAdapter.notifyDataSetChanged();
        ll.setVisibility(View.VISIBLE);
        rv_books.setVisibility(View.GONE);
    }
}
