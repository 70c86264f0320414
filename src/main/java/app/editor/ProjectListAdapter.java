/*
 * Fills the saved-projects dialog with one row per project file, each with the project's text and
 * a Delete button. items and sources are parallel lists, so index i of one always belongs with
 * index i of the other. A tap on a row closes the dialog and opens that file in the editor; a tap
 * on Delete removes the file and both list entries, then refreshes the list. The dialog and the
 * adapter itself reach this object through one-element arrays, so they can be filled in after the
 * adapter exists.
 */
package app.editor;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

// items are the rows' texts, sources their project files.
public final class ProjectListAdapter extends BaseAdapter implements View.OnClickListener {
    public final TimelineView view;
    public final ArrayList items;
    public final int rowHeight;
    public final ArrayList sources;
    public final AlertDialog[] dialog;
    public final BaseAdapter[] self;

    /**
     * dialog and self are one-element holders, so the caller can store the dialog and this adapter
     * in them after construction; onClick reads slot 0 only when a tap happens.
     */
    public ProjectListAdapter(TimelineView view, ArrayList items, int rowHeight, ArrayList sources, AlertDialog[] dialog, BaseAdapter[] self) {
        this.view = view;
        this.items = items;
        this.rowHeight = rowHeight;
        this.sources = sources;
        this.dialog = dialog;
        this.self = self;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Builds a new row on every call and ignores convertView, so each row carries its current
     * position in its tags.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(view.getContext());
        row.setLayoutParams(new AbsListView.LayoutParams(-1, rowHeight));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(view.dpToPx(16), 0, view.dpToPx(8), 0);
        TextView label = new TextView(view.getContext());
        label.setText(String.valueOf(items.get(position)));
        label.setTextColor(Color.WHITE);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
        Button delete = new Button(view.getContext());
        delete.setText("Delete");
        // The position in the tag is how onClick finds both the text and the file, since one
        // listener serves every row and button.
        delete.setTag(position);
        delete.setOnClickListener(this);
        row.addView(delete);
        row.setTag(position);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public final void onClick(View v) {
        // Reads the tag set in getView; the row and its Delete button carry the same position.
        int position = (Integer) v.getTag();
        File file = (File) sources.get(position);
        // Delete is checked first because the button sits inside the row; its click does not open
        // the project.
        if (v instanceof Button) {
            // Only a successful file deletion removes the entries, so a file that could not be
            // deleted stays listed.
            if (file.delete()) {
                // Both lists lose the same index so items and sources stay paired for the rows
                // that follow.
                items.remove(position);
                sources.remove(position);
                self[0].notifyDataSetChanged();
            }
            return;
        }
        // The dialog is dismissed before the project opens, so the editor is in view when
        // openProject shows its status.
        dialog[0].dismiss();
        view.openProject(file);
    }
}
