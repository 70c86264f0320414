package app.editor;

/**
 * Works out hasAudioTrack on a worker thread, caches it under key and optionally posts a follow-up
 * task.
 */
public final class LoadAndCacheTask implements Runnable{
    public final TimelineView view;
    public final MediaItem2 item;
    public final String key;
    public final boolean notify;

    public LoadAndCacheTask(TimelineView editorView, MediaItem2 mediaItem2, String key, boolean notify) {
        this.view = editorView;
        this.item = mediaItem2;
        this.key = key;
        this.notify = notify;
    }

    @Override
    public final void run() {
        TimelineView editorView = this.view;
        MediaItem2 mediaItem2 = this.item;
        String key = this.key;
        boolean notifyWhenReady = this.notify;
        TimelineView.lowerThreadPriority();
        boolean hasAudioTrack = editorView.hasAudioTrack( mediaItem2 );
        synchronized ( editorView.flagCache ) {
            // The cache is written before the key leaves pendingKeys2, so this task never leaves
            // the key absent from both.
            editorView.flagCache.put( key, Boolean.valueOf( hasAudioTrack ) );
        }
        synchronized ( editorView.pendingKeys2 ) {
            editorView.pendingKeys2.remove( key );
        }
        // EditorTask mode 7 is posted only when notification was requested and a track was found.
        if ( notifyWhenReady && hasAudioTrack ) {
            editorView.post( new EditorTask( editorView, 7 ) );
        }
    }
}
