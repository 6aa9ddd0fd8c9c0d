/*
 * Lists the user's bank cards, always ending the list with one extra empty Bank that serves as the
 * add-card row. Cards are fetched on every onResume, so returning from MineBankAddActivity reloads
 * them. The raw result is cached in preferences under account_banks before it is parsed into the
 * adapter.
 */
package com.melmemex.book.activity;

import android.content.Intent;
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
import com.melmemex.book.adapter.BankAdapter;
import com.melmemex.book.entity.Bank;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

public class MineBankActivity extends BaseSlidActivity {
	private RecyclerView rv_banks;
	private BankAdapter mBankAdapter;
	private List<Bank> banks;

	@Override
	public void onCreate(Bundle icicle) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(icicle);
		setContentView(R.layout.activity_minebank);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		TextView top_title = findViewById(R.id.top_title);
		top_title.setText("银行卡");
		
		// Starts with only the empty entry, so the add row is shown before the first response
		// arrives.
		banks = new ArrayList<>();
		Bank bank = new Bank();
		banks.add(bank);
		
		rv_banks = findViewById(R.id.rv_books);
		rv_banks.setLayoutManager(new LinearLayoutManager(this));
		mBankAdapter = new BankAdapter(this, R.layout.list_item_banks, banks);
		mBankAdapter.setOnItemClickListener(new BankAdapter.OnItemClickListener() {

			@Override
			public void onItemClicked(View view, int position) {
				// Only entries with a null bankCode open MineBankAddActivity; other rows ignore
				// the tap.
				if (banks.get(position).bankCode == null) {
					Intent mineBankAddIntent = new Intent(mContext,
							MineBankAddActivity.class);
					mContext.startActivity(mineBankAddIntent);
					overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
				}
			}

		});
		rv_banks.setAdapter(mBankAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getBankCards();
	}
	
	
	private void getBankCards() {
		
		HttpClientManager.postTokenHttp(new HttpToken(
				ReqUrl.getBankCards, "") {
			@Override
			public void onError(String errorMsg) {
				MyToast.makeText(errorMsg, Toast.LENGTH_LONG);
			}

			@Override
			public void onResponse(String msgResp) {
				JSONObject jsonObject = JSON.parseObject(msgResp);
				// A non-zero status shows the server message and leaves the current list and the
				// cache as they were.
				if (jsonObject.getInteger("status") != 0) {
					MyToast.makeText("失败，" + jsonObject.getString("message"),
							Toast.LENGTH_LONG);
					return;
				}
				MyApp.mSetEdit.putString("account_banks", jsonObject.getString("result"));
				MyApp.mSetEdit.commit();
				
				// The parsed list replaces banks, which the click listener reads, and gets a new
				// empty entry appended. Two cards from the server give three rows, the last one
				// being the add row.
				banks = JsonMananger.jsonToList(jsonObject.getString("result"), Bank.class);
				banks.add(new Bank());
				mBankAdapter.setNewData(banks);
				mBankAdapter.notifyDataSetChanged();
			}
		});
	
		
		
	}
}
