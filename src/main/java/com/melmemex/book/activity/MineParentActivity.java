/*
 * Lets the user enter the invite code of the account that referred them and submits it to
 * ReqUrl.modifyParent. The input is trimmed, upper-cased and written back into the field. It must
 * be six characters long and differ from the user's own snid before the request is sent. On
 * success the parent and counter fields from the reply go into MyApp.user and are saved under
 * account_user_inf, and the screen closes.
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
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

public class MineParentActivity extends BaseSlidActivity {
	private EditText et_parent;

	@Override
	public void onCreate(Bundle icicle) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(icicle);
		setContentView(R.layout.activity_mineparent);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView top_title = findViewById(R.id.top_title);
		top_title.setText("输入邀请码");

		et_parent = findViewById(R.id.et_parent);
		findViewById(R.id.tv_parent).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The cleaned text is written back so the user sees exactly what is
						// checked. Example: " ab12cd " becomes "AB12CD", which passes the length
						// rule.
						String parent = et_parent.getText().toString().trim().toUpperCase();
						et_parent.setText(parent);
						if (parent.length() != 6) {
							MyToast.makeText("邀请码必须为六位",
									Toast.LENGTH_LONG);
							return;
						}
						
						if (parent.equals(MyApp.user.snid)) {
							MyToast.makeText("邀请码不能与本自已码相同",
									Toast.LENGTH_LONG);
							return;
						}
						closeInput();
						JSONObject json = new JSONObject();
						json.put("parent", parent);
						modifyUser(json.toJSONString());
					}
				});

	}

	private void modifyUser(String json) {

		HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.modifyParent, json) {
			@Override
			public void onError(String errorMsg) {
				MyToast.makeText(errorMsg, 2);
			}

			@Override
			public void onResponse(String msgResp) {
				JSONObject jsonObject = JSON.parseObject(msgResp);
				// On failure the screen stays open with the server message, so the code can be
				// corrected and sent again.
				if (jsonObject.getInteger("status") != 0) {
					MyToast.makeText(
							"失败，" + jsonObject.getString("message"),
							Toast.LENGTH_LONG);
					return;
				}

				UserBO user = JsonMananger.jsonToBean(
						jsonObject.getString("result"), UserBO.class);
				Config.debug("swipeMe = " + jsonObject.getString("result"));

				// Only parent and the three count fields are taken from the reply; every other
				// field of MyApp.user keeps its local value.
				MyApp.user.parent = user.parent;
				MyApp.user.totcount = user.totcount;
				MyApp.user.daycount = user.daycount;
				MyApp.user.countday = user.countday;
				MyApp.mSetEdit.putString("account_user_inf",
						JSON.toJSON(MyApp.user).toString());
				MyApp.mSetEdit.commit();
				finish();
				MyToast.makeText("修改成功");
			}
		});
	}
}
