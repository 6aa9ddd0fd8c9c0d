// Stand-in for the Aliyun player SDK (com.aliyun.player): makes the player; no video engine is here.
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {

    public static AliPlayer createAliPlayer(Context context) {
        // The context goes unused, unlike the SDK.
        return new AliPlayer();
    }
}
