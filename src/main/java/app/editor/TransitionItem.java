/*
 * Holds one timeline transition's catalogue index, name, position, duration and id; copy returns a
 * shallow field-by-field clone through Object.clone.
 */
package app.editor;

// index is into TimelineView.TRANSITIONS; position and duration in seconds.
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

    public final TransitionItem copy() {
        try {
            return (TransitionItem) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
