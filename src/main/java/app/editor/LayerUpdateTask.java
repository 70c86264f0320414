/*
 * Defers a preview of a LibrarySound layer. When run, it passes the stored index and level,
 * together with the editor's dragStartX, to playPreview.
 */
package app.editor;

public final class LayerUpdateTask implements Runnable {
    public final LibrarySound layer;
    public final int index;
    public final float level;
    public final TimelineView editor;

    public LayerUpdateTask(TimelineView editor, LibrarySound layer, int index, float level) {
        this.editor = editor;
        this.layer = layer;
        this.index = index;
        this.level = level;
    }

    @Override
    public final void run() {
        float level = this.level;
        TimelineView editor = this.editor;
        // dragStartX is read when the task runs, so drag movement after construction is used.
        float dragStartX = editor.dragStartX;
        editor.playPreview(this.layer, index, dragStartX, level);
    }
}
