/*
 * Lets code on any thread hand work to the main thread through one shared Handler on the main
 * looper.
 */
package com.melmemex.book.activity.video;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs the task now when called on the main thread, otherwise posts it to the main looper.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs before this method returns, unlike the posted case.
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
