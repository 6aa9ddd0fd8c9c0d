/*
 * Splash screen that decides where the app opens. onCreate refreshes the stored user
 * (RequestToken) and the system config (getConfig), then reads account_agree. When it is "Y",
 * getAdverts runs while a background thread waits 800 ms, then opens AdvertActivity if an advert
 * was picked by then, or HomeActivity if not. Otherwise showAgreeDialog asks for acceptance first.
 * Config and the video list are cached in MyApp.mSettings, and the config cache is reused when a
 * later request fails.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.AppDown;
import com.melmemex.book.entity.SystemCfg;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.netUtil;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends FragmentActivity {

	private Thread mThread = null;

	/**
	 * adv holds the fetched list; mAppDown is the entry chosen for this launch and is read by the
	 * splash thread.
	 */
	List<AppDown> adv = new ArrayList<>();
	AppDown mAppDown = null;

	public static StartActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only takes effect before setContentView, which comes a few lines
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_start);

		RequestToken();
		String agree = MyApp.mSettings.getString("account_agree", "");
		getConfig();
		if (agree.equals("Y")) {
			getAdverts();
			mThread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
					}
					// mAppDown is set by the getAdverts callback; if that reply has not arrived
					// within the 800 ms sleep, it is still null and HomeActivity opens.
					if (mAppDown == null) {
						Intent mainIntent = new Intent(StartActivity.this, HomeActivity.class);
						StartActivity.this.startActivity(mainIntent);
					} else {
						String ctype = "0";
						// ctype becomes "1" only when the trimmed URL has more than 3 characters
						// and Wi-Fi is connected; a valid URL on mobile data stays "0".
						if (mAppDown.getUrl() != null && mAppDown.getUrl().trim().length() > 3 && netUtil.isWifiConnected(StartActivity.this)) {
							ctype = "1";
						}
						mAppDown.setCtype(ctype);//如果是移动转动，只显示不播放
						Intent mainIntent = new Intent(StartActivity.this, AdvertActivity.class);
						// The chosen advert travels to AdvertActivity as a JSON string under
						// "adv".
						mainIntent.putExtra("adv", JSON.toJSONString(mAppDown));
						StartActivity.this.startActivity(mainIntent);
					}

					// The splash closes on both paths, so going back does not return to it.
					StartActivity.this.finish();
					mThread = null;
				}
			};
			mThread.start();

		} else {
			showAgreeDialog();
		}

	}

	/**
	 * Runs only when a user is stored. It sends a copy of a few user fields, and the phone is
	 * included only when it has more than 2 characters; the user's stored token proves who asks.
	 */
	private void RequestToken() {

		if (MyApp.user == null) {
			return;
		}

		UserBO user = MyApp.user;
		UserBO pUser = new UserBO();
		pUser.wxid = user.wxid;
		pUser.headurl = user.headurl;
		pUser.nickname = user.nickname;
		if (user.phone != null && user.phone.length() > 2)
			pUser.phone = user.phone;

		JSONObject jo = (JSONObject) JSON.toJSON(pUser);

		PostRequest<String> post = OkGo.<String>post(ReqUrl.RequestToken).upJson(jo.toString())
				.headers("X-AUTH-TOKEN", MyApp.token);
		post.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				JSONObject js = JSON.parseObject(response.body());
				Config.debug("RequestToken = " + response.body());
				// Status 77 wipes the cached user info, bank list and signed date, then hands over
				// to MyApp.instance.getAccount().
				if (js.getInteger("status") == 77) {
					MyApp.mSetEdit.putString("account_user_inf", "{}");
					MyApp.mSetEdit.putString("account_banks", "[]");
					MyApp.mSetEdit.putString("signed_date", "");
					MyApp.mSetEdit.commit();
					MyApp.instance.getAccount();

					return;
				}

				// On status 0 the result replaces MyApp.user, and its token is stored both in
				// memory and in preferences; other statuses change nothing.
				if (js.getInteger("status") != 0)
					return;
				Config.debug("RequestToken = " + response.body());
				MyApp.user = JsonMananger.jsonToBean(js.getString("result"), UserBO.class);
				MyApp.token = MyApp.user.token;
				MyApp.mSetEdit.putString("account_user_token", MyApp.user.token);
				MyApp.mSetEdit.putString("account_user_inf", js.getString("result"));
				MyApp.mSetEdit.commit();

			}

			@Override
			public void onError(Response<String> response) {
				super.onError(response);
			}
		});
	}

	private void getAdverts() {
		GetRequest<String> request = OkGo.<String>get(ReqUrl.getAdverts)
				.params("ctype", "启动", new boolean[]{});
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				// Runs on every successful reply, before the status is checked.
				initVideoList();
				Config.debug("getAdverts = " + response);
				JSONObject js = JSON.parseObject(response.body());
				if (js.getInteger("status") != 0)
					return;

				adv = JsonMananger.jsonToList(js.getString("result"), AppDown.class);
				if (adv.size() > 0) {
					// The stored counter is taken modulo the list size and then incremented,
					// giving round-robin across launches: with 3 adverts and a counter of 4, po is
					// 1 and 2 is stored, so the next launches show index 2, then 0.
					int po = MyApp.mSettings.getInt("start_advs", 0) % adv.size();
					MyApp.mSetEdit.putInt("start_advs", po + 1);
					MyApp.mSetEdit.commit();
					mAppDown = adv.get(po);
				}
			}

			@Override
			public void onError(Response<String> response) {
			}
		});
	}

	private void initVideoList() {

		// A stored value longer than 10 characters counts as an already cached list and skips the
		// fetch; the default "[]" passes through.
		if (MyApp.mSettings.getString("video_list", "[]").length() > 10) {
			return;
		}
		GetRequest<String> request = OkGo.<String>get(ReqUrl.getVideos)
				.params("page", 1).params("ids", "").params("vistId", 40);

		request.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				Config.debug("initVideoList=" + response.body());
				JSONObject js = JSON.parseObject(response.body());
				// Only a status 0 reply overwrites the cache; failures leave it as it was.
				if (js.getInteger("status") == 0) {
					MyApp.mSetEdit.putString("video_list", js.getString("result"));
					MyApp.mSetEdit.commit();
				}
			}
		});
	}

	/**
	 * 参数
	 */
	private void getConfig() {
		HttpClientManager.getUrl(ReqUrl.SYS_CONFIG, new HttpClientManager.ResultCallback() {
			@Override
			public void onError(Exception e) {
				// A failed request falls back to the last cached config, but only when that cache
				// holds more than the default "{}".
				String cachedCfg = MyApp.mSettings.getString("system_cfg_inf", "{}");
				if (cachedCfg.length() > 2) {
					MyApp.sysCfg = JsonMananger.jsonToBean(cachedCfg, SystemCfg.class);
				}
			}

			@Override
			public void onResponse(String response) {
				// Replies shorter than 2 characters are ignored, keeping the previous MyApp.sysCfg
				// and its cache.
				if (response == null || response.length() < 2) {
					return;
				}
				Config.debug("SYSTEM_CFG = " + response + "");

				MyApp.sysCfg = JsonMananger.jsonToBean(response, SystemCfg.class);
				MyApp.mSetEdit.putString("system_cfg_inf", response);
				MyApp.mSetEdit.commit();
			}
		});
	}

	public void showAgreeDialog() {
		// This path skips getAdverts, which would otherwise call initVideoList, so the video list
		// is fetched here too.
		initVideoList();
		View view = LayoutInflater.from(StartActivity.this).inflate(R.layout.dialog_agree, null);
		AlertDialog dialog = new AlertDialog.Builder(StartActivity.this).create();

		// The custom layout is set on the window after show(), replacing the dialog's default
		// content; with setCancelable(false), only txVideo and txCancel close it.
		dialog.show();
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setContentView(view);
		//设置背景透明
		window.setBackgroundDrawableResource(R.color.transparent);
		//去除dialog内部padding
		window.getDecorView().setPadding(0, 0, 0, 0);
		//设置dialog居中
		window.setGravity(Gravity.CENTER);
		//设置dialog宽和高
		WindowManager.LayoutParams params = window.getAttributes();
		// MATCH_PARENT in both directions with zero padding lets the transparent dialog cover the
		// whole screen.
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);

		((TextView) view.findViewById(R.id.txYs)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		view.findViewById(R.id.txYs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, MyWebActivity.class);
				// Opens a page under ReqUrl.BASE_HTTP in MyWebActivity while the dialog stays up
				// underneath.
				intent.putExtra("url", ReqUrl.BASE_HTTP + "h5/ys.html");
				startActivity(intent);
			}
		});
		((TextView) view.findViewById(R.id.txXy)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		view.findViewById(R.id.txXy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, MyWebActivity.class);
				intent.putExtra("url", ReqUrl.BASE_HTTP + "h5/xy.html");
				startActivity(intent);
			}
		});
		view.findViewById(R.id.txVideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Accepting goes straight to HomeActivity without an advert and stores "Y", so
				// later launches take the advert path in onCreate.
				dialog.dismiss();

				Intent mainIntent = new Intent(StartActivity.this, HomeActivity.class);
				StartActivity.this.startActivity(mainIntent);
				StartActivity.this.finish();
				MyApp.mSetEdit.putString("account_agree", "Y").commit();
			}
		});
		view.findViewById(R.id.txCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining stores nothing, so the dialog appears again on the next launch.
				dialog.dismiss();
				StartActivity.this.finish();
			}
		});
	}

	protected void onResume() {
		super.onResume();

	}

	protected void onDestroy() {
		// Clears the static handle so it does not refer to a destroyed activity.
		instance = null;
		super.onDestroy();
	}

}
