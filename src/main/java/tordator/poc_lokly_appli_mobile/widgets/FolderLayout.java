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

    public FolderLayout(Context paramContext) {
        super(paramContext);
        this.inflater = LayoutInflater.from(paramContext);
    }

    // Each child is always a FileItemLayout. It receives the callback held at this moment, so a
    // later setCallback does not reach existing children.
    public void addItem(String name, KeyEntry fileItem, boolean copy) {
        FileItemLayout localFolderLayout = new FileItemLayout(getContext(), copy);
        localFolderLayout.setFileDirectoryItem(fileItem);
        localFolderLayout.setCallback(this.callback);
        localFolderLayout.setParent(this);
        this.items.add(localFolderLayout);
        localFolderLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout) findViewById(R.id.folder_layout)).addView(localFolderLayout);
        findViewById(R.id.folder_layout).setVisibility(VISIBLE);
        localFolderLayout.setVisibility(VISIBLE);
        this.invalidate();
    }

    // Only visibility changes here. The child list itself is untouched.
    public void showChildren() {
        for (FolderLayout localFolderLayout : this.items) {
            localFolderLayout.setVisibility(VISIBLE);
            this.invalidate();
        }
    }

    public List<FolderLayout> getItems() {
        return this.items;
    }

    // The base node has an empty path, and FileItemLayout builds real paths.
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
