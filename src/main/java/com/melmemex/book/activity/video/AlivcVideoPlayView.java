/*
 * Every call passes straight through to the one AlivcVideoListView this view creates and fills
 * itself with, so the feed's refresh, loading, selection and pause state all live there.
 */
package com.melmemex.book.activity.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melmemex.book.entity.BusVideo;

import java.util.List;

/**
 * The short-video view of fragment_video. It holds the AlivcVideoListView that shows and plays the
 * feed, and follows the home tab through onResume and onPause.
 */
public class AlivcVideoPlayView extends FrameLayout {

    private final AlivcVideoListView videoListView;

    public AlivcVideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoListView = new AlivcVideoListView(context);
        addView(videoListView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnRefreshDataListener(AlivcVideoListView.OnRefreshDataListener listener) {
        videoListView.setOnRefreshDataListener(listener);
    }

    public void setOnItemChangerListener(AlivcVideoListView.OnItemChangerListener listener) {
        videoListView.setOnItemChangerListener(listener);
    }

    /**
     * The host must forward its resume and pause here, because playback starts and stops with
     * them. The static isPause is shared by all instances.
     */
    public void onResume() {
        videoListView.onResume();
    }

    public void onPause() {
        videoListView.onPause();
    }

    public void refreshVideoList(List<BusVideo> list) {
        videoListView.refreshVideoList(list);
    }

    public void addMoreData(List<BusVideo> list) {
        videoListView.addMoreData(list);
    }
}
