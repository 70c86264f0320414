package app.editor;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One imported media file. c marks a video, d an audio-only file and e an animated GIF; a photo
 * has none of the three.
 */
public class ClipItem {
    public Uri uri;
    public String name = "";
    public String mimeType = "";
    public long size;
    public long durationMs;
    public boolean c;
    public boolean d;
    public boolean e;
    public int width;
    public int height;
    // A photo's or GIF's first frame, or a video's thumbnail, drawn on the timeline and preview.
    public Bitmap bitmap;
}
