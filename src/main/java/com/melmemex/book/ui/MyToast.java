/*
 * Shows a centered short toast from one of two custom layouts chosen by a style code, and can cut
 * it off early. Style 2 uses the money layout, style 1 adds an icon to the default layout, and any
 * other value shows text only. Each makeText call builds and shows a new toast at once.
 */
package com.melmemex.book.ui;

import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmemex.book.MyApp;
import com.melmemex.book.R;

public class MyToast {
    private Toast mToast;

    private MyToast(CharSequence txt, int style, int dur) {

        View toastRoot;

        if (style == 2) {
            toastRoot = LayoutInflater.from(MyApp.instance).inflate(
                    R.layout.toast_money, null);
        } else {
            toastRoot = LayoutInflater.from(MyApp.instance).inflate(
                    R.layout.toast_view, null);
        }
        TextView tv = toastRoot.findViewById(R.id.tv);
        tv.setText(txt);

        if (style == 1) {
            ImageView iv = toastRoot.findViewById(R.id.iv);
            iv.setBackgroundResource(R.mipmap.aaq406);
        }
        tv.setText(txt);
        mToast = new Toast(MyApp.instance);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(toastRoot);
        mToast.setGravity(Gravity.CENTER, 0, -10);
        mToast.show();

        // Any dur above 1 cancels the toast after 500 ms, while 0 or 1 keep the full short
        // duration. The Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one.
        if (dur > 1) {// 短暂显示后取消
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mToast.cancel();
                }
            }, 500);

        }
    }

    public static MyToast makeText(CharSequence txt, int style, int dur) {
        return new MyToast(txt, style, dur);
    }

    public static MyToast makeText(CharSequence txt, int style) {
        return new MyToast(txt, style, 0);
    }

    public static MyToast makeText(CharSequence txt) {
        return new MyToast(txt, 0, 0);
    }


}
