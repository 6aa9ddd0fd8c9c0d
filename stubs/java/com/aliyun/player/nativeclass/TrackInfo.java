// Stand-in for the Aliyun player SDK (com.aliyun.player): a media track; the stand-in player never reports one.
package com.aliyun.player.nativeclass;

public class TrackInfo {
}
