/*
 * Lists Water records from the deposit-side endpoint page by page, and offers a button that opens
 * the deposit screen once the user is logged in. onResume and the bottom-scroll callback both call
 * getOnMoneyList, which advances curPage, appends each successful page to the list the adapter
 * reads and notifies the adapter of the inserted range. A page shorter than PAGE_SIZE sets
 * LoadMore to false, which turns later bottom scrolls into a no-more-records footer.
 */
package com.melmemex.book.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.TaskDepositActivity;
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

public class MoneyOnFragment extends Fragment {


	private LoadMoreRecyclerView mRecyclerView;
	private TaskMoneyAdapter mTaskMoneyAdapter;

	/**
	 * The same instance is given to the adapter and only grows, so the adapter always reads the
	 * loaded records.
	 */
	private List<Water> list = new ArrayList<>();

	/**
	 * Fewer items than this in a response marks it as the final page.
	 */
	public static final int PAGE_SIZE = 30;
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_moneyon, container, false);
		initView(view);

		return view;
	}

	private void initView(View view) {

		view.findViewById(R.id.llGivemoney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				// Only a login check guards the deposit screen; no bank card is needed here.
				if (MyApp.user == null) {
					MyToast.makeText("请先登录");
					return;
				}

				Intent intent = new Intent(HomeActivity.instance, TaskDepositActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
				// The hosting activity closes, so back navigation from the deposit screen does not
				// return to it.
				getActivity().finish();
			}
		});

		mRecyclerView = view.findViewById(R.id.recyclerView);
		mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {

			@Override
			public void onBottom() {
				// While the last successful page was full, show the loading footer and fetch the
				// next page.
				if (LoadMore) {
					mRecyclerView.setLoadMoreData();
					getOnMoneyList();
				} else {
					mRecyclerView.setLoadMoreData("已无记录");
				}
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mTaskMoneyAdapter = new TaskMoneyAdapter(getContext(), R.layout.list_item_taskmoney, list);
		mRecyclerView.setAdapter(mTaskMoneyAdapter);

	}


	@Override
	public void onResume() {
		super.onResume();

		// Each resume fetches the page after curPage instead of starting again from page 1.
		getOnMoneyList();
	}

	/**
	 * Number of the most recently requested page, 0 before the first request.
	 */
	private int curPage = 0;
	/**
	 * Set by each successful response; true lets a bottom scroll request another page.
	 */
	private boolean LoadMore = true;

	private void getOnMoneyList() {
		// Advanced before the request and taken back on error, so page numbers start at 1 and a
		// failed page is asked for again.
		curPage ++;
		String url = ReqUrl.getOnMoneyList+ "?page="+curPage;
		HttpToken mHttpToken = new HttpToken(url,"") {
			@Override
			public void onError(String msg) {
				curPage--;
				MyToast.makeText(msg, Toast.LENGTH_LONG);

				mRecyclerView.setLoadMoreData("加载数据出错，请查看见网络");
			}

			@Override
			public void onResponse(String response) {
				Config.debug("getCountLogs=" + response);

				JSONObject obj = JSON.parseObject(response);
				// On a non-zero status the page number is restored and the server message is
				// shown; LoadMore keeps its earlier value.
				if (obj.getInteger("status") != 0) {
					curPage--;
					MyToast.makeText("" + obj.getString("message"), Toast.LENGTH_LONG);
				} else {

					List<Water> objects = JsonMananger.jsonToList(obj.getString("result"), Water.class);

					list.addAll(objects);
					// Notifies from the old end; e.g. 60 loaded items plus 30 new ones covers
					// positions 60 to 89.
					mTaskMoneyAdapter.notifyItemRangeInserted(list.size() - objects.size(), objects.size());
					// A full page of 30 keeps LoadMore true, while anything from 0 to 29 ends
					// paging.
					if (objects.size() < PAGE_SIZE) {
						mRecyclerView.setLoadMoreData("已无记录");

						LoadMore = false;
					} else {
						LoadMore = true;
					}
				}
			}
		};

		HttpClientManager.postTokenHttp(mHttpToken);
	}




}
