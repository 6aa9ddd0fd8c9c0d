/*
 * Lists books of the type passed in the "bookType" intent extra, one server page at a time.
 * initBooks loads page 1 when the screen opens and on pull-to-refresh, replacing the list.
 * getBooks runs from the bottom-scroll callback while LoadMore is true and appends the next page.
 * The list is shared with the adapter and changed in place; curPage holds the last page requested.
 * LoadMore turns false once a page comes back shorter than PAGE_SIZE, after which reaching the
 * bottom shows an end message instead of requesting.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.R;
import com.melmemex.book.adapter.TypeBookAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Book;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

import wight.LoadMoreRecyclerView;
import wight.recycleview.OnRcvScrollListener;

public class TypeBookActivity extends BaseSlidActivity {
    private LoadMoreRecyclerView mRecyclerView;
    private SwipeRefreshLayout swipe;
    private TypeBookAdapter mTypeBookAdapter;
    private LayoutInflater inflater;
    /**
     * This same instance is handed to the adapter and is only cleared or appended to, never
     * reassigned, so notify calls show its current contents.
     */
    private List<Book> list = new ArrayList<>();
    /**
     * Pages are numbered from 1.
     */
    private int curPage = 1;
    private String bookType;
    /**
     * Not sent with the request; a response shorter than this is taken as the last page.
     */
    public static final int PAGE_SIZE = 12;
    /**
     * Set again after every successful load; it starts true before any response arrives.
     */
    private boolean LoadMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_typebook);
        // getStringExtra returns null when the extra is absent; the value is used both as the
        // title and as the "type" parameter.
        bookType = getIntent().getStringExtra("bookType");
        Config.debug("bookType=" + bookType);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView toptitle = findViewById(R.id.top_title);
        toptitle.setText(bookType);

        swipe = findViewById(R.id.swipe);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {
            @Override
            public void onBottom() {
                // While more pages are expected, the footer switches to its loading state and the
                // next page is fetched; otherwise the footer shows the end message.
                if (LoadMore) {
                    mRecyclerView.setLoadMoreData();
                    getBooks();
                } else {
                    mRecyclerView.setLoadMoreData("免费一百年");
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the shared list, so filling it later and notifying is enough to
        // update the rows.
        mTypeBookAdapter = new TypeBookAdapter(this, R.layout.list_item_typebook, list);
        mRecyclerView.setAdapter(mTypeBookAdapter);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initBooks();
            }
        });
        initBooks();
    }

    private void initBooks() {
        // Reset so a refresh starts from page 1 and the next getBooks asks for page 2.
        curPage = 1;
        OkGo.<String>get(ReqUrl.getTypeBooks)
                .params("page", curPage)
                .params("type", bookType)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        JSONObject object = JSON.parseObject(response.body());
                        List<Book> newList = JsonMananger.jsonToList(object.getString("result"), Book.class);

                        // The list is cleared only on success, so a failed refresh keeps the items
                        // already shown.
                        list.clear();
                        list.addAll(newList);
                        mTypeBookAdapter.notifyDataSetChanged();
                        swipe.setRefreshing(false);
                        // After a refresh the list holds exactly page 1: 12 items keep paging on,
                        // while 7 mark the end.
                        if (list.size() < PAGE_SIZE) {
                            mRecyclerView.setLoadMoreData("免费一百年");
                            LoadMore = false;
                        } else {
                            LoadMore = true;
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Only the spinner is stopped; LoadMore and the list stay as they were.
                        super.onError(response);
                        swipe.setRefreshing(false);
                    }
                });
    }

    private void getBooks() {
        // Advanced before the request, so the page sent is the one after the last page loaded.
        curPage++;
        OkGo.<String>get(ReqUrl.getTypeBooks)
                .params("page", curPage)
                .params("type", bookType)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        JSONObject object = JSON.parseObject(response.body());
                        List<Book> newList = JsonMananger.jsonToList(object.getString("result"), Book.class);
                        list.addAll(newList);
                        // The insert starts at the old size: growing from 12 to 24 items inserts
                        // 12 rows at position 12.
                        mTypeBookAdapter.notifyItemRangeInserted(list.size() - newList.size(), newList.size());
                        // This checks the new page's size rather than the total, so 24 items plus
                        // a page of 5 stops further loading.
                        if (newList.size() < PAGE_SIZE) {
                            mRecyclerView.setLoadMoreData("免费一百年");
                            LoadMore = false;
                        } else {
                            LoadMore = true;
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // The page is stepped back and LoadMore is left as it was, so the next
                        // scroll to the bottom requests the same page again.
                        curPage--;
                        mRecyclerView.setLoadMoreData("加载数据出错，请查看见网络");
                    }
                });
    }
}
