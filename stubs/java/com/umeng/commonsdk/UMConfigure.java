// Stand-in for the Umeng common SDK (com.umeng.commonsdk): usage statistics are not collected here, so setup does nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
