/*
 * Loads a media thumbnail in two steps, with the constructor argument order choosing the mode.
 * Mode 0 reposts itself 3.5 s later while the view is playing, and otherwise starts a thread named
 * media-thumbnail-loader that runs mode 1. Mode 1 lowers its priority, loads the thumbnail and, if
 * a bitmap comes back, posts a ThumbnailUpdater with it. A null result posts nothing.
 */
package app.editor;

import android.graphics.Bitmap;
import android.net.Uri;

public final class ThumbnailLoadTask implements Runnable{
    public final int mode;
    public final TimelineView view;
    public final int size;
    public final Uri uri;

    public ThumbnailLoadTask(TimelineView editorView, int size, Uri uri) {
        this.mode = 0;
        this.view = editorView;
        this.size = size;
        this.uri = uri;
    }

    public ThumbnailLoadTask(TimelineView editorView, Uri uri, int size) {
        this.mode = 1;
        this.view = editorView;
        this.uri = uri;
        this.size = size;
    }

    @Override
    public final void run() {
        switch ( this.mode ) {
            case 0:
                TimelineView mediaTimelineView = this.view;
                // While playback runs, loading is postponed and retried later.
                if ( mediaTimelineView.isPlaying ) {
                    // Math.max(0L, 3500L) is always 3500, so each retry waits 3.5 s and retries
                    // repeat for as long as playback continues.
                    mediaTimelineView.postDelayed( new ThumbnailLoadTask( mediaTimelineView, this.size, this.uri ), Math.max( 0L, 3500L ) );
                    return;
                } else {
                    // The (uri, size) argument order selects mode 1 for the new thread.
                    new Thread( new ThumbnailLoadTask( mediaTimelineView, this.uri, this.size ), "media-thumbnail-loader" ).start();
                    return;
                }
            default:
                TimelineView mediaTimelineView2 = this.view;
                Uri uri = this.uri;
                TimelineView.lowerThreadPriority();
                Bitmap loadThumbnail = mediaTimelineView2.loadThumbnail( uri, true );
                if ( loadThumbnail != null ) {
                    mediaTimelineView2.post( new ThumbnailUpdater( mediaTimelineView2, this.size, loadThumbnail, uri ) );
                    return;
                }
                return;
        }
    }
}
