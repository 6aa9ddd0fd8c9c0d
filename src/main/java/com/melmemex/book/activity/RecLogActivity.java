/*
 * Shows the user's balance history as a list that loads one page at a time from the server.
 * onCreate sets the layout and calls initView. initView wires the header, binds an adapter to the
 * shared list and requests the first page. Each scroll to the bottom requests the next page while
 * LoadMore is true. getDepositList appends each returned page to the list and tells the adapter
 * which rows were inserted. A page with fewer than PAGE_SIZE entries marks the end of the history
 * and stops further requests.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.adapter.TaskMoneyAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Water;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

import wight.LoadMoreRecyclerView;
import wight.recycleview.OnRcvScrollListener;

public class RecLogActivity extends BaseSlidActivity
{
    private LoadMoreRecyclerView mRecyclerView;
    /**
     * Backing list shared with mTaskMoneyAdapter; it is only appended to, so rows already shown
     * keep their positions.
     */
    private List<Water> list = new ArrayList<Water>();
    private TaskMoneyAdapter mTaskMoneyAdapter;
    /**
     * Never sent to the server; only compared with the size of each returned page to detect the
     * last page.
     */
    public final static int PAGE_SIZE = 30;//分页的默认数目
    /**
     * Starts at 0 so the first request asks for page 1; it always holds the last page requested
     * successfully.
     */
    private int curPage = 0;
    /**
     * Set after every successful page and read by the bottom-of-list listener to decide between
     * fetching and showing the end message.
     */
    private boolean LoadMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countlog);
        initView();
    }

    private void initView()
    {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        ((TextView) findViewById(R.id.availablemoney)).setText(MyApp.user.rmoney + "");
        ((TextView) findViewById(R.id.top_title)).setText("余额记录");
        ((TextView) findViewById(R.id.tvLabel)).setText("余额(元)");
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(new OnRcvScrollListener()
        {
            @Override
            public void onBottom()
            {
                // Reaching the bottom fetches another page only while the last page was full;
                // otherwise the footer just shows the end-of-list text.
                if (LoadMore)
                {
                    mRecyclerView.setLoadMoreData();
                    getDepositList();
                } else
                {
                    mRecyclerView.setLoadMoreData("已无记录");
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the same list instance that getDepositList appends to, so notifying
        // it is enough to display new rows.
        mTaskMoneyAdapter = new TaskMoneyAdapter(this, R.layout.list_item_taskmoney, list);
        mRecyclerView.setAdapter(mTaskMoneyAdapter);
        // Loads page 1 right away; later pages come only from onBottom.
        getDepositList();
    }

    private void getDepositList()
    {
        mProgressDialog.show();
        // The page number advances before the URL is built; a failed page takes it back, so the
        // next request asks for that page again.
        curPage++;
        final String url = ReqUrl.getDepositList + "?page=" + curPage;
        HttpClientManager.postTokenHttp(new HttpToken(url, "")
        {
            @Override
            public void onError(String error)
            {
                curPage--;
                MyToast.makeText(error, Toast.LENGTH_LONG);
                mProgressDialog.dismiss();
                mRecyclerView.setLoadMoreData("加载数据出错，请查看见网络");
            }

            @Override
            public void onResponse(String response)
            {
                mProgressDialog.dismiss();
                Config.debug("getCountLogs=" + response);
                JSONObject json = JSON.parseObject(response);
                // A non-zero status is a server-side failure: the page counter is rolled back so
                // the same page is requested next time.
                if (json.getInteger("status") != 0)
                {
                    curPage--;
                    MyToast.makeText("" + json.getString("message"), Toast.LENGTH_LONG);
                    return;
                }
                List<Water> his = JsonMananger.jsonToList(json.getString("result"), Water.class);
                list.addAll(his);
                // The new rows start where the old list ended. For example, 30 rows already shown
                // plus 30 received gives list.size() 60, so rows 30 to 59 are inserted.
                mTaskMoneyAdapter.notifyItemRangeInserted(list.size() - his.size(), his.size());
                // A short page ends paging. For example, 12 entries is less than 30, so LoadMore
                // turns false. A final page of exactly 30 keeps LoadMore true, so one more request
                // is made; it returns 0 entries and then ends paging.
                if (his.size() < PAGE_SIZE)
                {
                    mRecyclerView.setLoadMoreData("已无记录");
                    LoadMore = false;
                } else
                {
                    LoadMore = true;
                }
            }
        });
    }
}
