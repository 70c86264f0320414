package app.editor;

/**
 * A transition of the catalogue (index) at position seconds on the timeline, lasting duration.
 */
public final class TransitionItem implements Cloneable {
    public int index;
    public String name;
    public float position;
    public float duration;
    public int id;

    public TransitionItem(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** A copy for the undo stack. */
    public final TransitionItem copy() {
        try {
            return (TransitionItem) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
