/*
 * Handles a dialog button click for the cover, color and filter dialogs, chosen by type. Types 0
 * and 1 treat target as a MainActivity and work on its editorView, doing nothing while that view
 * is null. Every other type casts target straight to a TimelineView.
 */
package app.editor;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brirorio.movora.MainActivity;

public final class CoverDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final KeyEvent.Callback target;

    public CoverDialogClickListener(KeyEvent.Callback callback, int i) {
        this.type = i;
        this.target = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                TimelineView timelineView = ((MainActivity) this.target).editorView;
                if (timelineView == null) {
                    return;
                }
                // Button 0 enters frame-cover mode (activeMode 14). Any other button opens the
                // media picker with pickerFilter 1, clearing earlier picks and the selection.
                if (i == 0) {
                    timelineView.resetPlayback();
                    // The start time is the playhead, except when a cover is selected with a
                    // negative coverIndex, which reuses coverFrameTime. It is then clamped to 0
                    // through totalDuration, with a negative duration treated as 0.
                    float coverTime = (!timelineView.coverSelected || timelineView.coverIndex >= 0) ? timelineView.playhead : timelineView.coverFrameTime;
                    timelineView.coverTime = TimelineView.clamp(coverTime, 0.0f, Math.max(0.0f, timelineView.totalDuration));
                    timelineView.activeMode = 14;
                    timelineView.updateCoverState();
                    timelineView.showStatusMessage("Select a cover frame");
                    timelineView.invalidate();
                    return;
                }
                timelineView.choosingCover = true;
                timelineView.addingMedia = false;
                timelineView.pickedIndexes.clear();
                timelineView.selectedIndex = -1;
                timelineView.pickerFilter = 1;
                timelineView.activeMode = 0;
                timelineView.showStatusMessage("Choose a cover image");
                timelineView.invalidate();
                return;
            case 1:
                TimelineView timelineView2 = ((MainActivity) this.target).editorView;
                if (timelineView2 == null) {
                    return;
                }
                // The button index is ignored here. Any click resets colorIndex to -1.
                timelineView2.colorIndex = -1;
                return;
            default:
                // Unlike the cases above, this cast needs target to be a TimelineView. A
                // MainActivity passed with this type would throw ClassCastException.
                TimelineView timelineView3 = (TimelineView) this.target;
                timelineView3.activeMode = 2;
                timelineView3.setFilterIndex(3);
                timelineView3.invalidate();
                return;
        }
    }
}
