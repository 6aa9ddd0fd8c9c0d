/*
 * Shows the user's available balance, a withdraw button and a paged list of Water records fetched
 * from the server. onResume and the list's bottom-scroll callback both call getTaskMoneyList,
 * which shares curPage, LoadMore and the adapter's backing list with those callers. A successful
 * page is appended to list and announced to the adapter as an inserted range. A page shorter than
 * PAGE_SIZE clears LoadMore, so later bottom scrolls only show the end-of-list footer. The
 * withdraw button leads to bank-card binding when no card is saved, and otherwise to the
 * withdrawal screen.
 */
package com.melmemex.book.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import com.melmemex.book.activity.MineBankActivity;
import com.melmemex.book.activity.TaskWithdrawActivity;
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

public class MoneyFragment extends Fragment {

	private LoadMoreRecyclerView mRecyclerView;
	private TaskMoneyAdapter mTaskMoneyAdapter;

	/**
	 * Backing list handed to TaskMoneyAdapter; pages are only appended to this same instance,
	 * never replaced or cleared, so the adapter keeps seeing the data.
	 */
	private List<Water> list = new ArrayList<>();
	/**
	 * A response holding fewer items than this is treated as the last page.
	 */
	public static final int PAGE_SIZE = 30;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_money, container, false);
		initView(view);

		return view;
	}

	private void initView(View view) {

		((TextView) view.findViewById(R.id.tvMoney)).setText("" + MyApp.user.availablemoney);
		((TextView) view.findViewById(R.id.llGivemoney)).setText("去提现");

		// Checks login first, then whether a bank card is bound, and only then opens withdrawal.
		view.findViewById(R.id.llGivemoney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				if (MyApp.user == null) {
					MyToast.makeText("请先登录");
					return;
				}

				// a short saved bank list means no card is bound yet
				if (MyApp.mSettings.getString("account_banks", "[]").length() < 10) {
					MyToast.makeText("请先绑定银行卡");

					Intent intent = new Intent(HomeActivity.instance, MineBankActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
					return;
				}
				// Finishing the hosting activity after starting withdrawal removes it from the
				// back stack.
				Intent intent = new Intent(HomeActivity.instance, TaskWithdrawActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
				getActivity().finish();
			}
		});

		mRecyclerView = view.findViewById(R.id.recyclerView);
		mRecyclerView.addOnScrollListener(new OnRcvScrollListener() {

			@Override
			public void onBottom() {
				// LoadMore reflects the size of the last successful page; while true, the loading
				// footer is shown and the next page is requested.
				if (LoadMore) {
					mRecyclerView.setLoadMoreData();
					getTaskMoneyList();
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
		// The adapter reads the shared list, so appends in getTaskMoneyList appear once it is
		// notified.
		mTaskMoneyAdapter = new TaskMoneyAdapter(getContext(), R.layout.list_item_taskmoney, list);
		mRecyclerView.setAdapter(mTaskMoneyAdapter);

	}

	@Override
	public void onResume() {
		super.onResume();

		// curPage is not reset here, so each resume requests the page after the last one that
		// loaded.
		getTaskMoneyList();
	}

	/**
	 * Last page number requested; 0 means nothing has been requested yet.
	 */
	private int curPage = 0;
	/**
	 * Whether a bottom scroll may fetch another page; it starts true and is updated by every
	 * successful response.
	 */
	private boolean LoadMore = true;

	private void getTaskMoneyList() {
		// Incremented before the request and taken back when it fails, so the first request asks
		// for page 1 and a failed page is asked for again by the next call.
		curPage++;
		String url = ReqUrl.getTaskMoneyList + "?page=" + curPage;
		HttpToken mHttpToken = new HttpToken(url, "") {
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
				// A non-zero status is a server-side refusal: the page number is rolled back and
				// the server message is toasted, while LoadMore stays unchanged.
				if (obj.getInteger("status") != 0) {
					curPage--;
					MyToast.makeText("" + obj.getString("message"), Toast.LENGTH_LONG);
				} else {

					List<Water> objects = JsonMananger.jsonToList(obj.getString("result"), Water.class);

					list.addAll(objects);
					// The range starts at the old size; e.g. 30 items already loaded plus a
					// 12-item page notifies positions 30 through 41.
					mTaskMoneyAdapter.notifyItemRangeInserted(list.size() - objects.size(), objects.size());
					// With the 12-item page from above, 12 < 30, so loading stops and the
					// end-of-list text is shown.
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
