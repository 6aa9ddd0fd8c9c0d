/*
 * Shows a full-screen modal with a frame animation and a one-line message. Text given to setMsg is
 * stored and applied when the dialog appears, while setText also updates the view once it exists.
 * onCreate inflates the layout, stretches the window to the display and registers the dialog as
 * its own show listener, so the animation starts on each show and stops in dismiss. The context
 * must be an Activity.
 */
package com.melmemex.book.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmemex.book.R;

/**
 * 加载dialog
 */
public class LoadingDialog extends AlertDialog implements DialogInterface.OnShowListener {
    private String msg;
    private TextView msgTextView;
    private Context mContext;
    private AnimationDrawable animationDrawable;
    private ImageView loadImageView;

    public LoadingDialog(Context context) {
        super(context, R.style.LodingDialog);
        // Removes background dimming at construction; onCreate later sets the dim amount to 0.8
        // through setScreenBrightness.
        getWindow().setDimAmount(0f);
        mContext = context;
    }

    public void setMsg(int id) {
        msg = mContext.getText(id).toString();
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setText(String msg) {
        this.msg = msg;

        // msgTextView is null until onCreate runs, so before the first show only the stored text
        // changes and onShow applies it.
        if (msgTextView != null) {
            msgTextView.setText(msg);
        }

    }

    public void setText(int id) {
        this.msg = mContext.getText(id).toString();

        if (msgTextView != null) {
            msgTextView.setText(msg);
        }
    }

    public void cancelMsg() {
        // With no message stored, the next onShow falls back to the default waiting text.
        this.msg = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenBrightness();
        setContentView(R.layout.loading);
        initWindowAttributes();
        loadImageView = this.findViewById(R.id.loadImageView);
        msgTextView = this.findViewById(R.id.logoTextView);
        // The loadImageView drawable in the layout must be an AnimationDrawable, otherwise this
        // cast throws.
        animationDrawable = (AnimationDrawable) loadImageView.getDrawable();
        setOnShowListener(this);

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

    @Override
    public void dismiss() {
        // animationDrawable is null if the dialog was never created, so a dismiss before any show
        // skips stopping it.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        super.dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        animationDrawable.start();
        // Null and empty messages both show the default text.
        if (msg == null || "".equals(msg)) {
            msgTextView.setText("请稍候...");
        } else {
            msgTextView.setText(msg);
        }
    }

    private void setScreenBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.dimAmount = 0.8f; // 设置背景变暗程度
        window.setAttributes(wl);
    }


}
