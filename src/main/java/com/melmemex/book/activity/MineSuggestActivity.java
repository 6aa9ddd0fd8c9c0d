/*
 * Lets a logged-in user submit feedback text and browse earlier submissions, switching between an
 * entry pane and a list pane on the same screen. The menu row calls switchList(), which flips
 * isAdd and, when moving to the list, reloads it through getSuggests(). Saving validates the text
 * and posts it with addSuggest(). On success it clears the box and calls switchList() to show the
 * refreshed list. Both requests go through HttpClientManager.postTokenHttp() and treat any
 * response status other than 0 as a failure.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.R;
import com.melmemex.book.adapter.SuggestAdapter;
import com.melmemex.book.entity.SuggestBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

/**
 *  反馈建议
 * **/
public class MineSuggestActivity extends BaseSlidActivity {
	private EditText etSuggest;
	private LinearLayout lllist, lladd;
	private TextView tvMenu;
	/**
	 * True while the entry pane is the current view; switchList() is the only place that changes
	 * it.
	 */
	private boolean isAdd = true;
	private RecyclerView rv_suggests;
	private SuggestAdapter mSuggestAdapter;
	private List<SuggestBO>suggests = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minesuggest);
		
		initView();
	}

	private void initView() {
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MineSuggestActivity.this.finish();
			}
		});
		this.findViewById(R.id.llmu).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchList();
			}
		});
		
		lllist = findViewById(R.id.lllist);
		lladd = findViewById(R.id.lladd);
		tvMenu = findViewById(R.id.tvMenu);
		rv_suggests = findViewById(R.id.rv_books);
		rv_suggests.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts with this empty list, and later results reach it through
		// setNewData().
		mSuggestAdapter = new SuggestAdapter(this, R.layout.list_item_suggest, suggests); 
		rv_suggests.setAdapter(mSuggestAdapter);
		
		((TextView) this.findViewById(R.id.top_title)).setText("反馈建议");
		
		etSuggest = findViewById(R.id.etSuggest); 
		this.findViewById(R.id.tvSave).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						String sug=etSuggest.getText().toString().trim();
						// The trimmed text is written back into the box and then checked. Anything
						// under four characters after trimming, such as "abc", is rejected before
						// any request is sent.
						etSuggest.setText(sug);
						if(sug.length()<4){
							MyToast.makeText("建议内空过短", 1);
							return;
						}
						closeInput();
						JSONObject params = new JSONObject();
						params.put("suggest", sug);
						addSuggest(params.toJSONString());
					}
				});
	}

	
	/**
	 * 切换新增和列表界面
	 */
	private void switchList() {
		isAdd = !isAdd;
		if(isAdd){

			tvMenu.setText("列表");
			lllist.setVisibility(View.GONE);
			lladd.setVisibility(View.VISIBLE);
		}else{
			tvMenu.setText("新增");
			lllist.setVisibility(View.VISIBLE);
			lladd.setVisibility(View.GONE);
			// An empty string is sent as the request body when loading the list.
			getSuggests("");
		}
		
	}

	/**
	 * 获取列表
	 * @param urlbody 请求json
	 */
	private void getSuggests(final String urlbody) {
		HttpToken mHttpToken = new HttpToken(ReqUrl.getSuggests, urlbody) {

			@Override
			public void onError(String msg) {
				MyToast.makeText(msg, 2);
			}

			@Override
			public void onResponse(String result) {
				JSONObject responseObject = JSON.parseObject(result);
				if (responseObject.getInteger("status") != 0) {
					MyToast.makeText("失败，" + responseObject.getString("message"), 1);
					return;
				}
				// The field is replaced by the parsed list, but the adapter is updated only when
				// the list has at least one entry. An empty result therefore leaves the previously
				// shown items in place.
				suggests= JsonMananger.jsonToList(responseObject.getString("result"), SuggestBO.class);
				if(suggests.size()>0){ 
					mSuggestAdapter.setNewData(suggests);
					mSuggestAdapter.notifyDataSetChanged();
				}
				
			}
		};
		HttpClientManager.postTokenHttp(mHttpToken);
	}
	
	/**
	 * 新增
	 * @param urlbody 请求json
	 */
	private void addSuggest(final String urlbody) {
		HttpToken mHttpToken = new HttpToken(ReqUrl.addSuggest, urlbody) {

			@Override
			public void onError(String msg) {
				MyToast.makeText(msg, 2);
			}

			@Override
			public void onResponse(String result) {
				JSONObject responseObject = JSON.parseObject(result);
				if (responseObject.getInteger("status") != 0) {
					MyToast.makeText("失败，" + responseObject.getString("message"), 1);
					return;
				}
				MyToast.makeText("提交建议成功");
				etSuggest.setText("");
				// Called while the entry pane is showing, this flips isAdd to false, which reveals
				// the list and runs getSuggests() so the new entry can appear.
				switchList();
				
			}
		};
		HttpClientManager.postTokenHttp(mHttpToken);
	}
}
