/*
 * Changes the logged-in user's phone number using an SMS code. bt_code validates the number,
 * disables itself and requests a code with getIdentifyingCode(). On success, codeThread() counts
 * down on a background thread, posting each second to the static msgHandler, which shows the
 * remaining seconds on the button and re-enables it at zero. The submit button validates both
 * fields and reaches modifyPhone(), which posts them and, on status 0, stores the returned phone
 * in MyApp.user and its saved copy before closing.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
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

/**
 * 修改手机
 * */
public class ModifyPhoneActivity extends BaseSlidActivity {
	private EditText et_mobile, et_code;
	private Button bt_code;
	public static Handler msgHandler ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyphone);
		initView();
		// Created after initView(), so bt_code is already bound when messages arrive. It handles
		// only what == 1, where arg1 is the number of seconds left.
		msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					bt_code.setText("" + msg.arg1);
					// At zero the number is replaced by the original label and the button becomes
					// clickable again, ending the lock set when the code was requested.
					if (msg.arg1 == 0) {
						bt_code.setClickable(true);
						bt_code.setText("获取验证码");
					}
				}
			}
		}; 
	}

	private void initView() {
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ModifyPhoneActivity.this.finish();
			}
		});
		((TextView) this.findViewById(R.id.top_title)).setText("认证手机号码");  

		et_mobile = findViewById(R.id.et_mobile);
		et_code = findViewById(R.id.et_code); 
		bt_code = findViewById(R.id.bt_code);
		et_mobile.addTextChangedListener(new TextWatcher() { 
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			public void afterTextChanged(Editable s) { 
				// Both checks must pass: exactly 11 characters and the isMobile() pattern. A valid
				// number closes the keyboard and colors bt_code with app_title, and anything else
				// turns it gray. The color does not affect whether the button can be clicked.
				if (et_mobile.getText().length() == 11
						&& isMobile(et_mobile.getText().toString())) {
					closeInput();
					bt_code.setTextColor(getResources().getColor(R.color.app_title));
				} else {
					bt_code.setTextColor(getResources().getColor(R.color.gray));
				}
			}
		});
		et_code.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			public void afterTextChanged(Editable s) { 
				// Reaching six characters closes the keyboard, although submission only requires
				// four.
				if (et_code.getText().length() == 6) {
					closeInput();
				}
			}
		});

		this.findViewById(R.id.btn_login).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						String phone = et_mobile.getText().toString().trim();
						String code = et_code.getText().toString().trim();
						if (phone.length() != 11) {
							MyToast.makeText("手机号码必须11位", 1);
							return;
						}
						// Length is checked on the trimmed text, but isMobile() receives the
						// untrimmed text, so a number with surrounding spaces is reported as
						// incorrect.
						if (!isMobile(et_mobile.getText().toString())) {
							MyToast.makeText("手机号码不正确", 1);
							return;
						}
						if (code.length() < 4) {
							MyToast.makeText("请输入验证码", 1);
							return;
						}
						submitPhone(phone, code);
					}
				});
		bt_code.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String phone = et_mobile.getText().toString().trim();
				if (phone.length() != 11) {
					MyToast.makeText("手机号码必须11位", 1);
					return;
				}
				if (!isMobile(et_mobile.getText().toString())) {
					MyToast.makeText("手机号码不正确", 1);
					return;
				}
				closeInput();
				// Made unclickable before the request; only the error callback or the countdown
				// reaching zero makes it clickable again.
				bt_code.setClickable(false);
				getIdentifyingCode(et_mobile.getText().toString().trim());
			}
		});
	}

	/**
	 * 短信验证码获取
	 * 
	 * @param phone
	 *            手机号码
	 */
	private void getIdentifyingCode(String phone) {
		mProgressDialog.show();
		// A plain GET to the SMS URL built from the phone number; both callbacks dismiss the
		// progress dialog shown above.
		OkGo.<String> get(ReqUrl.getSmsCode(phone))
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> r) {
						mProgressDialog.dismiss();
						if (r == null) {
							Config.debug("getIdentifyingCode OKOK response= null");
							MyToast.makeText("登录失败，请确认您输入的用户名或密码是否正确", 1);
							return;
						}
						Config.debug("getIdentifyingCode OKOK= " + r.body());
						// The countdown starts only after the request succeeds with a non-null
						// response.
						codeThread();
					}

					@Override
					public void onError(Response<String> r) { 
						super.onError(r);
						mProgressDialog.dismiss();
						bt_code.setClickable(true);
						MyToast.makeText("短信发送失败", 1);
						if (r != null) {
							Config.debug("getIdentifyingCode Error= " + r.body());
						}
					}
				});
	}

	private void codeThread() {
		MyToast.makeText("短信已发送，请查收");
		new Thread(new Runnable() {
			public void run() {
				// Sends 61 messages, from 60 down to 0, about one second apart, so the button
				// stays locked for roughly a minute.
				for (int i = 60; i >= 0; i--) {
					// Read once per tick, since onDestroy may clear it at any moment.
					Handler handler = msgHandler;
					if (handler == null)
						return;
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = i;
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	@Override
	public void onDestroy() {
		// After this, the countdown thread returns at its next tick, so no further messages are
		// posted for this screen's button.
		msgHandler = null;  
		super.onDestroy();
	}

	/**
	 * 验证手机号码
	 * 
	 * @param phone
	 */
	private boolean isMobile(String phone) {
		if (TextUtils.isEmpty(phone))
			return false;
		// Matches the whole string: a 1 followed by ten more digits, 11 digits in all.
		// "12345678901" passes, while "02345678901" and "1234567890a" fail. Empty or null input
		// returns false before any matching.
		String regExp = "[1][0123456789]\\d{9}";
		return phone.matches(regExp);
	}

	/**
	 * phone and code are not passed on; modifyPhone() reads both fields again.
	 */
	private void submitPhone(String phone, String code) {
		modifyPhone();
	}

	/**
	 * 提交手机号修改请求
	 */
	private void modifyPhone() {
		mProgressDialog.show();
		JSONObject params = new JSONObject();
		// Both values are read again from the fields and sent as {"phone": ..., "code": ...}.
		params.put("phone", et_mobile.getText().toString().trim());
		params.put("code", et_code.getText().toString().trim());
		HttpToken mHttpToken = new HttpToken(ReqUrl.modifyPhone, params.toJSONString()) {

			@Override
			public void onError(String msg) {
				mProgressDialog.dismiss();
				MyToast.makeText(msg, 2);
			}

			@Override
			public void onResponse(String result) { 
				mProgressDialog.dismiss();
				Config.debug("modifyPhone = " + result);
				JSONObject responseObject = JSON.parseObject(result);
				if (responseObject.getInteger("status") != 0) {
					MyToast.makeText("认证失败，" + responseObject.getString("message"), 1);
					return;
				} 
				UserBO user=JsonMananger.jsonToBean(responseObject.getString("result"), UserBO.class);
				// Only the phone is copied from the returned user, and the rest of MyApp.user is
				// kept. The whole object is then serialized again under account_user_inf, the key
				// that MineSetActivity resets to "{}" on logout.
				MyApp.user.phone = user.phone; 
				MyApp.mSetEdit.putString("account_user_inf", com.alibaba.fastjson.JSON.toJSON(MyApp.user).toString());
				MyApp.mSetEdit.commit(); 
				MyToast.makeText("修改成功");
				finish();
			}
		};
		HttpClientManager.postTokenHttp(mHttpToken);
	}
}
