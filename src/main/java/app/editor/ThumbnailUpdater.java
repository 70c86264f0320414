package app.editor;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Runs on the UI thread: gives every media file of uri the loaded thumbnail and redraws.
 */
public final class ThumbnailUpdater implements Runnable {
    public final TimelineView view;
    public final int size;
    public final Bitmap bitmap;
    public final Uri uri;

    public ThumbnailUpdater(TimelineView view, int size, Bitmap bitmap, Uri uri) {
        this.view = view;
        this.size = size;
        this.bitmap = bitmap;
        this.uri = uri;
    }

    @Override
    public final void run() {
        for (ClipItem item : view.clips) {
            if (uri.equals(item.uri)) item.bitmap = bitmap;
        }
        view.invalidate();
    }
}
