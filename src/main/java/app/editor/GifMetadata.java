package app.editor;

import android.graphics.Bitmap;

/**
 * One animated-sticker search result: localPath is its preview image URL, sourceUrl the GIF's.
 */
public final class GifMetadata {
    public String sourceId;
    public String title;
    public String localPath;
    public String sourceUrl;
    public Bitmap cachedBitmap;
}
