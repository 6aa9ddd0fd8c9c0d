/*
 * Shows and edits the logged-in user's profile held in MyApp.user: avatar, nickname, sex, phone
 * verification label, VIP level name and invite code. An avatar change runs as a chain of activity
 * results. The album picker returns under request 1, toCROP then launches a square crop under
 * request 6, and the cropped file at MY_AVATAR_URI is re-encoded as base64 JPEG and posted by
 * uploadImage. Nickname edits, a changed sex and a successful upload each lead to modifyUser.
 * modifyUser copies the returned headurl, nickname and sex into MyApp.user and saves the whole
 * user as JSON under account_user_inf.
 */
package com.melmemex.book.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
import com.melmemex.book.utils.DispImageUtil;
import com.melmemex.book.utils.JsonMananger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MineActivity extends BaseSlidActivity {
	private ImageView userIcon;
	private EditText nickName;
	private TextView sexTextView;
	private TextView tvPhone;
	
	private TextView viplevel;
	
	@Override
	public void onCreate(Bundle icicle) {
		// Pan mode keeps the focused nickname field visible when the soft keyboard opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(icicle);
		setContentView(R.layout.activity_mine);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so the label updates after returning from ModifyPhoneActivity. A
		// phone of five characters or more counts as verified.
		if(MyApp.user.phone.length() >= 5) {
			tvPhone.setText("已认证");
		}else {
			tvPhone.setText("未认证");
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Config.debug("onActivityResult requestCode=" + requestCode
				+ " resultCode=" + resultCode);
		// Cancelled or failed results are dropped before any request code is looked at, so backing
		// out of the picker or the cropper leaves the avatar unchanged.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		// Request code 0 hands the image stored in mCurrentFile to the cropper.
		case 0:
			toCROP(Uri.fromFile(mCurrentFile));
			break;
		// Request 1 is the album pick started from the avatar row. A result with no Intent or no
		// Uri is ignored; otherwise the Uri goes straight to the cropper.
		case 1:
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			if (uri == null) {
				break;
			}
			toCROP(uri);
			break;
		// Request 6 is the cropper's result. The image is read back from MY_AVATAR_URI, where
		// toCROP asked the cropper to write it, not from the returned extras; data is only checked
		// for null.
		case 6:
			if (data == null) {
				return;
			}
			try {
				InputStream in = getContentResolver().openInputStream(MY_AVATAR_URI);
				mBitmap = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG quality 100, then base64 with NO_WRAP so the whole image fits in one JSON
				// string without line breaks. Base64 turns every 3 bytes into 4 characters, so
				// 3000 JPEG bytes become 4000 characters.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] bytes = stream.toByteArray();
				String byte_string = android.util.Base64.encodeToString(bytes,
						android.util.Base64.NO_WRAP);
				Config.debug("Img = data:image/jpg;base64" + byte_string);
				// The bitmap is recycled once its bytes are in the string, so mBitmap must not be
				// drawn after this point.
				mBitmap.recycle();

				// Upload body: fileStr carries the base64 image and name carries the user id.
				JSONObject json = new JSONObject();
				json.put("fileStr", byte_string);
				json.put("name", MyApp.user.id);
				uploadImage(json);
			} catch (IOException e) {
			}
			break;
		default:
			Config.debug("onActivityResult : invalid request code");
			break;
		}
	}

	/**
	 * Posts the JSON with OkGo and shows mProgressDialog until one of the callbacks runs. A status
	 * other than 0 shows the server message. Status 0 takes result as the new avatar address and
	 * sends it to modifyUser as headurl, so MyApp.user changes only after that second request
	 * succeeds.
	 */
	private void uploadImage(final JSONObject json) {
		mProgressDialog.show();
		OkGo.<String>post(ReqUrl.uploadBase64)
				.upJson(JSON.toJSONString(json))
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> response) {
						mProgressDialog.dismiss();
						JSONObject jsonObject = JSON.parseObject(response
								.body());
						if (jsonObject.getIntValue("status") != 0) {
							MyToast.makeText(
									jsonObject.getString("message"),
									Toast.LENGTH_LONG);
							return;
						}
						String result = jsonObject.getString("result");
						JSONObject js = new JSONObject();
						js.put("headurl", result);
						modifyUser(js.toJSONString());
						Config.debug("uploadImage = " + jsonObject.toJSONString());
					}

					@Override
					public void onError(Response<String> response) {
						super.onError(response);
						mProgressDialog.dismiss();
						if (response != null) {
							Config.debug("getIdentifyingCode Error= "
									+ response.body());
						}
					}
				});
	}

	/** 拍照时创建的图片文件 */
	private File mCurrentFile;
	/** 选取的图片转成的Bitmap对象 */
	private Bitmap mBitmap;
	private ByteArrayOutputStream mStream;

	/**
	 * Fixed file Uri that the cropper writes to and request 6 reads from, so both sides depend on
	 * this one value. Each crop overwrites the previous tmpcrop file.
	 */
	private Uri MY_AVATAR_URI = Uri
			.parse("file:///"
					+ DispImageUtil.DEFAULT_AVATAR_PATH
					+ "/tmpcrop");

	/**
	 * Starts the system crop action for a 1:1 region scaled to BITMAP_SIZE on each side (150x150),
	 * with output sent to MY_AVATAR_URI. The result comes back under request code 6, which
	 * onActivityResult decodes and uploads.
	 */
	private void toCROP(Uri uri) {
		Intent crop = new Intent("com.android.camera.action.CROP");
		crop.setDataAndType(uri, "image/*");
		crop.putExtra("crop", "true");
		crop.putExtra("aspectX", 1);
		crop.putExtra("aspectY", 1);
		crop.putExtra("outputX", BITMAP_SIZE);
		crop.putExtra("outputY", BITMAP_SIZE);
		crop.putExtra("return-data", true);
		crop.putExtra(MediaStore.EXTRA_OUTPUT, MY_AVATAR_URI);
		startActivityForResult(crop, 6);
	}

	/**
	 * Edge length in pixels of the cropped avatar, used for both outputX and outputY.
	 */
	private static final int BITMAP_SIZE = 150;

	/**
	 * Binds each row once at creation from MyApp.user and MyApp.sysCfg; only the phone label is
	 * refreshed later, in onResume.
	 */
	private void initView() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		tvPhone = findViewById(R.id.tvPhone);
		
		viplevel = findViewById(R.id.viplevel);
		// viplevel is used directly as an index into sysCfg.vipLv, so it must lie within that
		// list's range.
		viplevel.setText(MyApp.sysCfg.vipLv.get(MyApp.user.viplevel).name);
		findViewById(R.id.llViplevel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MineActivity.this,
								TaskDepositActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.activity_left_in,
								R.anim.activity_left_out);
					}
				});
		sexTextView = findViewById(R.id.tvsex);
		// Only sex "0" changes the label, to female; any other value keeps the layout's default
		// text.
		if (MyApp.user.sex.equals("0")) {
			sexTextView.setText("女");
		}
		findViewById(R.id.llsex).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setSexDialog();
					}
				});
		findViewById(R.id.rlHead).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping the avatar opens the image album picker, whose result arrives as
						// request code 1.
						Intent imgAlbum = new Intent(Intent.ACTION_PICK, null);
						imgAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
						startActivityForResult(imgAlbum, 1);
					}
				});

		if (MyApp.user.sex.equals("0")) {
			sexTextView.setText("女");
		}
		findViewById(R.id.llPhone).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The phone row opens ModifyPhoneActivity only while the phone is shorter
						// than five characters; after that the tap does nothing.
						if(MyApp.user.phone.length() < 5) {
							Intent intent = new Intent(MineActivity.this,
									ModifyPhoneActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.activity_left_in,
									R.anim.activity_left_out);
						}
					}
				});

		findViewById(R.id.llSnid).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (MyApp.user == null) {
							MyToast.makeText("您还未登录,没有邀请码", Toast.LENGTH_LONG);
							return;
						}
						// Copies the user's snid to the clipboard as plain text for sharing as an
						// invite code.
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData mClipData = ClipData.newPlainText("Label",
								MyApp.user.snid);
						cm.setPrimaryClip(mClipData);
						MyToast.makeText("邀请码已复制");
					}
				});
		
		
		TextView top_title = findViewById(R.id.top_title);
		top_title.setText("编辑个人资料");
		
		TextView tvSnid = findViewById(R.id.tvSnid);
		tvSnid.setText(MyApp.user.snid);
		
		nickName = findViewById(R.id.nickName);
		userIcon = findViewById(R.id.userIcon);
		nickName.setText(MyApp.user.nickname);
		// A headurl of three characters or fewer is treated as no avatar and leaves the layout's
		// default image.
		if (MyApp.user.headurl != null && MyApp.user.headurl.length() > 3) {
			DispImageUtil.displayUser(MyApp.user.headurl, userIcon, 2);
		}
		nickName.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// afterTextChanged runs on every keystroke, so each edit that leaves a
						// non-empty trimmed name different from MyApp.user.nickname sends its own
						// modifyUser request. Example: with nickname "Tom", typing "Tomy" posts
						// "Tomy"; a trailing space typed after "Tom" trims back to "Tom" and posts
						// nothing; clearing the field posts nothing.
						if (!nickName.getText().toString().trim()
								.equals(MyApp.user.nickname)) {
							if (nickName.getText().toString().trim().length() > 0) {
								JSONObject json = new JSONObject();
								json.put("nickname", nickName.getText()
										.toString().trim());
								modifyUser(json.toJSONString());
							}
						}
					}

				});
	}
	/**
	 * Sex value the dialog opened with, used only to decide which check mark to hide.
	 */
	private String selSex;
	/**
	 * Custom two-choice dialog whose layout is set on the dialog window after show(). ll1 picks
	 * male ("1") and ll2 picks female ("0"). Each choice updates the label at once, closes the
	 * dialog and passes the code to saveSex.
	 */
	private void setSexDialog() {
		selSex = MyApp.user.sex;
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(R.layout.dialogsex, null);
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(textEntryView);

		final ImageView iv1 = textEntryView.findViewById(R.id.iv1);
		final ImageView iv2 = textEntryView.findViewById(R.id.iv2);
		// The mark beside the current choice stays visible: for "0" iv1 is hidden, leaving iv2;
		// for any other value iv2 is hidden.
		if (selSex.equals("0"))
			iv1.setVisibility(View.INVISIBLE);
		else
			iv2.setVisibility(View.INVISIBLE);
		LinearLayout ll1 = textEntryView.findViewById(R.id.ll1);
		LinearLayout ll2 = textEntryView.findViewById(R.id.ll2);
		ll1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sexTextView.setText("男");
				dlg.dismiss();
				saveSex("1");
			}
		});
		ll2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sexTextView.setText("女");
				dlg.dismiss();
				saveSex("0");
			}
		});
	}
	/**
	 * A request is sent only when the choice differs from MyApp.user.sex. The label has already
	 * changed, but MyApp.user.sex is updated only from the server reply.
	 */
	private void saveSex(String sex) {
		if (!sex.equals(MyApp.user.sex)) {
			JSONObject json = new JSONObject();
			json.put("sex", sex);
			modifyUser(json.toJSONString());
		}
	}
	/**
	 * Posts a partial user JSON through the token client. A non-zero status returns with no
	 * message. On success headurl, nickname and sex from the returned user overwrite MyApp.user,
	 * whichever field was sent. The avatar is then redrawn and the user saved to preferences with
	 * commit(), which writes before returning.
	 */
	private void modifyUser(String json) {

		HttpClientManager.postTokenHttp(new HttpToken(
				ReqUrl.modifyUser, json) {
			@Override
			public void onError(String errorMsg) {
				MyToast.makeText(errorMsg, 2);
			}
			@Override
			public void onResponse(String msgResp) {
				JSONObject jsonObject = JSON.parseObject(msgResp);
				if (jsonObject.getInteger("status") != 0) {
					return;
				}
				UserBO user = JsonMananger.jsonToBean(jsonObject.getString("result"), UserBO.class);
				Config.debug("swipeMe = " + jsonObject.getString("result"));
				
				MyApp.user.headurl = user.headurl;
				MyApp.user.nickname = user.nickname;
				MyApp.user.sex = user.sex;

				DispImageUtil.displayUser(MyApp.user.headurl, userIcon,
						2);
				MyApp.mSetEdit.putString("account_user_inf",
						JSON.toJSON(MyApp.user).toString());
				MyApp.mSetEdit.commit();
				MyToast.makeText("修改成功");
			}
		});
	}
}
