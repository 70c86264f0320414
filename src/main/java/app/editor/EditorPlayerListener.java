/*
 * Applies one ExoPlayer's events to the TimelineView that owns it. On an item change it points the
 * editor at the new clip's track and volume. On READY it records the video size, seeks once if
 * seeking was not yet allowed, applies volume and resumes playback. A player error releases the
 * main player and stops playback. A size change refreshes the transform.
 */
package app.editor;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

/**
 * Bound to one player. Each callback first checks that this player is still editor.mainPlayer, so
 * events from a replaced player are ignored.
 */
public final class EditorPlayerListener implements Player.Listener {
    public final TimelineView editor;
    public final ExoPlayer player;
    /**
     * item is the fallback track for volume when no clip, or no clip track, lies under the
     * playhead.
     */
    public final ClipItem item;

    public EditorPlayerListener(TimelineView timelineView, ExoPlayer exoPlayer, ClipItem mediaItem) {
        this.editor = timelineView;
        this.player = exoPlayer;
        this.item = mediaItem;
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        TimelineView editor = this.editor;
        ArrayList arrayList = editor.timelineClips;
        ExoPlayer player = this.player;
        // Besides the player check, a transition is handled only while editor.isEnded is set.
        if (player != editor.mainPlayer || !editor.isEnded) {
            return;
        }
        int currentMediaItemIndex = player.getCurrentMediaItemIndex();
        // The player's item index doubles as an index into timelineClips, so both must stay in the same
        // order. Out-of-range indices are ignored.
        if (currentMediaItemIndex < 0 || currentMediaItemIndex >= arrayList.size()) {
            return;
        }
        Clip clip = (Clip) arrayList.get(currentMediaItemIndex);
        ClipItem track = editor.getTrack(clip.track);
        // A clip whose track is missing or has no uri leaves the editor unchanged.
        if (track == null) {
            return;
        }
        Uri uri = track.uri;
        if (uri == null) {
            return;
        }
        // The uri is recorded before hasSlotChanged and applyVolume run with the new track and
        // clip.
        editor.pendingVideoUri = uri;
        editor.hasSlotChanged(track, clip);
        editor.applyVolume(track, clip);
        editor.invalidate();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        TimelineView editor = this.editor;
        ExoPlayer player = editor.mainPlayer;
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != player) {
            return;
        }
        // Ended handling is posted to the view, not run inside the callback.
        if (state == Player.STATE_ENDED) {
            editor.post(new androidx.media3.common.p(12, this, exoPlayer));
            return;
        }
        if (state != Player.STATE_READY) {
            return;
        }
        // couldSeek keeps the previous canSeek value. The seek below therefore runs only on the
        // first READY after canSeek was false, and later READY events skip it.
        boolean couldSeek = editor.canSeek;
        editor.canSeek = true;
        VideoSize videoSize = exoPlayer.getVideoSize();
        // Math.max keeps both dimensions at least 1. For example, a 0x0 size reported before the
        // first frame becomes 1x1, so updateTransform never sees a zero dimension.
        editor.videoWidth = Math.max(1, videoSize.width);
        editor.videoHeight = Math.max(1, videoSize.height);
        editor.updateTransform();
        if (editor.isPlaying) {
            if (!couldSeek) {
                Clip clipAt = editor.findRangeAt(editor.playhead);
                float seekTime = editor.playhead;
                if (clipAt != null) {
                    // The playhead is timeline time. When a clip covers it, toSourceTime maps it
                    // into that clip's source time; otherwise the raw playhead is used for the
                    // seek.
                    seekTime = TimelineView.toSourceTime(clipAt, seekTime);
                }
                editor.seekPlayer(seekTime, true);
            }
            Clip clipAt2 = editor.findRangeAt(editor.playhead);
            ClipItem fallback = this.item;
            ClipItem track;
            if (clipAt2 == null) {
                track = fallback;
            } else {
                track = editor.getTrack(clipAt2.track);
            }
            // clipAt2 may be null here. The volume then uses item, and so does a clip whose track
            // cannot be found.
            editor.applyVolume(track != null ? track : fallback, clipAt2);
            exoPlayer.play();
        }
        editor.invalidate();
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        TimelineView editor = this.editor;
        if (this.player == editor.mainPlayer) {
            // The message is shown first. Then the player is released and playback is marked
            // inactive, so the view redraws in the stopped state.
            editor.showStatusMessage("Unsupported media codec");
            editor.releaseMainPlayer();
            editor.setPlaybackActive(false);
            editor.invalidate();
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        TimelineView editor = this.editor;
        if (this.player != editor.mainPlayer) {
            return;
        }
        editor.videoWidth = Math.max(1, videoSize.width);
        editor.videoHeight = Math.max(1, videoSize.height);
        editor.updateTransform();
    }
}
