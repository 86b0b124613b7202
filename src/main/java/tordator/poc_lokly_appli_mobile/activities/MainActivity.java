/*
 * Hosts the container list and opened folders in R.id.container and reacts to ContainerManager
 * events from a broadcast receiver; onEvent dispatches them by the integer TYPE extra. Folder
 * entries arriving as FILE_ADDED go to callbackFragment, which becomes a NavFragment when a path
 * with a slash first appears. The file selection lives in selectedItems, and its summary bar and
 * edit panel share options_layout. The panel's copy and delete callbacks act on the selection and
 * reach the device through ContainerManager.instance.connection, and the results of the error and
 * copy screens return through onActivityResult.
 */
package tordator.poc_lokly_appli_mobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyEntry;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.fragments.FileItemCallback;
import tordator.poc_lokly_appli_mobile.fragments.MainFragment;
import tordator.poc_lokly_appli_mobile.fragments.NavFragment;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;
import tordator.poc_lokly_appli_mobile.widgets.ContainerView;
import tordator.poc_lokly_appli_mobile.widgets.EditFilesLayout;
import tordator.poc_lokly_appli_mobile.widgets.FileItemLayout;

/**
 * The main screen once a Lokly is connected. MainFragment lists the containers, NavFragment the
 * content of an opened folder; callbackFragment receives the listed entries. The receiver turns
 * ContainerManager's broadcasts into screen changes, and a lost connection opens ErrorActivity.
 */
public class MainActivity extends BaseActivity implements ConnectionCallbacks {

    /**
     * Request code of ErrorActivity; onActivityResult finishes this screen on any result but
     * RESULT_OK.
     */
    static final int ERROR_REQUEST = 1;

    /**
     * Receives each FILE_ADDED entry, and entries are dropped while it is null.
     */
    public FileItemCallback callbackFragment;
    /**
     * Items currently selected; onSelectionChanged(false) clears them, and copy, delete and the
     * edit panel read them.
     */
    public List<FileItemLayout> selectedItems = new ArrayList<>();
    public MainFragment timerFragment;
    /**
     * The open edit panel, or null when none is shown.
     */
    private EditFilesLayout editFilesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        timerFragment = MainFragment.newInstance();
        // Replacing without adding to the back stack makes the container list the root that
        // folders return to.
        getFragmentManager().beginTransaction().replace(R.id.container, timerFragment).commit();
        // Assigned to the inherited receiver field, which onPause unregisters; every broadcast it
        // receives goes to onEvent.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onEvent(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoklyApplication.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        LoklyApplication.deactivate();
    }

    private void onEvent(Intent intent) {
        ContainerManager manager = ContainerManager.instance;
        // A missing TYPE reads as 0, so an untyped broadcast matters only when its action is
        // MustDisplayBadge.
        switch (intent.getIntExtra("TYPE", 0)) {
            case 0:
                if ("MustDisplayBadge".equals(intent.getAction())) {
                    ((ImageButton) findViewById(R.id.imageButton10)).setImageResource(R.drawable.icn_top_settings_badge);
                }
                break;
            case 1:
                // Opens the error screen only when the manager exists and reports the link down; a
                // null manager is ignored.
                if (manager != null && !manager.connected) {
                    startActivityForResult(new Intent(this, ErrorActivity.class), ERROR_REQUEST);
                }
                break;
            case 2:
                // Rebuilds the list from scratch only while the fragment has a view, and never
                // lists the container with id 1.
                if (manager != null && manager.containers != null && timerFragment.getView() != null) {
                    timerFragment.clearContainers();
                    for (KeyContainer container : manager.containers) {
                        if (container.id != 1) {
                            timerFragment.addContainer(container);
                        }
                    }
                }
                break;
            case 4:
                int level = intent.getIntExtra(EventType.BATTERY.name(), -1);
                // Level 80 gives icon 4, 60 gives icon 3 and 30 gives icon 2; anything from 0 to
                // 25 gives icon 1, and -1, the value when the extra is missing, gives the unknown
                // icon. Exactly 75 falls to icon 3.
                int resId = level > 75 ? R.drawable.icn_battery_4 : level > 50 ? R.drawable.icn_battery_3
                        : level > 25 ? R.drawable.icn_battery_2 : level >= 0 ? R.drawable.icn_battery_1 : R.drawable.icn_battery_unknown;
                ((ImageButton) findViewById(R.id.battery_status_imageview)).setImageResource(resId);
                break;
            case 5:
                hideWaitDialog();
                // A missing result counts as failure: the error dialog shows and the list is
                // refreshed from the device, and the manager check keeps a null manager from
                // failing here.
                if (!intent.getBooleanExtra(EventType.CONTAINER_ADDED.name(), false) && manager != null) {
                    new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.create_container_error)
                            .setPositiveButton(R.string.OK, null).show();
                    manager.connection.refreshContainers();
                }
                break;
            case 6:
                KeyEntry entry = (KeyEntry) intent.getSerializableExtra(EventType.FILE_ADDED.name());
                // While the container list is still the target, a path with a slash opens its
                // folder first, so the new NavFragment is the fragment that receives the entry
                // below.
                if (callbackFragment == timerFragment && entry.path.contains("/")) {
                    openFolder(entry.path);
                }
                if (callbackFragment != null) {
                    callbackFragment.onItemSelected(entry);
                }
                break;
            case 8:
                finish();
                break;
            case 9:
            case 10:
                // TYPE 9 passes true and TYPE 10 passes false to setExternalVisible.
                timerFragment.setExternalVisible(intent.getIntExtra("TYPE", 0) == 9);
                break;
            case 16:
                hideWaitDialog();
                break;
            case 18:
                // Starts the update screen with the FOTA_PUSH flag set to true.
                startActivity(new Intent(this, FOTAActivity.class).putExtra(EventType.FOTA_PUSH.name(), true));
                break;
            case 22:
                hideWaitDialog();
                // Ends the wait and clears the selection together with any open edit panel.
                onSelectionChanged(false);
                break;
            default:
                break;
        }
    }

    /**
     * The entries of a folder go to a NavFragment, which back leaves for the container list.
     */
    private void openFolder(String path) {
        NavFragment folder = NavFragment.newInstance(new KeyEntry(true, path, 0, path));
        // Adding to the back stack lets back pop the folder and show the container list again.
        getFragmentManager().beginTransaction().replace(R.id.container, folder).addToBackStack(null).commit();
        callbackFragment = folder;
    }

    /**
     * Shows the wait dialog while container id is mounted or unmounted; a container being mounted
     * is listed once its mount status arrives.
     */
    public void showLoading(int id) {
        showWaitDialog();
        // Looks the view up by container id; an unknown id only shows the wait dialog.
        ContainerView view = timerFragment.containerViews.get(id);
        // Only a container not yet loaded is passed to onPathSelected.
        if (view != null && !view.getContainer().loaded && ContainerManager.instance != null) {
            ContainerManager.instance.onPathSelected(view);
        }
    }

    /**
     * The selection changed or the edit panel was closed: the panel goes, and the summary of the
     * selection shows while an item is selected.
     */
    @Override
    public void onSelectionChanged(boolean keep) {
        RelativeLayout options = (RelativeLayout) findViewById(R.id.options_layout);
        // The panel is always removed so that the summary bar, shown again below, takes its place.
        if (editFilesView != null) {
            options.removeView(editFilesView);
            editFilesView = null;
        }
        if (!keep) {
            selectedItems.clear();
        }
        // With keep false the bar hides, since the list was just cleared.
        options.setVisibility(selectedItems.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.edit_file_layout).setVisibility(View.VISIBLE);
        long size = 0;
        for (FileItemLayout item : selectedItems) {
            // Sizes are summed as a long, so items of 1,000 and 2,500 give a text of 2, the
            // selected_files string and formatDataSize(3500).
            size += item.getFileDirectoryItem().size;
        }
        ((TextView) findViewById(R.id.selected_files_textview)).setText(selectedItems.size() + " "
                + getString(R.string.selected_files) + " " + TimeUtils.formatDataSize(size));
    }

    /**
     * Opens the edit panel of the selection: close, copy and delete come back through
     * ConnectionCallbacks.
     */
    public void openEditFileLayout(View view) {
        List<KeyEntry> entries = new ArrayList<>();
        for (FileItemLayout item : selectedItems) {
            entries.add(item.getFileDirectoryItem());
        }
        // Hides the summary bar while the panel is up; onSelectionChanged shows it again.
        findViewById(R.id.edit_file_layout).setVisibility(View.GONE);
        editFilesView = new EditFilesLayout(this, entries, this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel spans the full width of options_layout and sits at its bottom.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout) findViewById(R.id.options_layout)).addView(editFilesView, params);
    }

    /**
     * Copies the selection to a container chosen in CopyActivity.
     */
    @Override
    public void onCopySelection() {
        // With nothing selected, no copy screen opens.
        if (selectedItems.isEmpty()) {
            return;
        }
        String[] paths = new String[selectedItems.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = selectedItems.get(i).getPath();
        }
        Intent copy = new Intent(this, CopyActivity.class);
        copy.putExtra(CopyActivity.EXTRA_COPY_PATHS, paths);
        // The directory flag of the first selected item stands for the whole selection.
        copy.putExtra(CopyActivity.EXTRA_IS_DIRECTORY, selectedItems.get(0).getFileDirectoryItem().isDirectory);
        startActivityForResult(copy, CopyActivity.REQUEST_CODE);
    }

    /**
     * Deletes the selection on the device; PROVIDE_DELETE_FILE_STATUS ends the wait.
     */
    @Override
    public void onDeleteSelection() {
        // Without a manager or a selection, no wait dialog is shown.
        if (ContainerManager.instance == null || selectedItems.isEmpty()) {
            return;
        }
        showWaitDialog();
        // Sends one delete request per item, all before any status comes back.
        for (FileItemLayout item : selectedItems) {
            ContainerManager.instance.connection.deleteFileDirectory(item.getFileDirectoryItem().isDirectory, item.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from the error screen, cancel included, closes this
        // screen too.
        if (requestCode == ERROR_REQUEST && resultCode != Activity.RESULT_OK) {
            finish();
        } else if (requestCode == CopyActivity.REQUEST_CODE) {
            // Whatever the copy screen returned, the selection is cleared and the containers are
            // read again.
            onSelectionChanged(false);
            if (ContainerManager.instance != null) {
                ContainerManager.instance.connection.refreshContainers();
            }
        }
    }
}
