/*
 * Checks on a background thread whether a clip has an audio track, stores the answer in flagCache
 * under key, then removes key from probingKeys. If notify was set and a track was found, it posts
 * EditorTask with mode 7 to the view.
 */
package app.editor;

public final class LoadAndCacheTask implements Runnable{
    public final TimelineView view;
    public final ClipItem item;
    public final String key;
    public final boolean notify;

    public LoadAndCacheTask(TimelineView editorView, ClipItem item, String key, boolean notify) {
        this.view = editorView;
        this.item = item;
        this.key = key;
        this.notify = notify;
    }

    @Override
    public final void run() {
        TimelineView editorView = this.view;
        ClipItem item = this.item;
        String key = this.key;
        boolean notifyWhenReady = this.notify;
        TimelineView.lowerThreadPriority();
        // The probe runs without holding either lock, so other users of the two maps are not
        // blocked while it runs.
        boolean hasAudioTrack = editorView.hasAudioTrack( item );
        synchronized ( editorView.flagCache ) {
            // The cache is written before the key leaves probingKeys, so this task never leaves
            // the key absent from both.
            editorView.flagCache.put( key, Boolean.valueOf( hasAudioTrack ) );
        }
        synchronized ( editorView.probingKeys ) {
            editorView.probingKeys.remove( key );
        }
        if ( notifyWhenReady && hasAudioTrack ) {
            editorView.post( new EditorTask( editorView, 7 ) );
        }
    }
}
