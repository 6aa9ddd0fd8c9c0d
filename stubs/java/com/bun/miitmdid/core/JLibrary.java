// Stand-in for the MSA device-id SDK (com.bun.miitmdid): it has no native library to load.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
