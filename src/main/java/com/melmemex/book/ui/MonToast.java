/*
 * Builds and immediately shows a centered, long-duration toast with two text lines from a custom
 * layout, using the application instance as context; makeText is the only way to create one, and
 * the returned object offers no further control.
 */
package com.melmemex.book.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melmemex.book.MyApp;
import com.melmemex.book.R;

public class MonToast {
    private Toast mToast;

    private MonToast(CharSequence tx1, CharSequence tx2) {

        View toastRoot = LayoutInflater.from(MyApp.instance).inflate(
                R.layout.toast_moneys, null);
        TextView tv = toastRoot.findViewById(R.id.tv);
        tv.setText(tx1);
        TextView tv2 = toastRoot.findViewById(R.id.tv2);
        tv2.setText(tx2);
        mToast = new Toast(MyApp.instance);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setView(toastRoot);
        // Centered, then moved by a y offset of -10 pixels.
        mToast.setGravity(Gravity.CENTER, 0, -10);
        mToast.show();

    }

    public static MonToast makeText(CharSequence txt1, CharSequence txt2) {
        return new MonToast(txt1, txt2);
    }


}
