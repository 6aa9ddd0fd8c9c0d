/*
 * Runs the profile tab: it shows the signed-in user's balance, counts, sex, VIP level and avatar,
 * or a logged-out layout when MyApp.user is null. A WeChat SendAuth request starts login. mHandler
 * turns a JSON message with the account id, address, avatar url and nickname into a UserBO, which
 * RequestToken posts to the server. On success the returned user and token go into MyApp and
 * SharedPreferences, the balance and bank-card requests start, and showLoginOk sends the user on.
 * A pull-to-refresh fetches the current user again. Every other row only opens another activity,
 * and some first check for a logged-in user.
 */
package com.melmemex.book.activity.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.melmemex.book.BaseFragment;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.CountLogActivity;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.activity.MineActivity;
import com.melmemex.book.activity.MineBankActivity;
import com.melmemex.book.activity.MineHistoryActivity;
import com.melmemex.book.activity.MineParentActivity;
import com.melmemex.book.activity.MineSetActivity;
import com.melmemex.book.activity.RegisterActivity;
import com.melmemex.book.activity.ShareActivity;
import com.melmemex.book.activity.TaskMoneyActivity;
import com.melmemex.book.activity.TaskWithdrawActivity;
import com.melmemex.book.activity.video.AlivcVideoListView;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.CommUtil;
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.JsonMananger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MineFragment extends BaseFragment {

	/**
	 * Set in initView and cleared in onDestroy, so other classes can reach the live fragment or
	 * find null when it is gone.
	 */
	public static MineFragment instance = null;
	private LinearLayout llogin, lluser, ll_snid;
	private TextView tv_name, viplevel, tvsex, availablemoney, totcount, tvSnid;
	private ImageView iv_url;
	private SwipeRefreshLayout swipe;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.fragment_mine,
				container, false);
		initView(mRootView);

		return mRootView;
	}

	/**
	 * Runs after a login succeeds. It resets the video timer only if the video fragment exists,
	 * then either shows the new-user reward dialog or moves to the sign-in tab.
	 */
	public void showLoginOk() {
		HomeActivity.instance.setParent();
		if (VideoFragment.instance != null) {
			AlivcVideoListView.beginTime = System.currentTimeMillis();
			VideoFragment.instance.initProgress();
		}
		if (HomeActivity.isNew) {
			HomeActivity.instance.showMoneyDialog(getContext(), "恭喜获得注册红包",
					MyApp.user.daycount + "", "去签到", "继续签到可得"
							+ MyApp.user.adress + "金币奖励",
					new HomeActivity.OnOKListener() {
						@Override
						public void onOK() {
							HomeActivity.instance.setSelect3();
						}

						@Override
						public void onCancel() {

						}
					});

		} else {
			// Both dates are yyyyMMdd strings, so a plain equals tells whether the user has
			// already signed in today; if so, nothing more happens.
			String countday = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String signday = MyApp.user.signeddate;
			
			if (signday.equals(countday))
				return;
			HomeActivity.instance.setSelect3();
		}
	}

	private void initView(View view) {

		instance = this;
		swipe = view.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refreshing needs a logged-in user; without one the spinner is stopped at once,
				// so it does not spin forever.
				if (MyApp.user == null) {
					swipe.setRefreshing(false);
					return;
				}
				swipeMe();
			}
		});

		ll_snid = view.findViewById(R.id.ll_snid);
		llogin = view.findViewById(R.id.llogin);
		lluser = view.findViewById(R.id.lluser);
		iv_url = view.findViewById(R.id.iv_url);
		tv_name = view.findViewById(R.id.tv_name);
		viplevel = view.findViewById(R.id.viplevel);
		tvsex = view.findViewById(R.id.tvsex);
		availablemoney = view.findViewById(R.id.availablemoney);
		totcount = view.findViewById(R.id.totcount);
		tvSnid = view.findViewById(R.id.tvSnid);

		lluser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.instance,
						MineActivity.class);
				getContext().startActivity(intent);
				HomeActivity.instance.overridePendingTransition(
						R.anim.activity_left_in, R.anim.activity_left_out);
			}
		});

		view.findViewById(R.id.llMoney).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (MyApp.user == null) {
							MyToast.makeText("请先登录");
							return;
						}

						Intent intent = new Intent(HomeActivity.instance,
								TaskMoneyActivity.class);
						startActivity(intent);
						HomeActivity.instance.overridePendingTransition(
								R.anim.activity_left_in, R.anim.activity_left_out);
					}
				});
		view.findViewById(R.id.llCount).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyApp.user == null) {
					MyToast.makeText("请先登录");
					return;
				}

				Intent intent = new Intent(HomeActivity.instance,
						CountLogActivity.class);
				startActivity(intent);
				HomeActivity.instance.overridePendingTransition(
						R.anim.activity_left_in, R.anim.activity_left_out);
			}
		});
		view.findViewById(R.id.llDCount)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MyApp.user == null) {
							MyToast.makeText("请先登录");
							return;
						}
						// The stored bank list is JSON text, and the default "[]" is only 2
						// characters long. Any value shorter than 10 characters counts as having
						// no card, which leads to the bank-binding screen instead of the
						// withdrawal screen.
						if (MyApp.mSettings.getString("account_banks", "[]")
								.length() < 10) {
							MyToast.makeText( "请先绑定银行卡");
							Intent intent = new Intent(HomeActivity.instance,
									MineBankActivity.class);
							getContext().startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.activity_left_in,
									R.anim.activity_left_out);
							return;
						}

						Intent intent = new Intent(HomeActivity.instance,
								TaskWithdrawActivity.class);
						getContext().startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.activity_left_in,
								R.anim.activity_left_out);
					}
				});
		view.findViewById(R.id.llwx).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The API is created and registered with the same app id before sendReq, and the
				// request asks for the snsapi_userinfo scope.
				IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "WX_APP_ID_PLACEHOLDER", true);

				api.registerApp("WX_APP_ID_PLACEHOLDER");

				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_微信登录";
				api.sendReq(req);
			}
		});

		view.findViewById(R.id.lldf).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						RegisterActivity.class);
				startActivity(intent);
			}
		});

		ll_snid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.instance,
						MineParentActivity.class);
				getContext().startActivity(intent);
				HomeActivity.instance.overridePendingTransition(
						R.anim.activity_left_in, R.anim.activity_left_out);
			}
		});

		view.findViewById(R.id.ll_his).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.instance,
								MineHistoryActivity.class);
						getContext().startActivity(intent);
						HomeActivity.instance.overridePendingTransition(
								R.anim.activity_left_in, R.anim.activity_left_out);
					}
				});
		view.findViewById(R.id.ll_ye).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyApp.user == null) {
					MyToast.makeText("请先登录后设置");
					return;
				}
				Intent intent = new Intent(HomeActivity.instance,
						MineActivity.class);
				getContext().startActivity(intent);
				HomeActivity.instance.overridePendingTransition(
						R.anim.activity_left_in, R.anim.activity_left_out);
			}
		});
		view.findViewById(R.id.ll_qr).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.instance, ShareActivity.class);
				getContext().startActivity(intent);
				HomeActivity.instance.overridePendingTransition(
						R.anim.activity_left_in, R.anim.activity_left_out);
			}
		});
		view.findViewById(R.id.llSnid).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (MyApp.user == null) {
							MyToast.makeText("您还未登录,没有邀请码", Toast.LENGTH_LONG);
							return;
						}

						ClipboardManager cmb = (ClipboardManager) getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies the user's own snid as plain text so it can be pasted elsewhere.
						cmb.setPrimaryClip(ClipData.newPlainText("Label",
								MyApp.user.snid));
						MyToast.makeText("邀请码已复制");
					}
				});
		view.findViewById(R.id.ll_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(HomeActivity.instance,
						MineSetActivity.class);
				getContext().startActivity(intent);

				getActivity().overridePendingTransition(R.anim.activity_left_in,
						R.anim.activity_left_out);
			}
		});

	}

	@Override
	public void onResume() {
		Config.debug("MineFragment   onResume");
		super.onResume();
		
		initUser();


	}

	public void initUser() {
		// Logged-out state: only the login area shows, and the invite label is reset to its bare
		// prefix.
		if (MyApp.user == null) {
			lluser.setVisibility(View.GONE);
			llogin.setVisibility(View.VISIBLE);
			ll_snid.setVisibility(View.GONE);
			tvSnid.setText("我的邀请码：");
			return;
		}
		lluser.setVisibility(View.VISIBLE);
		llogin.setVisibility(View.GONE);

		// The snid row shows only while the user's parent string is shorter than four characters.
		if (MyApp.user.parent.length() < 4) {
			ll_snid.setVisibility(View.VISIBLE);
		} else {
			ll_snid.setVisibility(View.GONE);
		}

		// Resets daycount the first time the screen is shown on a new day. A stored countday that
		// differs from today's yyyyMMdd string sets daycount to 0, and the user is saved at once,
		// so the reset survives a restart.
		String countday = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (!countday.equals(MyApp.user.countday)) {
			MyApp.user.countday = countday;
			MyApp.user.daycount = 0;
			MyApp.mSetEdit.putString("account_user_inf",
					JSON.toJSON(MyApp.user).toString());
			MyApp.mSetEdit.commit();
		}
		// The shown balance is availablemoney plus onmoney, added as decimals; for example,
		// 1.5 + 0.5 shows "2.0" and 0.1 + 0.2 shows "0.3".
		availablemoney.setText(BigDecimal.valueOf(MyApp.user.availablemoney)
				.add(BigDecimal.valueOf(MyApp.user.onmoney)) + "");
		totcount.setText(MyApp.user.totcount + "");
		tvSnid.setText(MyApp.user.daycount + "");

		if (MyApp.user.sex.equals("0"))
			tvsex.setText("女");
		else
			tvsex.setText("男");

		tvSnid.setText("我的邀请码：" + MyApp.user.snid);
		// MyApp.user.viplevel selects the entry in the configured vipLv list whose name is shown.
		viplevel.setText(MyApp.sysCfg.vipLv.get(MyApp.user.viplevel).name);
		tv_name.setText(MyApp.user.nickname);
		// An avatar url of three characters or fewer is ignored and the current image stays.
		if (MyApp.user.headurl != null && MyApp.user.headurl.length() > 3) {
			DispImageUtil.displayUser(MyApp.user.headurl, iv_url, 2);
		}
	}


	/**
	 * Gets the WeChat account data as a JSON string in msg.obj. It builds a fresh UserBO with the
	 * account id, address, avatar, nickname, the app's comeFrom value and timeCount 1, then starts
	 * the token request on the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject mapp = JSONObject.parseObject(String
					.valueOf(msg.obj));
			Config.debug("id："
					+ mapp
					.getString("account_id"));
			Config.debug("昵称："
					+ mapp.getString("nickname"));
			Config.debug("地址："
					+ mapp.getString("url"));

			// Without an account id there is nothing to log in with, so the message is dropped.
			if (mapp.getString("account_id") == null
					|| mapp.getString("account_id").length() <= 0)
				return;

			UserBO user = new UserBO();
			user.wxid = mapp.getString("account_id");
			user.adress = mapp.getString("adr");
			user.headurl = mapp
					.getString("url");
			user.nickname = mapp.getString("nickname");
			user.comefrom = MyApp.comeFrom;
			user.timeCount = 1;

			RequestToken(user);
		}
	};


	private void RequestToken(UserBO user) {
		// The progress dialog from BaseFragment stays up until onSuccess or onError dismisses it.
		mProgressDialog.show();
		PostRequest<String> request = OkGo
				.<String> post(ReqUrl.RequestToken).upJson(
						JSON.toJSON(user).toString());
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				mProgressDialog.dismiss();
				if (response == null) {
					MyToast.makeText("登录失败，请确认您输入的用户名或密码是否正确",
							Toast.LENGTH_LONG);
					return;
				}
				JSONObject jo = JSON.parseObject(response.body());

				// Only status 0 counts as success; any other value shows the server's message, and
				// the stored user stays as it was.
				if (jo.getInteger("status") != 0) {
					MyToast.makeText("登录失败，" + jo.getString("message"),
							Toast.LENGTH_LONG);
					return;
				}
				// 保存用户信息，、Token
				MyApp.user = JsonMananger.jsonToBean(jo.getString("result"),
						UserBO.class);
				// isNew "1" marks a first login. Such users get no "login succeeded" toast,
				// because showLoginOk shows them the registration reward dialog.
				if(MyApp.user.isNew.equals("1")) 
					HomeActivity.isNew = true;
				else
					HomeActivity.isNew = false;
					
				if(!HomeActivity.isNew)
					MyToast.makeText("登录成功");
				
				// The token goes into memory and preferences, and the raw result JSON is stored as
				// the user record. All of this is committed before the balance and bank-card
				// requests and the redirect run.
				MyApp.token = MyApp.user.token;
				MyApp.mSetEdit.putString("account_user_token", MyApp.user.token);
				MyApp.mSetEdit.putString("account_user_inf",
						jo.getString("result"));

				MyApp.mSetEdit.commit();

				// 获取用户余额和积分
				HttpClientManager.initUserCount();
                CommUtil.getBankCards();

				showLoginOk();
			}

			@Override
			public void onError(Response<String> response) {
				super.onError(response);

				mProgressDialog.dismiss();
				MyToast.makeText("登录失败", Toast.LENGTH_LONG);
				if (response != null) {
					Config.debug("getIdentifyingCode Error= "
							+ response.body());

				}
			}
		});
	}
	
	private void swipeMe(){

	// Posts an empty JSON body through the token-carrying client to fetch the current user. The
	// result replaces MyApp.user and is saved again.
	HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.getCurrent, "{}") {
		@Override
		public void onError(String msg) {
			swipe.setRefreshing(false);
		}

		@Override
		public void onResponse(String response) {
			// The spinner stops before the status is checked, so a failed refresh still ends the
			// animation.
			swipe.setRefreshing(false);
			JSONObject jo = JSON.parseObject(response);
			if (jo.getInteger("status") != 0) {
				MyToast.makeText("刷新失败，" + jo.getString("message"),
						Toast.LENGTH_LONG);
				return;
			}
			Config.debug("swipeMe = " + jo.getString("result"));
			MyApp.user = JsonMananger.jsonToBean(jo.getString("result"),
					UserBO.class);

			// Unlike RequestToken, this saves MyApp.user after it has been parsed and serialized
			// again, not the raw result string.
			MyApp.mSetEdit.putString("account_user_inf",
					JSON.toJSON(MyApp.user).toString());
			MyApp.mSetEdit.commit();

			MyToast.makeText("刷新成功");
			HttpClientManager.initUserCount();
		}

		});
	}

	@Override
	public void onDestroy() {
        // Cleared before super.onDestroy so that callers checking instance stop using this
        // fragment.
        instance = null;
		super.onDestroy();

	}

}
