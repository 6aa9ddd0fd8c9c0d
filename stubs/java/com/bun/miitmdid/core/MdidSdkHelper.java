// Stand-in for the MSA device-id SDK (com.bun.miitmdid): no device-id service is here, so every device answers "not supported".
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdkHelper {
    /** The code returned when the device offers no id service. */
    private static final int NOT_SUPPORTED = -1;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return NOT_SUPPORTED;
    }
}
