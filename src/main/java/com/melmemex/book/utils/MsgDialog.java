/*
 * Shows a full-screen message dialog with an OK button and, optionally, a cancel button. setOkText
 * and setCancel take effect only if called before the first show, because onCreate reads them once
 * when building the views. The message is written in the show listener, a tap on the rl view or
 * outside the dialog dismisses it, and OK dismisses and calls the registered listener. The context
 * must be an Activity.
 */
package com.melmemex.book.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melmemex.book.R;

/**
 * 消息提示dialog
 */
public class MsgDialog extends AlertDialog{
	private TextView okButton;
	private String msg;
	private Context mContext;
	private String okBtnText;
	private boolean haveCancel=false;
	private TextView cancelButton;
	public MsgDialog(Context context, int msg) {
		super(context, R.style.LodingDialog);
		// Dims everything behind the dialog fully.
		getWindow().setDimAmount(1f);
		mContext = context;
		this.msg=	mContext.getText(msg).toString();
		this.okBtnText="确认";
	}public MsgDialog(Context context, String msg) {
		super(context, R.style.LodingDialog);
		getWindow().setDimAmount(1f);
		mContext = context;
		this.msg=	msg;
		this.okBtnText="确认";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_msg);
		initWindowAttributes();
		// Reveals the cancel button and its divider, which stay hidden otherwise.
		if(haveCancel){
			cancelButton = this.findViewById(R.id.cancelButton);
			cancelButton.setVisibility(View.VISIBLE);
			TextView lineTxt=this.findViewById(R.id.linetxt);
			lineTxt.setVisibility(View.VISIBLE);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MsgDialog.this.dismiss();
				}
			});
		}


		okButton = this.findViewById(R.id.okButton);
		okButton.setText(okBtnText);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOK();
			}
		});

		// A tap on the rl view closes the dialog without calling the OK listener.
		findViewById(R.id.rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgDialog.this.dismiss();
			}
		});

		this.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				TextView msgTextView = findViewById(R.id.msgTextView);
				msgTextView.setText(msg);
			}
		});
		setCanceledOnTouchOutside(true);
	}
	public void setOkText(String txt){
		this.okBtnText=txt;
	}
	public void setCancel(){
		this.haveCancel=true;
	}
	public interface OnOKListener{
		void onOK();
	}
	private OnOKListener okListener;
	public void setOK(OnOKListener okListener) {
		this.okListener = okListener;
	}
	private void onOK() {
		// Without a listener, pressing OK does nothing, not even dismiss; with one, the dialog
		// closes first and then the callback runs.
		if (okListener != null) {
			this.dismiss();
			okListener.onOK();
		}
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Same effect as dismiss, which only delegates to the superclass.
	 */
	public void dismissNow() {
		super.dismiss();
	}





	private void setScreenBrightness() {
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.dimAmount = 0.8f; // 设置背景变暗程度
		window.setAttributes(wl);
	}
	private void initWindowAttributes() {
		// Throws ClassCastException if the constructor received a non-Activity context.
		Display d = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay(); // 获取屏幕宽、高用
        Window wl = getWindow();
        android.view.WindowManager.LayoutParams lp = wl.getAttributes(); //获取对话框当前的参数值
        lp.height = d.getHeight(); //高度设置为屏幕高度
        lp.width = d.getWidth(); //宽度设置为屏幕宽度
		wl.setAttributes(lp);

	}
}
