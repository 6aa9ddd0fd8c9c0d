/*
 * The three fields are trimmed into a Bank, which is posted as JSON through
 * HttpClientManager.postTokenHttp to ReqUrl.addBankCard while mProgressDialog shows. The reply is
 * read as JSON: a non-zero status shows the server's message and keeps the form open, and status 0
 * finishes the screen.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.R;
import com.melmemex.book.entity.Bank;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;

/**
 * Adds a bank card. On success it closes, and MineBankActivity reloads the card list on resume.
 */
public class MineBankAddActivity extends BaseSlidActivity {
	private EditText et_bankName, et_bankCode, et_userName;

	@Override
	public void onCreate(Bundle icicle) {
		// Pan mode moves the window so the focused field stays above the keyboard, without
		// resizing the layout.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(icicle);
		setContentView(R.layout.activity_minebankadd);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView top_title = findViewById(R.id.top_title);
		top_title.setText("添加银行卡");

		et_bankName = findViewById(R.id.et_bankName);
		et_bankCode = findViewById(R.id.et_bankCode);
		et_userName = findViewById(R.id.et_userName);
		findViewById(R.id.bt_add).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Bank bank = new Bank();
						bank.bankName = et_bankName.getText().toString().trim();
						bank.bankCode = et_bankCode.getText().toString().trim();
						bank.userName = et_userName.getText().toString().trim();
						// A field that is empty after trimming, so whitespace only counts as
						// empty, stops the request with a toast and leaves the form as typed.
						if (bank.bankName.length() == 0 || bank.bankCode.length() == 0
								|| bank.userName.length() == 0) {
							MyToast.makeText("请填写完整的银行卡信息",
									Toast.LENGTH_LONG);
							return;
						}
						closeInput();
						addBankCard(JSON.toJSONString(bank));
					}
				});
	}

	private void addBankCard(String json) {
		// Both callbacks dismiss the dialog first, so it closes on an error and on every reply.
		mProgressDialog.show();
		HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.addBankCard, json) {
			@Override
			public void onError(String errorMsg) {
				mProgressDialog.dismiss();
				MyToast.makeText(errorMsg, Toast.LENGTH_LONG);
			}

			@Override
			public void onResponse(String msgResp) {
				mProgressDialog.dismiss();
				JSONObject jsonObject = JSON.parseObject(msgResp);
				// Status 0 means success. For any other value the server's message is shown after
				// the failure prefix.
				if (jsonObject.getInteger("status") != 0) {
					MyToast.makeText("失败，" + jsonObject.getString("message"),
							Toast.LENGTH_LONG);
					return;
				}
				MyToast.makeText("添加成功");
				finish();
			}
		});
	}
}
