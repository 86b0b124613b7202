/*
 * A bar shown while files are selected: it displays how many KeyEntry items are in its list and
 * their total size, and forwards taps on its action rows to a ConnectionCallbacks listener. The
 * summary is computed in the constructor and again each time the view's visibility changes, so a
 * list passed to setFiles appears at the next visibility change. Close maps to
 * onSelectionChanged(true), copy to onCopySelection and delete to onDeleteSelection; with a null
 * listener every tap is ignored.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyEntry;
import tordator.poc_lokly_appli_mobile.activities.ConnectionCallbacks;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

public final class EditFilesLayout extends RelativeLayout {
    private List<KeyEntry> files;
    private LayoutInflater inflater;
    ConnectionCallbacks listener;

    public EditFilesLayout(Context context, List<KeyEntry> files, ConnectionCallbacks listener) {
        super(context);
        this.files = files;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.edit_files_layout, this, true);
        refreshSummary();

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.close_edit_file_layout:
                            listener.onSelectionChanged(true);
                            break;
                        case R.id.copy_layout:
                            listener.onCopySelection();
                            break;
                        case R.id.delete_layout:
                            listener.onDeleteSelection();
                            break;
                    }
                }
            }
        };

        // All six rows share the handler, and only ids with a case in its switch reach the
        // listener.
        this.findViewById(R.id.close_edit_file_layout).setOnClickListener(clickListener);

        this.findViewById(R.id.rename_layout).setOnClickListener(clickListener);

        this.findViewById(R.id.copy_layout).setOnClickListener(clickListener);

        this.findViewById(R.id.move_layout).setOnClickListener(clickListener);

        this.findViewById(R.id.export_layout).setOnClickListener(clickListener);

        this.findViewById(R.id.delete_layout).setOnClickListener(clickListener);
    }

    /**
     * Shows "<count> <label> <formatted time>", where time is the sum of the entry timestamps. For
     * example, entries with 30 and 45 give "2 <label> " followed by TimeUtils.formatDataSize(75). An empty
     * list shows count 0 and format(0).
     */
    private void refreshSummary() {
        // Despite its name, this accumulates item.size in an int, and that total is what
        // formatDataSize receives.
        int timestamp = 0;
        for (KeyEntry item : files) {
            timestamp += item.size;
        }
        int size = files.size();
        String collected = getContext().getString(R.string.selected_files);
        String time = TimeUtils.formatDataSize(timestamp);
        ((TextView) this.findViewById(R.id.edit_file_textview))
                .setText(size + " " + collected + " " + time);

        if (files.size() != 1) {
            return;
        }
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Recomputing here picks up a list set through setFiles, or changed in place, since the
        // last display.
        this.refreshSummary();
    }

    /**
     * Stores the reference only; the text is not redrawn until refreshSummary runs again on a
     * visibility change.
     */
    public final void setFiles(List<KeyEntry> files) {
        this.files = files;
    }
}
