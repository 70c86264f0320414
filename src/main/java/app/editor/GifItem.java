package app.editor;

import android.graphics.Movie;

// A sticker: a text such as an emoji, a built-in one (PNG:, GIF:, FRAME:) or a GIF file at path.
public final class GifItem implements Cloneable {
    public String label;
    public float x;
    public float y;
    public float scale;
    public float start;
    public float end;
    public float rotation;
    public float opacity = 1.0f;
    public int id;
    public String path;
    public Movie movie;

    public GifItem(String label, float x, float y, float scale, float start, float end) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.start = start;
        this.end = end;
    }

    // The Movie is shared.
    public final GifItem copy() {
        try {
            return (GifItem) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
