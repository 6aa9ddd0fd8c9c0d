/*
 * Runs the invite screen. Its rows share a rendered image to a WeChat chat or the timeline, open
 * the QR screen, or copy the download link or the user's invite code to the clipboard. A looping
 * scale pulse on tvShare invites a tap. The tap slides llMeun up and shows view_overlay while the
 * pulse pauses, and tvCancel or the overlay slide the menu back down and restart the pulse.
 * initView ends with getAppMessage, whose reply feeds showMessage, where a repeating translation
 * rolls the items through tv1 and tv2.
 */
package com.melmemex.book.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.DisplayUtil;
import com.melmemex.book.utils.ImageUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareActivity extends BaseSlidActivity {

	/**
	 * Horizontal and vertical halves of the tvShare pulse, run together by animatorSet.
	 */
	private ObjectAnimator animator1;
	private ObjectAnimator animator2;
	private AnimatorSet animatorSet;
	/**
	 * animator3 slides the menu down out of view and animator4 slides it back up; the open, cancel
	 * and overlay handlers share both.
	 */
	private ObjectAnimator animator3;
	private ObjectAnimator animator4;
	/**
	 * Ticker animation created in showMessage; it stays null until a reply with status 0 arrives.
	 */
	private ObjectAnimator animator;

	private TextView tvCancel;
	private TextView tvShare;
	private View view_overlay;

	/**
	 * Index into spas of the item now shown in tv2; it wraps to 0 once it passes spaLen.
	 */
	private int ispa = 0;
	private SpannableString[] spas;// 动画的数据
	/**
	 * Holds the last valid index (length minus one), not the count, so ispa may equal it.
	 */
	private int spaLen;// 数据的长度

	private TextView tv1;// 数据的tv
	private TextView tv2;

	/**
	 * Public and static so other classes can read whether a WeChat share was tapped; initView
	 * resets it to false and either WeChat row sets it to true.
	 */
	public static boolean haveVist;

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initView();

	}

	private void initView() {
		haveVist = false;
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareActivity.this.finish();
			}
		});
		((TextView) findViewById(R.id.top_title)).setText("邀请好友");

		findViewById(R.id.ll1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				haveVist = true;
				// Type 1 sends to a chat session; ll2 passes 0, which picks the timeline.
				shareToWX( 1);
			}
		});

		findViewById(R.id.ll2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWX( 0);
				haveVist = true;
			}
		});
		findViewById(R.id.ll3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareActivity.this, MineQrActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
			}
		});

		findViewById(R.id.ll4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cbm.setPrimaryClip(ClipData.newPlainText("Label", ReqUrl.getDownUrl()));
				MyToast.makeText("已复制");
			}
		});

		findViewById(R.id.llSnid).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a logged-in user there is no snid to copy, so only a toast is shown.
				if (MyApp.user == null) {
					MyToast.makeText("您还未登录,没有邀请码", 1);
					return;
				}
				ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cbm.setPrimaryClip(ClipData.newPlainText("Label", MyApp.user.snid));
				MyToast.makeText("邀请码已复制");
			}
		});

		TextView tvSnid = findViewById(R.id.tvSnid);
		if (MyApp.user == null) {
			tvSnid.setText("您还未登录");
		} else {
			tvSnid.setText(MyApp.user.snid);
		}

		tvShare = findViewById(R.id.tvShare);
		tvCancel = findViewById(R.id.tvCancel);
		view_overlay = findViewById(R.id.view_overlay);
		// Keyframes go 0.9, 1.05, 0.9 across and 0.9, 1.02, 0.9 down, so the button swells a
		// little more in width than in height; both repeat forever.
		animator1 = ObjectAnimator.ofFloat(tvShare, "scaleX", 0.9f, 1.05f, 0.9f);
		animator2 = ObjectAnimator.ofFloat(tvShare, "scaleY", 0.9f, 1.02f, 0.9f);

		animator1.setRepeatCount(ValueAnimator.INFINITE);
		animator2.setRepeatCount(ValueAnimator.INFINITE);

		animatorSet = new AnimatorSet();
		// The set's duration is applied to both children, so each pulse lasts 2000 ms.
		animatorSet.setDuration(2000);
		animatorSet.playTogether(animator1, animator2);
		animatorSet.start();

		tvShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Config.debug("animator tvShare onClick");
				// animator3 and animator4 are assigned further down in initView; a tap can only
				// arrive after initView returns, so both exist by then.
				animator4.start();
				view_overlay.setVisibility(View.VISIBLE);
				// The first collapse ran in 1 ms to hide the menu at once; from the first open
				// onward, closing animates over 500 ms.
				animator3.setDuration(500);
				animatorSet.pause();
			}
		});
		// The hidden offset of the menu: 50 dp, in pixels, below its laid-out position.
		int dipTOpx = DisplayUtil.dipTOpx(this, 50);
		LinearLayout llMeun = findViewById(R.id.llMeun);
		// 菜单收起
		animator3 = ObjectAnimator.ofFloat(llMeun, "translationY", 0, dipTOpx);
		animator3.setDuration(1);
		animator3.start();
		// 菜单弹出
		animator4 = ObjectAnimator.ofFloat(llMeun, "translationY", dipTOpx, 0);
		animator4.setDuration(500);

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel and overlay taps run the same three steps: slide the menu down, hide the
				// overlay, start the pulse again.
				animator3.start();
				view_overlay.setVisibility(View.GONE);
				animatorSet.start();
			}
		});
		view_overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				animator3.start();
				view_overlay.setVisibility(View.GONE);
				animatorSet.start();
			}
		});
		getAppMessage();
	}

	//获取数据
	public void getAppMessage() {
		// A logged-out user is sent with an empty userid.
		String userid = MyApp.user != null ? MyApp.user.id : "";
		GetRequest<String> request = OkGo.<String>get(ReqUrl.getAppMessage)
				.params("ctype", "0").params("userid", userid);
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				Config.debug("getAppMessage = " + response.body());
				JSONObject js = JSON.parseObject(response.body());

				// A non-zero status, like a failed request whose onError does nothing, leaves the
				// ticker row as laid out.
				if (js.getInteger("status") != 0)
					return;
				// An answer that comes after the screen has closed starts no ticker.
				if (isDestroyed())
					return;
				showMessage(js.getString("result"));

			}

			@Override
			public void onError(Response<String> response) {
			}
		});
	}

	/**
	 * 显示数据动画
	 *
	 * @param msg
	 */
	private void showMessage(String msg) {
		LinearLayout linearLayout = findViewById(R.id.ll);//root
		// Five keyframes split the 2000 ms into four 500 ms segments: the row holds at 0 for 1500
		// ms, then rises 30 dp in the last 500 ms. Each repeat snaps it back to 0 while
		// onAnimationRepeat shifts the texts up, giving a scroll.
		animator = ObjectAnimator.ofFloat(linearLayout, "translationY",
				0, 0, 0, 0, 0 - DisplayUtil.dipTOpx(this, 30));
		spas = HomeActivity.instance.getSpas(msg);

		// Two items are needed to fill tv1 and tv2; with fewer, HomeActivity is asked to fetch
		// again and the row is hidden, with animator created but not started.
		if(spas !=null && spas.length >= 2) {
			// Starts at 1 because tv2 already shows spas[1].
			ispa = 1;
			spaLen = spas.length - 1;
			tv1 = findViewById(R.id.tv1);
			tv2 = findViewById(R.id.tv2);
			tv1.setText(spas[0]);
			tv2.setText(spas[1]);
			animator.setDuration(2000);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.start();

			// The listener is added after start(), but the first repeat comes 2000 ms later, so it
			// is still caught.
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					Config.debug("animator onAnimationStart");

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					Config.debug("animator onAnimationEnd");

				}

				@Override
				public void onAnimationCancel(Animator animator) {
					Config.debug("animator onAnimationCancel");
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
					// Trace with 3 items (spaLen 2): tv1/tv2 start at 0/1 with ispa 1; repeats
					// give 1/2, then ispa 3 wraps to 0 for 2/0, then 0/1 again.
					tv1.setText(tv2.getText());
					ispa++;
					if (ispa > spaLen) {
						ispa = 0;
					}
					tv2.setText(spas[ispa]);
					Config.debug("animator onAnimationRepeat");
				}
			});
		}else{
			HomeActivity.instance.getAppMessage();
			linearLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void shareToWX(int type) {
		// A new API handle is created and registered with WX_APP_ID on every share.
		IWXAPI api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);

		Bitmap bmp = ImageUtils.getShareBitmap(ShareActivity.this);

		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		msg.title = "标题111";
		msg.description = "描述1111111";

		// The thumbnail is scaled from bmp, so bmp is recycled only after both the image object
		// and the thumbnail have been built from it.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,
				THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		// needRecycle true frees thumbBmp once its JPEG bytes are taken.
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Per-request tag built from the current time in milliseconds.
		req.transaction = "img" + String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if (type == 1) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		api.sendReq(req);
	}

	/**
	 * Side, in pixels, of the square thumbnail attached to a WeChat image.
	 */
	private static final int THUMB_SIZE = 150;

	/**
	 * Writes the bitmap as PNG data to wxshare.jpg under Config.DEFAULT_AVATAR_PATH, exposes it
	 * through the FileProvider authority of the package name plus ".provider", and sends it
	 * straight to WeChat's timeline share component with a caption in the Kdescription extra.
	 */
	private void shareToWXf() {
		Bitmap bmp = ImageUtils.getShareBitmap(ShareActivity.this);

		File filePath = new File(Config.DEFAULT_AVATAR_PATH);
		if (!filePath.exists()) {
			// Creates the folder chain on first use so the FileOutputStream can open the file.
			filePath.mkdirs();
		}
		File file = new File(filePath, "wxshare.jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			// Write errors are only logged; the Uri and Intent are still built from whatever file
			// is at that path.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String path_ = Config.DEFAULT_AVATAR_PATH + "/wxshare.jpg";
		File file_ = new File(path_);

		ArrayList<Uri> imageUris = new ArrayList<>();// 图像分享路径

		Config.debug(getApplicationContext().getPackageName());
		Uri uri = FileProvider.getUriForFile(ShareActivity.this, getApplicationContext().getPackageName() + ".provider", file_);
		imageUris.add(uri);

		Config.debug(path_);

		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Kdescription", "考验感情的时候到了，点击链接帮我赚钱！你也可以领29元，每天动动手指还有零花拿，赶快来！" + "\n" + "↓↓点击下载领取↓↓" + "\n" + (ReqUrl.getDownUrl()));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(intent);
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 into memory; when needRecycle is true, the caller
	 * must not use bmp afterwards.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// 消息请求失败时 animator 未创建
		if (animator != null) {
			animator.cancel();
		}
		// animator1 to animator4 and animatorSet are created in initView, so unlike the ticker
		// they need no null check.
		animator1.cancel();
		animator2.cancel();
		animator3.cancel();
		animator4.cancel();
		animatorSet.cancel();
		animator = null;
		animator1 = null;
		animator2 = null;
		animator3 = null;
		animator4 = null;
		animatorSet = null;

		super.onDestroy();
		// Runs after super.onDestroy, so HomeActivity.instance must be set while this screen is
		// open.
		HomeActivity.instance.shareShowMoney();

	}
}
