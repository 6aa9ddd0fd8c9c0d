/*
 * Changes the calling activity's window. setStatusBarColor paints the bar in a solid colour. The
 * light and dark pair toggles a single system UI flag on the decor view. The int that
 * StatusBarLightMode returns is meant to be kept and passed back to StatusBarDarkMode, which acts
 * only on 3.
 */
package com.melmemex.book.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and icon mode. Dark icons are available from Android 6.0 (type 3); below that
 * StatusBarLightMode returns 0, meaning not supported.
 */
public class StatusBarUtil {

    /**
     * Switches the status bar to dark icons. Returns 3 when done, 0 when not supported.
     */
    public static int StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // OR-ing adds the light flag while keeping the other system UI flags already set on
            // the decor view.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            return 3;
        }
        return 0;
    }

    /**
     * Switches the status bar back to light icons, for a mode StatusBarLightMode returned.
     */
    public static void StatusBarDarkMode(Activity activity, int type) {
        // A type of 0 means StatusBarLightMode changed nothing, so there is nothing to undo.
        if (type == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // AND with the complement clears only the light flag and leaves the other flags as
            // they were.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Colours the status bar with a colour resource. Does nothing before Android 5.0, which has no
     * status bar colour.
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Translucent status must be cleared and system bar background drawing enabled for the
            // colour set below to be shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }
}
