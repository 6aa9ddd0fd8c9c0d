/*
 * Shows the user's collected books in a three-column grid and lets them delete some. While not in
 * modify mode the shared list ends with an extra CBook("add") entry, which the manage and cancel
 * buttons take off and put back. The adapter flags books through isdel and counts them in
 * delCount. Deleting removes the flagged books from both this list and
 * MyApp.instance.collectBooks, then saves the latter to preferences. onResume reloads from the
 * database when asked to, or when the list looks short.
 */
package com.melmemex.book.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.melmemex.book.BaseFragment;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.adapter.MyBookAdapter;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.CBook;
import com.melmemex.book.utils.MsgDialog;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends BaseFragment {

	private RecyclerView mRecyclerView;
	private MyBookAdapter mCBookAdapter;
	private TextView txManage, txCancel;
	private Button btdel;
	private LayoutInflater inflater;
	/**
	 * Shared with the adapter and changed in place by the click handlers; initBooks replaces it
	 * with the list from the database and hands that list to the adapter.
	 */
	private List<CBook> list = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Config.debug("IndexFragment   onCreateView");
		this.inflater = inflater;
		View mRootView;
		mRootView = inflater.inflate(R.layout.fragment_index,
				container, false);
		initView(mRootView);
		return mRootView;
	}

	private void initView(View mRootView) {

		btdel = mRootView.findViewById(R.id.btdel);
		txManage = mRootView.findViewById(R.id.txManage);
		txManage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btdel.setVisibility(View.VISIBLE);
				txCancel.setVisibility(View.VISIBLE);
				txManage.setVisibility(View.GONE);
				// Drops the trailing CBook("add") entry, which is present whenever modify mode is
				// off.
				list.remove(list.size() - 1);
				mCBookAdapter.isModify = true;
				mCBookAdapter.delCount = 0;
				btdel.setText("删除");
				btdel.setTextColor(HomeActivity.instance.getResources().getColor(
						R.color.graybg));
				mCBookAdapter.notifyDataSetChanged();
			}
		});

		txCancel = mRootView.findViewById(R.id.txCancel);
		txCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btdel.setVisibility(View.GONE);
				txCancel.setVisibility(View.GONE);
				txManage.setVisibility(View.VISIBLE);

				// Clears every selection before leaving modify mode, so a later manage session
				// starts with nothing marked.
				for (CBook bean : list) {
					bean.isdel = false;
				}
				list.add(new CBook("add"));

				mCBookAdapter.isModify = false;
				mCBookAdapter.notifyDataSetChanged();
			}
		});

		btdel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// delCount is kept by the adapter; with nothing marked the button does nothing and
				// no dialog opens.
				if (mCBookAdapter.delCount == 0)
					return;

				MsgDialog dialog = new MsgDialog(HomeActivity.instance,
						"确认删除书籍吗?");
				dialog.setCancel();
				dialog.setOkText("删除");
				dialog.setOK(new MsgDialog.OnOKListener() {

					@Override
					public void onOK() {
						delBook();

					}
				});
				dialog.show();
			}
		});

		mRecyclerView = (RecyclerView) mRootView
				.findViewById(R.id.recyclerView);
		// Built over the initial empty list; initBooks, called at the end of initView, swaps in
		// the real data.
		mCBookAdapter = new MyBookAdapter(getContext(), btdel,
				R.layout.list_item_mybook, list);
		GridLayoutManager layout = new GridLayoutManager(
				HomeActivity.instance, 3);
		mRecyclerView.setLayoutManager(layout);
		mRecyclerView.setAdapter(mCBookAdapter);

		initBooks();

	}

	public void initBooks() {

		list = MyApp.instance.mBookInfoDB.getCollectBookss();
		Config.debug("getCollectBookss=" + JSON.toJSON(list).toString());
		// In modify mode the trailing entry stays off, so the list still matches what the manage
		// handler expects.
		if (!mCBookAdapter.isModify)
			list.add(new CBook("add"));
		mCBookAdapter.setNewData(list);
		mCBookAdapter.notifyDataSetChanged();

	}

	private void delBook() {
		btdel.setVisibility(View.GONE);
		txCancel.setVisibility(View.GONE);
		txManage.setVisibility(View.VISIBLE);

		// Marked books are gathered into a second list first, because removing from list inside
		// its own for-each loop would throw ConcurrentModificationException.
		ArrayList<CBook> delList = new ArrayList<>();
		for (CBook bean : list) {
			if (bean.isdel)
				delList.add(bean);
		}
		for (CBook bean : delList) {
			list.remove(bean);
			// Removes the entry equal to the book's snid, passed as an Integer.
			MyApp.instance.collectBooks.remove(Integer.valueOf(bean.getSnid()));
			
		}
		// The whole remaining collection is saved as JSON under "collect_books", so it lasts past
		// a restart.
		MyApp.mSetEdit.putString("collect_books",
				JSON.toJSON(MyApp.instance.collectBooks).toString());
		MyApp.mSetEdit.commit();
		
		list.add(new CBook("add"));

		mCBookAdapter.isModify = false;
		mCBookAdapter.notifyDataSetChanged();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Config.debug("IndexFragment   onActivityCreated");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		Config.debug("IndexFragment   onResume");
		super.onResume();
		// When no refresh is asked for, the book count is the list size minus one for the trailing
		// entry outside modify mode; with five collected ids and a list of four books plus the
		// entry, 5 > 4, so the list is reloaded.
		if(MyApp.instance.isNeedRefsh){
			initBooks();
			MyApp.instance.isNeedRefsh = false;
		}else if(MyApp.instance.collectBooks.size()>list.size()-(mCBookAdapter.isModify?0:1))
			initBooks();
	}

	@Override
	public void onDestroy() {
		Config.debug("IndexFragment   onDestroy");
		super.onDestroy();
	}

}
