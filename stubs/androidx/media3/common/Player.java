// Stand-in for media3's Player: the state and repeat constants and the listener the app implements.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4, REPEAT_MODE_ONE = 1;

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onMediaItemTransition(MediaItem item, int reason) {}
        default void onPlayerError(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize size) {}
        default void onIsPlayingChanged(boolean playing) {}
    }
}
