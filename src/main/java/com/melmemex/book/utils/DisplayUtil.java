/*
 * Converts density-independent sizes to pixels for layout code.
 */
package com.melmemex.book.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * Converts dp to pixels for the screen's density, rounded.
     */
    public static int dipTOpx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive sizes: 10 dp at
        // density 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
