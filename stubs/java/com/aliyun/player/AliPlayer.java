// Stand-in for the Aliyun player SDK (com.aliyun.player): a player with no video engine that draws nothing; it keeps its play state and reports preparing and the start of rendering.
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.player.source.UrlSource;

public class AliPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UrlSource source;
    private boolean autoPlay;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private IPlayer.OnPreparedListener onPreparedListener;
    private IPlayer.OnRenderingStartListener onRenderingStartListener;

    public void setDataSource(UrlSource source) {
        this.source = source;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Reports onPrepared from the main thread, then starts rendering if asked to play. */
    public void prepare() {
        if (source == null || released) {
            return;
        }
        handler.post(() -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
            // Rendering start is reported with no display set and no frame decoded.
            if (prepared && (autoPlay || playing)) {
                playing = true;
                renderingStarted();
            }
        });
    }

    public void start() {
        if (released || playing) {
            return;
        }
        playing = true;
        if (prepared) {
            // Rendering start is reported at once, inside start().
            renderingStarted();
        }
    }

    private void renderingStarted() {
        if (onRenderingStartListener != null) {
            onRenderingStartListener.onRenderingStart();
        }
    }

    /** Drops a pending onPrepared as well. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        playing = false;
    }

    /**
     * Only marks the player unusable; there is no native player to free.
     */
    public void release() {
        stop();
        released = true;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnRenderingStartListener(IPlayer.OnRenderingStartListener listener) {
        onRenderingStartListener = listener;
    }

    // Nothing is drawn or heard, so the display, volume, scaling and looping change nothing,
    // and the events of the listeners below never happen.

    public void setDisplay(SurfaceHolder holder) {
    }

    public void redraw() {
    }

    public void setLoop(boolean loop) {
    }

    public void setVolume(float volume) {
    }

    public void setScaleMode(IPlayer.ScaleMode scaleMode) {
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
    }

    public void setOnErrorListener(IPlayer.OnErrorListener listener) {
    }

    public void setOnVideoSizeChangedListener(IPlayer.OnVideoSizeChangedListener listener) {
    }

    public void setOnInfoListener(IPlayer.OnInfoListener listener) {
    }

    public void setOnLoadingStatusListener(IPlayer.OnLoadingStatusListener listener) {
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener listener) {
    }

    public void setOnSubtitleDisplayListener(IPlayer.OnSubtitleDisplayListener listener) {
    }

    public void setOnTrackChangedListener(IPlayer.OnTrackChangedListener listener) {
    }

    public void setOnStateChangedListener(IPlayer.OnStateChangedListener listener) {
    }

    public void setOnSnapShotListener(IPlayer.OnSnapShotListener listener) {
    }
}
