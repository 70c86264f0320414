/*
 * Lets the editor view consume a back press through handleBackPress. The activity finishes when no
 * editor view exists or the press is not consumed.
 */
package app.editor;

import android.window.OnBackInvokedCallback;

import com.brirorio.movora.MainActivity;

public final class MainBackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public MainBackCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity mainActivity = this.activity;
        TimelineView timelineView = mainActivity.editorView;
        if (timelineView != null && timelineView.handleBackPress()) {
            return;
        }
        mainActivity.finish();
    }
}
