package androidx.emoji2.text;

import android.graphics.Bitmap;

import app.editor.EditorTask;
import app.editor.GifMetadata;
import app.editor.TimelineView;

/**
 * The app's own follow-up work, posted to the editor view: code 1 starts the export (the
 * continuation after an interstitial), 8 adds a downloaded GIF (path, or null on failure) as a
 * sticker, 9 stores a decoded frame (or null) under its key.
 */
public final class l_2 implements Runnable {
    public final int code;
    public final TimelineView view;
    public final Object first;
    public final Object second;

    public l_2(int code, TimelineView view, Object first, Object second) {
        this.code = code;
        this.view = view;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        TimelineView view = this.view;
        switch (code) {
            case 8:
                view.addGifSticker((String) first, (GifMetadata) second);
                return;
            case 9: {
                String key = (String) first;
                Bitmap bitmap = (Bitmap) second;
                synchronized (view.activeDecodes) {
                    view.activeDecodes.remove(key);
                }
                if (bitmap != null) view.frameCache.put(key, bitmap);
                view.invalidate();
                return;
            }
            default:
                new EditorTask(view, 1).run();
        }
    }
}
