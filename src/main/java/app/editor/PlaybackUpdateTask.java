/*
 * Applies one finished background result to the TimelineView and redraws it. For an AudioLayer,
 * flag tells whether loading succeeded. For an export, flag chooses between a fixed success
 * message and the payload text.
 */
package app.editor;

/**
 * The constructor picks the mode. The AudioLayer form sets mode 0, and the String message form
 * sets mode 1.
 */
public final class PlaybackUpdateTask implements Runnable{
    public final int mode;
    public final TimelineView view;
    public final Object payload;
    public final boolean flag;

    public PlaybackUpdateTask(TimelineView editorView, AudioLayer layer, boolean flag) {
        this.mode = 0;
        this.view = editorView;
        this.payload = layer;
        this.flag = flag;
    }

    public PlaybackUpdateTask(TimelineView editorView, boolean flag, String message) {
        this.mode = 1;
        this.view = editorView;
        this.flag = flag;
        this.payload = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AudioLayer layer = (AudioLayer) this.payload;
                TimelineView editorView = this.view;
                // Samples are applied only if the layer is still the selected track. For any other
                // layer only the status text changes.
                if ( editorView.getSelectedTrack() == layer ) {
                    editorView.applyLoadedSamples( layer );
                }
                if ( this.flag ) {
                    editorView.showStatusMessage( "Track ready" );
                    // When the track is ready during playback, startTimelineAudioPreview is called
                    // again.
                    if ( editorView.isPlaying ) {
                        editorView.startTimelineAudioPreview();
                    }
                } else {
                    editorView.showStatusMessage( "Audio unavailable" );
                }
                editorView.invalidate();
                return;
            default:
                String message = (String) this.payload;
                TimelineView editorView2 = this.view;
                editorView2.exportRunning = false;
                // Progress is set to 1.0 whether the export succeeded or not.
                editorView2.progress = 1.0f;
                // The message is stored as audioPath in both outcomes, and on failure it is also
                // the status text.
                editorView2.audioPath = message;
                editorView2.showStatusMessage( this.flag ? "Video saved" : message );
                editorView2.invalidate();
                return;
        }
    }
}
