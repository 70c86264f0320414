/*
 * Holds one picture-in-picture layer: the media index it shows, its centre, size, turn, opacity
 * and timeline span. copy gives a field-by-field clone, which undo snapshots store so later edits
 * do not reach them.
 */
package app.editor;

// A picture-in-picture layer of the media file at index track in clips.
public final class PipClip implements Cloneable {
    public int track;
    public float x;
    public float y;
    public float scale;
    public float start;
    public float end;
    public float rotation;
    public float opacity = 1.0f;
    public int id;

    public PipClip(int track, float x, float y, float scale, float start, float end) {
        this.track = track;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.start = start;
        this.end = end;
    }

    /**
     * Cloneable is implemented, so clone() does not throw here; the catch only satisfies the
     * checked exception.
     */
    public final PipClip copy() {
        try {
            return (PipClip) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
