/*
 * Lists the user's coin transaction records page by page. Each request posts to
 * ReqUrl.getCountLogs with the page number and appends the returned records to the list backing
 * CountLogAdapter. The page size then decides whether scrolling to the bottom should fetch another
 * page. A progress dialog is shown before each request and dismissed in both callbacks.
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
import com.melmemex.book.adapter.CountLogAdapter;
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

public class CountLogActivity extends BaseSlidActivity {

	/**
	 * A returned page shorter than this is taken as the last one: 30 records keep paging on, 12
	 * stop it.
	 */
	public static final int PAGE_SIZE = 30 ;
	private LoadMoreRecyclerView mRecyclerView;
	private CountLogAdapter mCountLogAdapter ;
	private List<Water> list = new ArrayList<>();
	private int curPage = 0;
	/**
	 * Cleared by a short page. While false, reaching the bottom only shows the no-more-records
	 * footer.
	 */
	private boolean LoadMore = true ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countlog);
		initView();
		
	}
	
	private void initView(){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			 		
		((TextView)findViewById(R.id.availablemoney)).setText(""+MyApp.user.totcount);
		((TextView)findViewById(R.id.top_title)).setText("金币流水记录");
		
		mRecyclerView = findViewById(R.id.recyclerView);
		mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {
			@Override
			public void onBottom() {
				// The loading footer is set before the request so progress shows at the bottom of
				// the list.
				if ( LoadMore ) {
					mRecyclerView.setLoadMoreData();
					getCountLogs() ;
				}else {
					mRecyclerView.setLoadMoreData("已无记录");
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mCountLogAdapter = new CountLogAdapter(this, R.layout.list_item_taskmoney, list );
		mRecyclerView.setAdapter(mCountLogAdapter);

		getCountLogs();
	}

	private void getCountLogs(){
		mProgressDialog.show();

		// Incremented before the request, so the first call asks for page=1; a failed page takes
		// it back, so the next call asks for that page again.
		curPage++;
		String url = ReqUrl.getCountLogs + "?page="+curPage;

		HttpClientManager.postTokenHttp(new HttpToken(url,"") {
			@Override
			public void onError(String error) {
				// Network errors leave LoadMore as it was, so the next bottom scroll retries the
				// same page.
				curPage--;
				MyToast.makeText(error, Toast.LENGTH_LONG);
				mProgressDialog.dismiss();
				mRecyclerView.setLoadMoreData("加载数据出错，请查看见网络");
			}

			@Override
			public void onResponse(String s) {
				mProgressDialog.dismiss();
				Config.debug("getCountLogs=" + s);
				JSONObject jsonObject = JSON.parseObject(s);
				int code = jsonObject.getInteger("status");
				// A non-zero status leaves the list and LoadMore unchanged and rolls the page back
				// so it is asked for again.
				if (code != 0) {
					curPage--;
					MyToast.makeText("" + jsonObject.getString("message"), Toast.LENGTH_LONG);

				} else {
					List<Water> listTem = JsonMananger.jsonToList(jsonObject.getString("result"),
							Water.class);

					list.addAll(listTem);

					// Only the appended range is notified: with 30 records already shown and 30
					// new ones, items 30 to 59 are inserted.
					mCountLogAdapter.notifyItemRangeInserted(list.size()-listTem.size(), listTem.size() );

					if ( listTem.size() < PAGE_SIZE ) {
						mRecyclerView.setLoadMoreData("已无记录");
						LoadMore = false;
					}else {
						LoadMore = true;
					}
				}
			}
		});
	}
}
