package androidx.media3.common;

import app.editor.EditorPlayerListener;
import app.editor.TimelineView;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * The app's own follow-up work, posted by a player listener. Code 12: the main player ended.
 */
public final class p implements Runnable {
    public final int code;
    public final Object source;
    public final Object player;

    public p(int code, Object source, Object player) {
        this.code = code;
        this.source = source;
        this.player = player;
    }

    @Override
    public final void run() {
        TimelineView view = ((EditorPlayerListener) source).editor;
        if (player == view.mainPlayer) view.onMainPlayerEnded((ExoPlayer) player);
    }
}
