package app.editor;

// A text on the video: centre x, y as fractions of the frame, rotation in degrees, start and end in seconds.
public final class TextItem implements Cloneable {
    public String text;
    public float x;
    public float y;
    public float scale;
    public float rotation;
    public float start;
    public float end;
    public int color;
    public int font;
    public int style;
    public int animation;
    public float opacity = 1.0f;
    public int id;

    public TextItem(String text, float x, float y, float scale, float rotation, float start, float end, int color, int font) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotation = rotation;
        this.start = start;
        this.end = end;
        this.color = color;
        this.font = font;
    }

    public final TextItem copy() {
        try {
            return (TextItem) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
