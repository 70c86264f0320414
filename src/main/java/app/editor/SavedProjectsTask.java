package app.editor;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brirorio.movora.MainActivity;

import java.util.ArrayList;

/**
 * Mode 0 shows the saved-projects dialog. Any other mode replaces the music and sound libraries and sets
 * libraryLoaded.
 */
public final class SavedProjectsTask implements Runnable{
    public final int mode;
    public final TimelineView view;
    public final ArrayList items;
    public final ArrayList sources;

    public SavedProjectsTask(TimelineView editorView, ArrayList items, ArrayList sources, int mode) {
        this.mode = mode;
        view = editorView;
        this.items = items;
        this.sources = sources;
    }

    @Override
    public final void run() {
        switch ( this.mode ) {
            case 0:
                TimelineView editorView = this.view;
                final ArrayList items = this.items;
                final ArrayList sources = this.sources;
                final MainActivity activity = editorView.activity;
                ListView listView = new ListView( activity );
                listView.setDividerHeight( 1 );
                listView.setVerticalScrollBarEnabled( true );
                // Fast scrolling is enabled only for more than 8 items.
                listView.setFastScrollEnabled( items.size() > 8 );
                listView.setCacheColorHint( 0 );
                listView.setBackgroundColor( Color.rgb( 24, 28, 34 ) );
                final int dpToPx = editorView.dpToPx( 72.0f );
                // The height is 72 dp per row, clamped to 92–470 dp. For example, 3 items give 216
                // dp, 10 items give 720 dp capped to 470 dp, and an empty list gives 92 dp.
                listView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, Math.min( editorView.dpToPx( 470.0f ), Math.max( editorView.dpToPx( 92.0f ), dpToPx * items.size() ) ) ) );
                // One-element arrays let the adapter reach the dialog and itself, which are
                // created after it. Both are filled before the dialog is shown.
                final AlertDialog[] alertDialogArr = new AlertDialog[ 1 ];
                final BaseAdapter[] baseAdapterArr = new BaseAdapter[ 1 ];
                ProjectListAdapter projectListAdapter = new ProjectListAdapter( editorView, items, dpToPx, sources, alertDialogArr, baseAdapterArr );
                baseAdapterArr[ 0 ] = projectListAdapter;
                listView.setAdapter( projectListAdapter );
                alertDialogArr[ 0 ] = new AlertDialog.Builder( activity ).setTitle( "Saved projects" ).setView( listView ).setNegativeButton( "Cancel", null ).create();
                alertDialogArr[ 0 ].show();
                return;
            default:
                TimelineView miniCutProView = this.view;
                ArrayList music = this.items;
                ArrayList sounds = this.sources;
                // The new lists are copied in, so later changes to music or sounds do not
                // reach the view. If musicLibrary itself were passed in, clear() would empty it before
                // the copy.
                miniCutProView.musicLibrary.clear();
                miniCutProView.musicLibrary.addAll( music );
                miniCutProView.soundLibrary.clear();
                miniCutProView.soundLibrary.addAll( sounds );
                miniCutProView.libraryLoaded = true;
                miniCutProView.cancelRequested = false;
                // invalidate, rather than postInvalidate, requires the UI thread, so this mode
                // must run there.
                miniCutProView.invalidate();
                return;
        }
    }
}
