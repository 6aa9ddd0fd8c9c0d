// Stand-in for the Aliyun player SDK (com.aliyun.player): the address of the video to play.
package com.aliyun.player.source;

public class UrlSource {
    /**
     * Kept but never read; there is no getUri, unlike the SDK.
     */
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }
}
