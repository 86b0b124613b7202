/*
 * Base view for a folder in the file tree. It keeps its child rows in items and adds them to the
 * folder_layout view, which a subclass's inflated layout must supply. Each child is a
 * FileItemLayout that receives this folder's current callback, and the folder itself as parent, at
 * the moment it is added, so setCallback has to be called before addItem for children to report
 * taps. showChildren makes every child visible, and getPath returns an empty string here and is
 * overridden by rows.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ChannelControl;
import tordator.poc_lokly_appli_mobile.KeyEntry;

@SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
public class FolderLayout extends LinearLayout {

    protected boolean clicked = false;
    protected boolean toggle = false;
    protected ChannelControl callback;
    protected FolderLayout parent;
    protected LayoutInflater inflater;
    protected List<FolderLayout> items = new ArrayList<>();

    public FolderLayout(Context context) {
        super(context);
        this.inflater = LayoutInflater.from(context);
    }

    // Fills the child from fileItem before storing it. It sets both the child and this view to
    // full width and wrapped height so the list grows with each row.
    public void addItem(String name, KeyEntry fileItem, boolean copy) {
        FileItemLayout child = new FileItemLayout(getContext(), copy);
        child.setFileDirectoryItem(fileItem);
        child.setCallback(this.callback);
        child.setParent(this);
        this.items.add(child);
        child.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout) findViewById(R.id.folder_layout)).addView(child);
        findViewById(R.id.folder_layout).setVisibility(VISIBLE);
        child.setVisibility(VISIBLE);
        this.invalidate();
    }

    public void showChildren() {
        for (FolderLayout child : this.items) {
            child.setVisibility(VISIBLE);
            this.invalidate();
        }
    }

    public List<FolderLayout> getItems() {
        return this.items;
    }

    public String getPath() {
        return "";
    }

    public void setCallback(ChannelControl callback) {
        this.callback = callback;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }
}
