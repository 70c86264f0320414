/*
 * Listens to the editor's pipPlayer for readiness and errors. On READY from the current pipPlayer
 * it sets pipReady, aligns the player to the PipClip at pipIndex and its track, resumes play if
 * the editor is playing, and redraws. An error from that player releases it and stops the preview.
 */
package app.editor;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

public final class ExoPlayerStateListener implements Player.Listener {
    public final TimelineView editor;
    public final ExoPlayer player;

    public ExoPlayerStateListener(TimelineView timelineView, ExoPlayer exoPlayer) {
        this.editor = timelineView;
        this.player = exoPlayer;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        TimelineView editor = this.editor;
        ArrayList arrayList = editor.pipItems;
        ExoPlayer exoPlayer = this.player;
        // Acts only on READY from the editor's current player. Events from a replaced player
        // are ignored.
        if (exoPlayer == editor.pipPlayer && state == Player.STATE_READY) {
            editor.pipReady = true;
            int i = editor.pipIndex;
            // An out-of-range pipIndex yields no clip, and syncing is skipped.
            PipClip pipClip = (i < 0 || i >= arrayList.size()) ? null : (PipClip) arrayList.get(editor.pipIndex);
            ClipItem track = editor.getTrack(editor.pipTrack);
            // Syncing needs both a clip and a track. If either is missing, the player keeps its
            // position.
            if (pipClip != null && track != null) {
                editor.syncPlayerPosition(track, pipClip, true);
            }
            if (editor.isPlaying) {
                try {
                    exoPlayer.play();
                } catch (Exception unused) {
                }
            }
            editor.invalidate();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        TimelineView editor = this.editor;
        if (this.player == editor.pipPlayer) {
            // The player is released before stopPreview(false) runs, then the view redraws.
            editor.releasePipPlayer();
            editor.stopPreview(false);
            editor.invalidate();
        }
    }
}
