/*
 * Decodes one still frame of a clip on a background thread and hands the result, possibly null, to
 * the TimelineView under key. The clip's MediaMetadataRetriever lives in view.cache, keyed by the
 * URI string and guarded by cacheLock, so tasks for the same clip reuse it, and it is dropped and
 * released after any failure. Dark frames are discarded, kept frames go through scaleBitmap with
 * size, and if the post is refused the task removes key from activeDecodes and frees the bitmap
 * itself.
 */
package app.editor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public final class FrameThumbnailTask implements Runnable{
    public final TimelineView view;
    public final ClipItem item;
    public final float seconds;
    public final int size;
    public final String key;

    public FrameThumbnailTask(TimelineView editorView, ClipItem item, float seconds, int size, String key) {
        this.view = editorView;
        this.item = item;
        this.seconds = seconds;
        this.size = size;
        this.key = key;
    }

    @Override
    public final void run() {
        Bitmap nullableBitmap;
        TimelineView mediaTimelineView = this.view;
        ClipItem mediaItem = this.item;
        float seconds = this.seconds;
        int size = this.size;
        String key = this.key;
        Bitmap bitmap = null;
        try {
            // The time is at least 0.02 s and, when the clip length is known, at most that length
            // clamped to 1–600 s. Example: durationMs 1500 with seconds 4 decodes at 1.5 s, and
            // seconds 0 decodes at 0.02 s.
            float max = Math.max( 0.02f, seconds );
            float durationSeconds = 0.0f;
            long durationMs = mediaItem.durationMs;
            if ( durationMs > 0 ) {
                durationSeconds = TimelineView.clamp( durationMs / 1000.0f, 1.0f, 600.0f );
            }
            if ( durationSeconds > 0.0f ) {
                max = Math.min( max, durationSeconds );
            }
            // This task creates, caches and reads the retriever only while holding cacheLock.
            synchronized ( mediaTimelineView.cacheLock ) {
                String uri = mediaItem.uri.toString();
                MediaMetadataRetriever mediaMetadataRetriever = (MediaMetadataRetriever) mediaTimelineView.cache.get( uri );
                if ( mediaMetadataRetriever == null ) {
                    MediaMetadataRetriever mediaMetadataRetriever2 = new MediaMetadataRetriever();
                    mediaMetadataRetriever2.setDataSource( mediaTimelineView.activity, mediaItem.uri );
                    mediaTimelineView.cache.put( uri, mediaMetadataRetriever2 );
                    mediaMetadataRetriever = mediaMetadataRetriever2;
                }
                // Seconds become microseconds, so 1.5 s gives 1500000.
                nullableBitmap = TimelineView.extractFrame( mediaMetadataRetriever, (long) ( max * 1000000.0f ), size, size );
            }
            // A dark frame is recycled and yields null, the same as a failed decode.
            if ( nullableBitmap != null && !TimelineView.isDarkBitmap( nullableBitmap ) ) {
                Bitmap scaleBitmap = TimelineView.scaleBitmap( size, nullableBitmap );
                // scaleBitmap may return its input, so the source is recycled only when a
                // different bitmap came back.
                if ( scaleBitmap != nullableBitmap ) {
                    nullableBitmap.recycle();
                    bitmap = scaleBitmap;
                } else {
                    bitmap = nullableBitmap;
                }
            } else if ( nullableBitmap != null ) {
                nullableBitmap.recycle();
            }
        } catch (Exception e) {
            // After any failure the retriever for this URI is removed and released, so the next
            // task builds a new one. Errors from release are ignored.
            Uri uri2 = mediaItem.uri;
            if ( uri2 != null ) {
                synchronized ( mediaTimelineView.cacheLock ) {
                    MediaMetadataRetriever mediaMetadataRetriever3 = (MediaMetadataRetriever) mediaTimelineView.cache.remove( uri2.toString() );
                    if ( mediaMetadataRetriever3 != null ) {
                        try {
                            mediaMetadataRetriever3.release();
                        } catch ( Exception ignored ) {
                        }
                    }
                }
            }
        }
        // View.post returns false when the runnable was not queued. In that case this task removes
        // key from activeDecodes and recycles the bitmap itself.
        if ( !mediaTimelineView.post( new androidx.emoji2.text.l_2( 9, mediaTimelineView, key, bitmap ) ) ) {
            synchronized ( mediaTimelineView.activeDecodes) {
                mediaTimelineView.activeDecodes.remove( key );
            }
            if ( bitmap != null && !bitmap.isRecycled() ) {
                bitmap.recycle();
            }
        }
    }
}
