/*
 * Every secondary screen gets a hidden title bar, a status bar in the app_title colour, a
 * LoadingDialog in mProgressDialog that is dismissed on destroy, and a soft keyboard that closes
 * on every pause. Subclasses call super.onCreate, then setContentView, and may call setBarColor
 * again with another colour resource.
 */
package com.melmemex.book;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melmemex.book.ui.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the secondary screens: loading dialog, status bar colour, keyboard hiding and Umeng
 * resume/pause. It looks up no views, because subclasses call super.onCreate before
 * setContentView.
 */
public class BaseSlidActivity extends AppCompatActivity {

    /**
     * Built in onCreate, so subclasses may show it only after super.onCreate; onDestroy dismisses
     * it so it does not outlive the window.
     */
    public LoadingDialog    mProgressDialog;
    /**
     * Set to this in onCreate and null before it.
     */
    public Activity mContext;
    private int barColor= R.color.app_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is added, because window features cannot be requested
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        mProgressDialog = new LoadingDialog(mContext);
        try {
            // barColor must be a colour resource id. Failures are only printed, so startup
            // continues.
            setBarColor(barColor, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works only on Lollipop and later; earlier versions keep their status bar. isFullScreen lets
     * content draw under the status bar, otherwise all system UI flags are cleared. colorId must
     * be a colour resource, or getColor throws.
     */
    protected  void setBarColor(final int colorId, boolean isFullScreen) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (isFullScreen) {
                getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
            getWindow().setStatusBarColor(getResources().getColor(colorId));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        closeInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public void closeInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so with no focus there is nothing to hide.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
