// Stand-in for media3's ExoPlayer: plays a list of MediaItems one at a time through android.media.MediaPlayer;
// an image item shows for its imageDurationMs on a clock of its own.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
    public int index, state = Player.STATE_IDLE, repeatMode, opens;
    // Position to start from (ms) while the MediaPlayer is not prepared, or where an image item's clock starts.
    public long seekMs;
    // Uptime at which the image item's clock started, or -1 while it stands still.
    public long imageStart = -1;
    final Runnable imageEnd = this::complete;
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
        imageStart = -1;
        handler.removeCallbacks(imageEnd);
        if (mp != null) { mp.release(); mp = null; }
    }

    void fail(Exception e, int code) {
        drop();
        PlaybackException x = new PlaybackException(e.getMessage(), e, code);
        setState(Player.STATE_IDLE);
        each(l -> l.onPlayerError(x));
    }

    // The current item is over: again (repeat one), on to the next item, or ENDED.
    void complete() {
        // Only mode 1 repeats here. With REPEAT_MODE_ALL (2), this stub stops in ENDED after the
        // last item, where media3 goes back to the first item.
        if (repeatMode == 1) {
            seekTo(0);
            if (mp != null) mp.start();
            each(l -> l.onMediaItemTransition(items.get(index), 0));
        } else if (index + 1 < items.size()) {
            index++;
            seekMs = 0;
            MediaItem it = items.get(index);
            int n = opens;
            each(l -> l.onMediaItemTransition(it, 1));
            if (n == opens && !released) open();
        } else setState(Player.STATE_ENDED);
    }

    // Starts an image item's clock once it is ready and should play.
    void clock() {
        if (mp != null || !prepared || !playWhenReady || imageStart >= 0 || state != Player.STATE_READY) return;
        imageStart = SystemClock.uptimeMillis();
        handler.postDelayed(imageEnd, Math.max(0, items.get(index).imageDurationMs - seekMs));
    }

    // Loads the current item into a new MediaPlayer; its callbacks come on this thread's looper.
    void open() {
        drop();
        int n = ++opens;
        if (index >= items.size()) { setState(Player.STATE_ENDED); return; }
        setState(Player.STATE_BUFFERING);
        if (items.get(index).imageDurationMs > 0) {
            handler.post(() -> {
                if (n != opens || released) return;
                prepared = true;
                setState(Player.STATE_READY);
                clock();
            });
            return;
        }
        MediaPlayer m = mp = new MediaPlayer();
        m.setOnPreparedListener(p -> {
            if (p != mp) return;
            prepared = true;
            if (seekMs > 0) p.seekTo((int) seekMs);
            size(p.getVideoWidth(), p.getVideoHeight());
            setState(Player.STATE_READY);
            if (playWhenReady && p == mp) p.start();
        });
        m.setOnVideoSizeChangedListener((p, w, h) -> { if (p == mp) size(w, h); });
        m.setOnCompletionListener(p -> { if (p == mp) complete(); });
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
        // Unlike media3, replacing the list here fires no onMediaItemTransition. The first item is
        // simply opened again if the player is not idle.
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
        if (prepared && state == Player.STATE_READY && mp != null && !mp.isPlaying()) mp.start();
        clock();
        setState(state);
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && mp != null && mp.isPlaying()) mp.pause();
        if (imageStart >= 0) {
            seekMs = getCurrentPosition();
            imageStart = -1;
            handler.removeCallbacks(imageEnd);
        }
        setState(state);
    }

    public void seekTo(long ms) {
        seekMs = Math.max(0, ms);
        if (!prepared) return;
        if (mp != null) mp.seekTo((int) seekMs);
        imageStart = -1;
        handler.removeCallbacks(imageEnd);
        if (state == Player.STATE_ENDED) {
            setState(Player.STATE_READY);
            if (playWhenReady && mp != null) mp.start();
        }
        clock();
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

    public long getCurrentPosition() {
        if (!prepared) return seekMs;
        if (mp != null) return mp.getCurrentPosition();
        return Math.min(getDuration(), seekMs + (imageStart < 0 ? 0 : SystemClock.uptimeMillis() - imageStart));
    }

    // C.TIME_UNSET until the duration is known.
    public long getDuration() { return !prepared ? Long.MIN_VALUE + 1 : mp != null ? mp.getDuration() : items.get(index).imageDurationMs; }

    public boolean isPlaying() { return playing; }

    public int getPlaybackState() { return state; }

    public VideoSize getVideoSize() { return videoSize; }

    public void setVolume(float v) {
        // media3 clamps the volume to the range 0 to 1, while this stub hands any value to
        // MediaPlayer unchanged.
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
