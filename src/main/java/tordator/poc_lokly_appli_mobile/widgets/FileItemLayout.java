/*
 * One row of a file tree for a single KeyEntry, built on FolderLayout so it can hold nested rows.
 * The copy flag picks one of two layouts, and setFileDirectoryItem must run before addItem,
 * showChildren or getPath because they read fileItem. That setter fills the title, the size line
 * and the file or folder icon, and makes a tap report the row to the ChannelControl callback and
 * reveal its children. When the layout has a checkbox, checking it inside MainActivity makes this
 * row the only selected item of its channel. Adding or showing children turns the row into a
 * folder and replaces the size line with a child count.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.Serializable;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyEntry;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;
import tordator.poc_lokly_appli_mobile.fragments.MainFragment;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

public final class FileItemLayout extends FolderLayout implements Serializable {

    private KeyEntry fileItem;
    /**
     * Kept so the checkbox handler can test whether the row lives in MainActivity and reach its
     * selection list and fragment.
     */
    private Context context;

    /**
     * copy true inflates file_copy_expandable_layout and false inflates
     * file_expandable_relative_layout; setFileDirectoryItem later wires a check handler only if
     * the inflated layout contains the checkbox.
     */
    public FileItemLayout(Context context, boolean copy) {
        super(context);
        this.context = context;
        if (copy)
            this.inflater.inflate(R.layout.file_copy_expandable_layout, this, true);
        else
            this.inflater.inflate(R.layout.file_expandable_relative_layout, this, true);
    }

    @Override
    public final void addItem(String name, KeyEntry item, boolean copy) {
        super.addItem(name, item, copy);
        // After super.addItem the list holds the new child, so the row is marked as a directory
        // and gets the folder icon.
        if (!this.items.isEmpty()) {
            this.fileItem.isDirectory = true;
            ((ImageView) findViewById(R.id.file_type))
                    .setImageDrawable(ContextCompat
                            .getDrawable(getContext(), R.drawable.icn_inline_folder));
        }
        findViewById(R.id.txt_infos_container).setVisibility(VISIBLE);
        // Builds "<count> <word>", using the singular string for one child; for 3 children it
        // reads "3 " followed by the plural string.
        StringBuilder summary = new StringBuilder();
        if ((this.items == null) || (this.items.isEmpty())) {
            summary.append(getContext().getString(R.string.no_files));
        } else {
            summary.append("" + this.items.size());
            summary.append(" ");
            if (this.items.size() > 1) {
                summary.append(getContext().getString(R.string.files));
            } else if (this.items.size() <= 1) {
                summary.append(getContext().getString(R.string.file));
            }
            ((TextView) findViewById(R.id.txt_infos_container)).setText(summary.toString());
        }
    }

    @Override
    public final void showChildren() {
        super.showChildren();
        if (!this.items.isEmpty()) {
            this.fileItem.isDirectory = true;
            ((ImageView) findViewById(R.id.file_type))
                    .setImageDrawable(ContextCompat
                            .getDrawable(getContext(), R.drawable.icn_inline_folder));
        }
        findViewById(R.id.txt_infos_container).setVisibility(VISIBLE);
        StringBuilder summary = new StringBuilder();
        // Unlike addItem, this sets the text for an empty list too, showing the no-files string.
        if ((this.items == null) || (this.items.isEmpty())) {
            summary.append(getContext().getString(R.string.no_files));
        } else {
            summary.append("" + this.items.size());
            summary.append(" ");
            if (this.items.size() > 1) {
                summary.append(getContext().getString(R.string.files));
            } else if (this.items.size() <= 1) {
                summary.append(getContext().getString(R.string.file));
            }
        }
        ((TextView) findViewById(R.id.txt_infos_container)).setText(summary.toString());
    }

    public final KeyEntry getFileDirectoryItem() {
        return this.fileItem;
    }

    @Override
    public final String getPath() {
        // Joins the entry's stored path and name, so path "3/docs" and name "a.txt" give
        // "3/docs/a.txt".
        return this.fileItem.path + "/" + this.fileItem.name;
    }

    public final void setFileDirectoryItem(KeyEntry dirItem) {
        this.fileItem = dirItem;

        String name = dirItem.name;
        // Masking with 0xFFFFFFFFL keeps the low 32 bits of size as a non-negative long, so a size
        // stored as -1 is formatted as 4294967295 rather than a negative number.
        String timestamp = TimeUtils.formatDataSize((getFileDirectoryItem().size & 0xFFFFFFFFL));
        ((TextView) findViewById(R.id.txt_title_container)).setText(name);
        ((TextView) findViewById(R.id.txt_infos_container)).setText(timestamp);

        // Directories keep the size line visible; files get the file icon and have the line
        // hidden.
        if (dirItem.isDirectory)
            ((ImageView) findViewById(R.id.file_type))
                    .setImageDrawable(ContextCompat
                            .getDrawable(getContext(), R.drawable.icn_inline_folder));

        else {
            ((ImageView) findViewById(R.id.file_type))
                    .setImageDrawable(ContextCompat
                            .getDrawable(getContext(), R.drawable.icn_inline_file));
            findViewById(R.id.txt_infos_container).setVisibility(GONE);
        }
        // A tap notifies the callback first, then reveals the child rows and refreshes the count
        // line through this class's showChildren override.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (callback != null)
                    callback.onPathSelected(FileItemLayout.this);
                showChildren();
            }
        });
        // The checkbox id comes from the Calligraphy library's R class; layouts without that view
        // get no check handler.
        if (findViewById(uk.co.chrisjenx.calligraphy.R.id.checkbox) != null)
            ((CheckBox) findViewById(uk.co.chrisjenx.calligraphy.R.id.checkbox))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView,
                                                   boolean isChecked) {
                    // Checking an item inside MainActivity rebuilds the selection so it holds only
                    // this item. The channel is the first character of `path`, so "3/docs" gives
                    // channel 3.
                    if (isChecked && context instanceof MainActivity) {
                        MainActivity activity = (MainActivity) context;
                        FileItemLayout fileItemLayout = FileItemLayout.this;
                        activity.selectedItems.clear();

                        MainFragment fragment = activity.timerFragment;
                        try {
                            int channel = Integer.parseInt(fileItemLayout
                                    .getFileDirectoryItem().path.substring(0, 1));

                            // only one item of the channel stays checked
                            for (FolderLayout items :
                                    fragment.containerViews.get(channel).getItems()) {
                                // The cast relies on every child having been added through
                                // FolderLayout.addItem, which creates only FileItemLayout rows.
                                FileItemLayout itemLayout = (FileItemLayout) items;
                                if (itemLayout.getFileDirectoryItem()
                                        != fileItemLayout.getFileDirectoryItem()) {
                                    // Rows from the copy layout are unchecked through their radio
                                    // button. When that view is not a RadioButton or is missing,
                                    // the thrown exception falls back to the checkbox. Unchecking
                                    // another row fires that row's own listener with isChecked
                                    // false, which only forwards onSelectionChanged(false).
                                    try {
                                        RadioButton radioButton = ((RadioButton) itemLayout.findViewById(R.id.radio_btn_copy));
                                        radioButton.setChecked(false);
                                    } catch (Exception ignored) {
                                        ((CheckBox) itemLayout.findViewById(uk.co.chrisjenx.calligraphy.R.id.checkbox))
                                                .setChecked(false);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A path whose first character is not a digit, or any other failure in
                            // the loop, is printed and skipped; the row is still added to the
                            // selection below.
                            ex.printStackTrace();
                        }
                        if (isChecked)
                            activity.selectedItems.add(fileItemLayout);
                    }
                    // Every change, checked or unchecked, is reported to the activity.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).onSelectionChanged(isChecked);
                    }
                }
            });
        else {
            findViewById(R.id.radio_btn_copy);
        }
    }

    /**
     * Called by FolderLayout.addItem so the row knows the folder that holds it.
     */
    public final void setParent(FolderLayout folder) {
        this.parent = folder;
    }
}
