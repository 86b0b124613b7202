/*
 * A screen where the user picks a destination container and then asks the connected device to copy
 * one or more source paths into it. It listens for broadcasts from ContainerManager, dispatched on
 * the "TYPE" extra, to rebuild the destination list, show or hide container 1, update the battery
 * icon, and close on disconnect, on shutdown or once a copy finishes. onStateChanged sets
 * selectedContainer and path, and btn_copy uses them to build each target. If the chosen container
 * is not loaded, btn_copy opens it and sets pendingCopy, and refreshVisibility retries the copy on
 * a later list (2) or external-detected (9) broadcast.
 */
package tordator.poc_lokly_appli_mobile.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.widgets.CopyContainerView;

public class CopyActivity extends BaseActivity implements StateChangeListener {

    public static int REQUEST_CODE = 734;
    /**
     * EXTRA_DEST and EXTRA_EXP are written into the result when a copy finishes; EXTRA_COPY_PATHS
     * and EXTRA_IS_DIRECTORY are read from the starting intent in onCreate.
     */
    public static String EXTRA_DEST = "dest";
    public static String EXTRA_EXP = "exp";
    public static String EXTRA_COPY_PATHS = "copypaths";
    public static String EXTRA_IS_DIRECTORY = "isDirectory";

    private LinearLayout filesLayout;
    private KeyContainer selectedContainer;
    private String path;
    private Button copyButton;
    /**
     * Views are keyed by container id, so the per-container loops find the view for id 1 (or for a
     * given container) by iterating the values.
     */
    private Map<Integer, CopyContainerView> containerViews = new HashMap<Integer, CopyContainerView>();

    private String[] copyPaths;
    private boolean isDirectory;

    /**
     * Set when a copy is requested on an unloaded container; refreshVisibility consumes it once
     * and re-runs btn_copy.
     */
    private boolean pendingCopy = false;

    private boolean unusedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_copy);
        filesLayout = (LinearLayout) findViewById(R.id.files_copy_layout);

        this.setTitle(getString(R.string.copy_title));

        // The starting intent must carry the path array, since copyPaths.length throws without it.
        // The shared counters in LoklyDeviceManager restart at 0 done out of N paths.
        copyPaths = this.getIntent().getStringArrayExtra(EXTRA_COPY_PATHS);
        LoklyDeviceManager.copyTotal = copyPaths.length;
        LoklyDeviceManager.copyDone = 0;
        isDirectory = this.getIntent().getBooleanExtra(EXTRA_IS_DIRECTORY, false);

        copyButton = (Button) findViewById(R.id.copy_button);

        // The receiver field is inherited. It is assigned here, and onPause unregisters it.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                // All handling runs on the UI thread because each case touches views or finishes
                // the activity.
                runOnUiThread(new Runnable() {
                    public void run() {

                        // The codes match ContainerManager.EventType. A broadcast without "TYPE"
                        // reads as 0 and is ignored.
                        switch (intent.getIntExtra("TYPE", 0)) {

                            case 0:
                                break;
                            // Battery levels are bucketed by quarter. For example, 60 gives icon 3
                            // and 100 gives icon 4. Anything above 100 shows the unknown icon. A
                            // missing level defaults to 0, which shows icon 1.
                            case 4:
                                ImageButton batterystatus = (ImageButton) findViewById(R.id.battery_status_imageview);
                                int level = intent.getIntExtra(ContainerManager.EventType.BATTERY.name(), 0);
                                if (batterystatus != null) {
                                    if (level <= 25) {
                                        batterystatus.setImageResource(R.drawable.icn_battery_1);
                                    } else if (level <= 50) {
                                        batterystatus.setImageResource(R.drawable.icn_battery_2);
                                    } else if (level <= 75) {
                                        batterystatus.setImageResource(R.drawable.icn_battery_3);
                                    } else if (level <= 100) {
                                        batterystatus.setImageResource(R.drawable.icn_battery_4);
                                    } else {
                                        batterystatus.setImageResource(R.drawable.icn_battery_unknown);
                                    }
                                }
                                break;
                            // A connection-state broadcast closes the screen only when the manager
                            // now reports it is disconnected.
                            case 1:
                                if (!ContainerManager.instance.connected)
                                    finish();
                                break;
                            case 2:
                                // With a destination chosen, its list stays as it is.
                                if (selectedContainer != null) {
                                    for (KeyContainer container : ContainerManager.instance.containers) {
                                        if (container.id == selectedContainer.id) {
                                            refreshVisibility();
                                        }
                                    }
                                } else {
                                    filesLayout.removeAllViews();
                                    for (KeyContainer container : ContainerManager.instance.containers) {
                                        // Skips the container whose id equals the first character
                                        // of the first source path. For example, source
                                        // "2/docs/a.txt" hides container 2. Because a whole id is
                                        // compared to one character, only single-digit ids can
                                        // match.
                                        if (!copyPaths[0].substring(0, 1).equalsIgnoreCase(container.id + "")) {
                                            addContainerView(container);
                                        }
                                    }
                                }
                                break;
                            // External storage was detected: show container 1 and retry any
                            // pending copy.
                            case 9:
                                refreshVisibility();
                                break;
                            // External storage was removed: hide container 1.
                            case 10:
                                for (CopyContainerView containerView : containerViews.values())
                                    if (containerView.getContainer().id == 1)
                                        containerView.setVisibility(View.GONE);
                                break;
                            case 8:
                                try {
                                    finish();
                                } catch (Exception ignored) {
                                }
                                break;
                            // The wait dialog is hidden and the screen closed on the first
                            // copy-finished broadcast received.
                            case 15:
                                hideWaitDialog();
                                // This already runs on the UI thread, so runOnUiThread executes
                                // the inner block at once instead of queueing it.
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        try {
                                            // The result code is the source digit from the first
                                            // path, and the result holds the destination and source
                                            // digits. Any exception here, such as a non-numeric
                                            // first character, falls back to RESULT_OK.
                                            Intent result = new Intent();
                                            // For example, with path "3/backup/a.txt" (the last
                                            // target built in btn_copy) and first source
                                            // "2/docs/a.txt", dest is "3", exp is "2" and the
                                            // result code is 2.
                                            result.putExtra(EXTRA_DEST, path.substring(0, 1));
                                            result.putExtra(EXTRA_EXP, copyPaths[0].substring(0, 1));
                                            CopyActivity.this.setResult(Integer.parseInt(copyPaths[0].substring(0, 1)), result);
                                        } catch (Exception e) {
                                            CopyActivity.this.setResult(Activity.RESULT_OK);
                                        }
                                        finish();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };
    }

    /**
     * Builds each target as destination + "/" + last path segment, e.g. destination "3/backup"
     * with source "1/a/b.txt" gives "3/backup/b.txt". Only the source has spaces escaped with a
     * backslash. One wait dialog is shown for all paths, and COPY_FINISHED hides it.
     */
    public void btn_copy(View v) {

        // The chosen destination is saved because the loop overwrites path with each full target.
        // Resetting path from it each time stops segments from accumulating across iterations.
        // After the loop, path holds the last target, which the copy-finished handler reads.
        String destinationPath = path;

        // The button is enabled only while a container is selected (see onStateChanged). An
        // unloaded destination is opened first instead of being copied to.
        if (selectedContainer == null || selectedContainer.loaded) {
            showWaitDialog();
            for (String fullContainerPathString : copyPaths) {

                path = destinationPath;
                path += "/";
                path += LoklyDeviceManager.lastPathSegment(fullContainerPathString);
                String pathEscapee = fullContainerPathString.replace(" ", "\\ ");
                com.issc.util.LogUtil.d("TEST " + pathEscapee + ", " + path);
                ContainerManager.instance.connection.copyFileDirectory(isDirectory, pathEscapee, path);
            }
        } else {
            // The container must be mounted first; the copy resumes once the list refreshes
            pendingCopy = true;
            ContainerManager.instance.openContainer(selectedContainer.id);
        }
    }

    /**
     * Makes container 1 visible only when the external file-list layout exists in the current view
     * hierarchy, then resumes a deferred copy.
     */
    public final void refreshVisibility() {

        if (findViewById(R.id.layout_files_external_list) != null) {
            for (CopyContainerView containerView : containerViews.values()) {
                if (containerView.getContainer().id == 1)
                    containerView.setVisibility(View.VISIBLE);
            }
        }

        if (pendingCopy) {
            // The flag is cleared before btn_copy runs. If the container is still unloaded,
            // btn_copy sets the flag again and re-sends openContainer instead of recursing here.
            pendingCopy = false;
            btn_copy(findViewById(R.id.copy_button));
        }
    }

    /**
     * The view is registered by id and appended to the layout. The refreshVisibility call can
     * start a pending copy.
     */
    public final void addContainerView(KeyContainer container) {

        CopyContainerView view = new CopyContainerView(this, this);
        view.setContainer(container);
        containerViews.put(container.id, view);
        filesLayout.addView(view);
        refreshVisibility();
    }

    /**
     * This keeps the selection exclusive. Selecting a container makes its label the destination
     * prefix used by btn_copy. Deselecting clears both path and selection. Every other view is
     * unchecked, and the given container's own view keeps its state.
     */
    @Override
    public void onStateChanged(KeyContainer container, boolean selected) {

        if (!selected) {
            path = null;
            selectedContainer = null;
        } else {
            selectedContainer = container;
            path = container.getLabel();
        }

        copyButton.setEnabled(selected);

        for (CopyContainerView containerView : containerViews.values()) {
            if (containerView.getContainer().id != container.id) {
                containerView.setChecked(false);
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The receiver is unregistered in onPause to balance its registration in BaseActivity's
        // onResume, so broadcasts are handled only while the screen is in front.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Cancelling resets the shared copy counters to 0 before closing.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoklyDeviceManager.copyDone = 0;
                LoklyDeviceManager.copyTotal = 0;
                finish();
            }
        });

        // On each resume, container 1 follows the manager's external-presence flag.
        for (CopyContainerView containerView : containerViews.values()) {
            if (containerView.getContainer().id == 1)
                containerView.setVisibility(!ContainerManager.instance.externalPresent ? View.GONE : View.VISIBLE);
        }
    }
}
