/*
 * Activity base whose onKeyDown logs back presses and returns false for every key, leaving events
 * unconsumed.
 */
package com.melmemex.book;

import android.view.KeyEvent;

import com.melmemex.book.base.Config;

public class TabBaseActivity extends BaseActivity{


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Config.debug("KEYCODE_BACK");
        }
        return false;
    }
}
