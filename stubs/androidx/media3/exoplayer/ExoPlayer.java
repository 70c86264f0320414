// Stand-in for media3's ExoPlayer: plays a list of MediaItems one at a time through android.media.MediaPlayer.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class ExoPlayer {
    public static final class Builder {
        public final Context context;

        public Builder(Context context) { this.context = context; }

        public ExoPlayer build() { return new ExoPlayer(context); }
    }

    public final Context context;
    public final Handler handler;
    public final ArrayList<Player.Listener> listeners = new ArrayList<>();
    public final ArrayList<MediaItem> items = new ArrayList<>();
    public MediaPlayer mp;
    public Surface surface;
    public VideoSize videoSize = VideoSize.UNKNOWN;
    public int index, state = Player.STATE_IDLE, repeatMode;
    // Position to start from (ms) while the MediaPlayer is not prepared.
    public long seekMs;
    public float volume = 1;
    public boolean playWhenReady, prepared, playing, released;

    ExoPlayer(Context context) {
        this.context = context;
        Looper l = Looper.myLooper();
        handler = new Handler(l != null ? l : Looper.getMainLooper());
    }

    public void addListener(Player.Listener l) { listeners.add(l); }

    void each(Consumer<Player.Listener> c) {
        for (Player.Listener l : new ArrayList<>(listeners)) if (!released) c.accept(l);
    }

    void setState(int s) {
        if (s != state) { state = s; each(l -> l.onPlaybackStateChanged(s)); }
        boolean p = playWhenReady && state == Player.STATE_READY;
        if (p != playing) { playing = p; each(l -> l.onIsPlayingChanged(p)); }
    }

    void size(int w, int h) {
        if (w == videoSize.width && h == videoSize.height) return;
        VideoSize v = videoSize = new VideoSize(w, h);
        each(l -> l.onVideoSizeChanged(v));
    }

    void drop() {
        prepared = false;
        if (mp != null) { mp.release(); mp = null; }
    }

    void fail(Exception e, int code) {
        drop();
        PlaybackException x = new PlaybackException(e.getMessage(), e, code);
        setState(Player.STATE_IDLE);
        each(l -> l.onPlayerError(x));
    }

    // Loads the current item into a new MediaPlayer; its callbacks come on this thread's looper.
    void open() {
        drop();
        if (index >= items.size()) { setState(Player.STATE_ENDED); return; }
        MediaPlayer m = mp = new MediaPlayer();
        setState(Player.STATE_BUFFERING);
        m.setOnPreparedListener(p -> {
            if (p != mp) return;
            prepared = true;
            if (seekMs > 0) p.seekTo((int) seekMs);
            size(p.getVideoWidth(), p.getVideoHeight());
            setState(Player.STATE_READY);
            if (playWhenReady && p == mp) p.start();
        });
        m.setOnVideoSizeChangedListener((p, w, h) -> { if (p == mp) size(w, h); });
        m.setOnCompletionListener(p -> {
            if (p != mp) return;
            if (repeatMode == 1) {
                p.seekTo(0);
                p.start();
                each(l -> l.onMediaItemTransition(items.get(index), 0));
            } else if (index + 1 < items.size()) {
                index++;
                seekMs = 0;
                MediaItem it = items.get(index);
                each(l -> l.onMediaItemTransition(it, 1));
                if (p == mp) open();
            } else setState(Player.STATE_ENDED);
        });
        m.setOnErrorListener((p, what, extra) -> {
            if (p == mp) fail(new IOException("MediaPlayer error " + what + ", " + extra), 1000);
            return true;
        });
        try {
            m.setDataSource(context, items.get(index).uri);
            m.setVolume(volume, volume);
            if (surface != null) m.setSurface(surface);
            m.prepareAsync();
        } catch (Exception e) {
            // Reported later, as the real player does, so listeners never run inside prepare().
            handler.post(() -> { if (m == mp) fail(e, e instanceof IOException ? 2000 : 1000); });
        }
    }

    public void setVideoSurface(Surface s) {
        surface = s;
        if (mp != null) mp.setSurface(s);
    }

    public void setMediaItems(List<MediaItem> list) {
        items.clear();
        items.addAll(list);
        index = 0;
        seekMs = 0;
        if (state == Player.STATE_IDLE) drop();
        else open();
    }

    public void setMediaItem(MediaItem item) { setMediaItems(Collections.singletonList(item)); }

    public void prepare() { if (state == Player.STATE_IDLE) open(); }

    public void play() {
        playWhenReady = true;
        if (prepared && state == Player.STATE_READY && !mp.isPlaying()) mp.start();
        setState(state);
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && mp.isPlaying()) mp.pause();
        setState(state);
    }

    public void seekTo(long ms) {
        seekMs = Math.max(0, ms);
        if (!prepared) return;
        mp.seekTo((int) seekMs);
        if (state == Player.STATE_ENDED) {
            setState(Player.STATE_READY);
            if (playWhenReady) mp.start();
        }
    }

    public void seekTo(int i, long ms) {
        if (i == index && (prepared || state != Player.STATE_ENDED)) { seekTo(ms); return; }
        index = i;
        seekMs = Math.max(0, ms);
        if (state != Player.STATE_IDLE) {
            if (i < items.size()) { MediaItem it = items.get(i); each(l -> l.onMediaItemTransition(it, 2)); }
            open();
        }
    }

    public int getCurrentMediaItemIndex() { return index; }

    public long getCurrentPosition() { return prepared ? mp.getCurrentPosition() : seekMs; }

    // C.TIME_UNSET until the duration is known.
    public long getDuration() { return prepared ? mp.getDuration() : Long.MIN_VALUE + 1; }

    public boolean isPlaying() { return playing; }

    public int getPlaybackState() { return state; }

    public VideoSize getVideoSize() { return videoSize; }

    public void setVolume(float v) {
        volume = v;
        if (mp != null) mp.setVolume(v, v);
    }

    public void setRepeatMode(int mode) { repeatMode = mode; }

    public void release() {
        released = true;
        listeners.clear();
        drop();
        state = Player.STATE_IDLE;
        playing = false;
    }
}
