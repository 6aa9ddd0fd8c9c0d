/*
 * Shows one tab of recommended books as a vertical list of type groups, cached under book_woman in
 * the app settings. initView shows the cached JSON once per fragment instance and then starts
 * initBooks, which requests page 1 of the endpoint; pull-to-refresh repeats it. Any response whose
 * result string differs from the cache is saved, split by getList into runs of equal consecutive
 * type kept in arrival order, and shown through the adapter.
 */
package com.melmemex.book.activity.bookshop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.adapter.RecommendAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.database.RcmList;
import com.melmemex.book.entity.Book;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

import wight.LoadMoreRecyclerView;
import wight.recycleview.OnRcvScrollListener;

public class WoManBookRec extends Fragment {

    public static final int PAGE_SIZE = 12;

    private LayoutInflater inflater;

    /**
     * Raw JSON array last shown. Each response's result is compared against it before anything is
     * rebuilt.
     */
    private String books;

    /**
     * Groups given to RecommendAdapter. getList clears and refills this same object.
     */
    private List<RcmList> list = new ArrayList<>();
    private LoadMoreRecyclerView mRecyclerView;
    private SwipeRefreshLayout swipe;
    private RecommendAdapter mRecommendAdapter;

    private boolean isInit = false;

    private View mView = null;

    private int curPage = 1;
    private boolean LoadMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Config.debug("FragmentBookRec   onCreateView");
        this.inflater = inflater;

        // The saved view is reused on later calls, so the setup and first request happen only once
        // per fragment instance.
        if (isInit) return mView;

        Config.debug("FragmentBookRec   initView");
        isInit = true;
        View view = inflater.inflate(R.layout.fragment_bookrec, container, false);
        initView(view);

        mView = view;
        return view;
    }

    private void initView(View mView) {
        swipe = mView.findViewById(R.id.swipe);

        mRecyclerView = mView.findViewById(R.id.recyclerView);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mRecyclerView
                .getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {
            @Override
            public void onBottom() {
            }

            @Override
            public void onScrolled(RecyclerView mRcv, int dx, int dy) {
                super.onScrolled(mRcv, dx, dy);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Cached groups are built before the adapter is created, so stored books appear while the
        // request runs. The "[]" default skips getList.
        books = MyApp.mSettings.getString("book_woman", "[]");
        List<Book> bookList = JsonMananger.jsonToList(books, Book.class);
        if (bookList.size() > 0) {
            getList(bookList);
        }

        mRecommendAdapter = new RecommendAdapter(getContext(), list);
        mRecyclerView.setAdapter(mRecommendAdapter);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initBooks();
            }
        });

        // Started after the adapter and the swipe listener exist, since the callback uses both.
        initBooks();
    }

    private void initBooks() {
        curPage = 1;

        OkGo.<String>get(ReqUrl.getWoManBooks)
                .params("page", curPage)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        JSONObject mObj = JSON.parseObject(response.body());
                        // No status field is read here; a successful response is judged by its
                        // result string alone.
                        if (books.equals(mObj.getString("result"))) {
                            swipe.setRefreshing(false);
                            return;
                        }
                        books = mObj.getString("result");
                        MyApp.mSetEdit.putString("book_woman", books);
                        MyApp.mSetEdit.commit();

                        List<Book> bookList = JsonMananger.jsonToList(books, Book.class);
                        // An empty result array keeps the previous groups, because getList is
                        // skipped.
                        if (bookList.size() > 0) {
                            getList(bookList);
                        }
                        mRecommendAdapter.notifyDataSetChanged();

                        swipe.setRefreshing(false);
                        mRecyclerView.setLoadMoreData("免费一百年");
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        swipe.setRefreshing(false);
                    }
                });
    }


    /**
     * Unlike the other recommendation tabs, no run is moved. Types A, A, B, A yield groups A with
     * 2 books, B with 1 and A with 1, in that order.
     */
    private void getList(List<Book> bookslist) {
        this.list.clear();
        List<Book> subList = null;
        String type = "";
        for (int i = 0; i < bookslist.size(); i++) {
            Book book = bookslist.get(i);
            if (!type.equals(book.getType())) {
                if (i > 0) {
                    RcmList rmList = new RcmList(subList);
                    this.list.add(rmList);
                }
                subList = new ArrayList<>();
                type = book.getType();
            }
            subList.add(book);
        }
        // The last run is wrapped after the loop. Callers pass only non-empty lists, so subList is
        // already set.
        RcmList rmList = new RcmList(subList);
        this.list.add(rmList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Config.debug("FragmentBookRec   onActivityCreated");
    }

    @Override
    public void onResume() {
        Config.debug("FragmentBookRec   onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Config.debug("FragmentBookRec   onDestroy");
        super.onDestroy();
    }
}
