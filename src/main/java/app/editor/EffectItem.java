/*
 * Holds one placed visual effect: which entry of the effect table it is, where it sits on the
 * frame, its size and turn, and the timeline seconds it covers. copy gives a field-by-field clone,
 * which undo snapshots store so later edits leave them unchanged.
 */
package app.editor;

// index is into TimelineView.EFFECTS.
public final class EffectItem implements Cloneable {
    public int index;
    public String name;
    public float x;
    public float y;
    public float scale;
    public float rotation;
    public float start;
    public float end;
    public float intensity = 1.0f;
    public float level;
    public int id;

    public EffectItem(int index, String name, float x, float y, float scale, float rotation, float start, float end) {
        this.index = index;
        this.name = name;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotation = rotation;
        this.start = start;
        this.end = end;
    }

    /**
     * The class implements Cloneable, so clone() succeeds and the catch only turns the checked
     * exception into an unchecked one.
     */
    public final EffectItem copy() {
        try {
            return (EffectItem) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
