/*
 * Only the item that comes to rest fully visible after a scroll is selected. Selecting puts the
 * cover back over the old item, resets the play flags, updates the statics, tells the item
 * listener, starts playback unless paused and, at the last item, asks for more. The single player
 * is created on first play, stopped and pointed at each new URL, and released when the view leaves
 * the window. Its surface is attached by whichever path finds it ready: startPlay,
 * onBindViewHolder or the holder's surfaceCreated.
 */
package com.melmemex.book.activity.video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.bumptech.glide.Glide;
import com.melmemex.book.entity.BusVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * The short-video feed: a vertical list with one BusVideo per page. The visible item plays through
 * one AliPlayer, looped, with its cover shown until the player is prepared. Pulling down at the top
 * asks for a refresh; reaching the last item asks for more. The statics describe the visible item
 * for the reward progress in VideoFragment.
 */
public class AlivcVideoListView extends SwipeRefreshLayout {

    /**
     * Time in milliseconds when the visible item was selected.
     */
    public static long beginTime;
    /**
     * True between onPause and onResume; while it is true, selecting an item does not start
     * playback.
     */
    public static boolean isPause;
    public static boolean isAdv;
    /**
     * The visible item, null until the first item is selected.
     */
    public static BusVideo video;

    public interface OnRefreshDataListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnItemChangerListener {
        void OnItemChanger();
    }

    private final List<BusVideo> videos = new ArrayList<>();
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private AliPlayer player;
    /**
     * Adapter position of the selected item, or -1 when none is selected.
     */
    private int current = -1;
    // playing: the current item has been handed to the player; prepared: its first frame is ready.
    private boolean playing;
    private boolean prepared;
    private OnRefreshDataListener onRefreshDataListener;
    private OnItemChangerListener onItemChangerListener;

    public AlivcVideoListView(Context context) {
        super(context);
        layoutManager = new LinearLayoutManager(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new VideoAdapter());
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                // The idle state comes after the snap settles, and position -1 means no item is
                // fully visible, so nothing is selected mid-scroll or twice.
                if (position >= 0 && position != current) selectItem(position);
            }
        });
        addView(recyclerView);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a listener the spinner stops at once, since nothing would call
                // refreshVideoList to stop it.
                if (onRefreshDataListener != null) onRefreshDataListener.onRefresh();
                else setRefreshing(false);
            }
        });
    }

    public void setOnRefreshDataListener(OnRefreshDataListener listener) {
        onRefreshDataListener = listener;
    }

    public void setOnItemChangerListener(OnItemChangerListener listener) {
        onItemChangerListener = listener;
    }

    /** Replaces the list and shows its first item. */
    public void refreshVideoList(List<BusVideo> list) {
        setRefreshing(false);
        videos.clear();
        videos.addAll(list);
        // Resetting current before selectItem(0) makes its setCover call look up position -1,
        // which finds no holder, instead of touching an item of the old list.
        current = -1;
        playing = false;
        if (player != null) player.stop();
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        // An empty list leaves current at -1, so onResume plays nothing.
        if (!videos.isEmpty()) selectItem(0);
    }

    public void addMoreData(List<BusVideo> list) {
        setRefreshing(false);
        int start = videos.size();
        videos.addAll(list);
        // Only the new range is announced, so the playing item keeps its holder and surface.
        recyclerView.getAdapter().notifyItemRangeInserted(start, list.size());
    }

    public void onResume() {
        isPause = false;
        // playing is false after onPause, so this restarts the selected item from the beginning;
        // with nothing selected it does nothing.
        if (!playing && current >= 0) startPlay();
    }

    public void onPause() {
        isPause = true;
        playing = false;
        prepared = false;
        setCover(current, true);
        if (player != null) player.stop();
    }

    /**
     * The cover goes back over the old item before current moves, and the statics are set before
     * the listener runs, so the listener reads the new item.
     */
    private void selectItem(int position) {
        setCover(current, true);
        playing = false;
        prepared = false;
        current = position;
        video = videos.get(position);
        beginTime = System.currentTimeMillis();
        // The app's string flags, like urltype, isNew and office_flag, are set with "1".
        isAdv = "1".equals(video.isAdv);
        if (onItemChangerListener != null) onItemChangerListener.OnItemChanger();
        if (!isPause) startPlay();
        // addMoreData appends the next page without moving the selection.
        if (position == videos.size() - 1 && onRefreshDataListener != null) onRefreshDataListener.onLoadMore();
    }

    private void startPlay() {
        if (player == null) {
            player = AliPlayerFactory.createAliPlayer(getContext());
            player.setAutoPlay(true);
            player.setLoop(true);
            player.setOnPreparedListener(new IPlayer.OnPreparedListener() {
                @Override
                public void onPrepared() {
                    // Runs for every prepare of the shared player and hides the cover of whichever
                    // item is current at that moment.
                    prepared = true;
                    setCover(current, false);
                }
            });
        }
        // Stopping first drops the previous item before the new source is set.
        player.stop();
        VideoHolder holder = (VideoHolder) recyclerView.findViewHolderForAdapterPosition(current);
        // If the holder is not bound or its surface is not yet created, playback starts without a
        // display; surfaceCreated or onBindViewHolder attaches it later.
        if (holder != null && holder.hasSurface) player.setDisplay(holder.surface.getHolder());
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(video.getUrl());
        player.setDataSource(urlSource);
        playing = true;
        player.prepare();
    }

    private void setCover(int position, boolean show) {
        VideoHolder holder = (VideoHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) holder.cover.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        playing = false;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout item = new FrameLayout(parent.getContext());
            item.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return new VideoHolder(item);
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            Glide.with(getContext()).load(videos.get(position).getCoverUrl()).into(holder.cover);
            // The cover is hidden only for the selected item once it is prepared; recycled holders
            // that show other items get their cover back.
            holder.cover.setVisibility(position == current && prepared ? GONE : VISIBLE);
            // A rebound current item whose surface already exists gets no surfaceCreated call.
            if (position == current && holder.hasSurface && player != null) {
                player.setDisplay(holder.surface.getHolder());
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    private class VideoHolder extends RecyclerView.ViewHolder implements SurfaceHolder.Callback {
        final SurfaceView surface;
        final ImageView cover;
        boolean hasSurface;

        VideoHolder(FrameLayout item) {
            super(item);
            surface = new SurfaceView(item.getContext());
            cover = new ImageView(item.getContext());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(surface, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            item.addView(cover, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            surface.getHolder().addCallback(this);
        }

        private boolean isCurrent() {
            // A holder's adapter position changes with recycling, so it is compared with current
            // on each surface callback.
            return player != null && getAdapterPosition() == current;
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            hasSurface = true;
            if (isCurrent()) player.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (isCurrent()) player.redraw();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            hasSurface = false;
            if (isCurrent()) player.setDisplay(null);
        }
    }
}
