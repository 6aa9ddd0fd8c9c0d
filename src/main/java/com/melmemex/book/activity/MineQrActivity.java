/*
 * Shows a 280x280 QR code that encodes the app download address from ReqUrl.getDownUrl(). QRUtil
 * generates the code when the screen is created.
 */
package com.melmemex.book.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.R;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.utils.QRUtil;

//推荐下载
public class MineQrActivity extends BaseSlidActivity {
	private ImageView mIvQrCode;

	@Override
	public void onCreate(Bundle icicle) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(icicle);
		setContentView(R.layout.activity_mineqr);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		mIvQrCode = this.findViewById(R.id.iv_qr_code);
		// Width and height are passed to QRUtil in pixels. The bitmap is rebuilt on the main
		// thread each time the screen is created.
		Bitmap codeBmp = QRUtil.createQRImage(ReqUrl.getDownUrl(), 280, 280);

		mIvQrCode.setImageBitmap(codeBmp);
	}


}
