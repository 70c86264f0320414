package app.editor;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the saved-projects dialog.
 */
public final class ProjectListAdapter extends BaseAdapter {
    public final TimelineView view;
    public final ArrayList items;
    public final int rowHeight;
    public final ArrayList sources;
    public final AlertDialog[] dialog;
    public final BaseAdapter[] self;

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

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView row = new TextView(view.getContext());
        row.setText(String.valueOf(items.get(position)));
        return row;
    }
}
