/*
 * Activity that works with one Bluetooth device through a LoklyDeviceManager presenter and shows
 * that device's storage containers and files. onCreate shows a waiting screen and builds the
 * presenter from the device in the intent. The presenter reports back through the ChannelControl
 * callbacks, which switch to the UI thread before touching views. onConnected loads the navigation
 * layout, and each setContentView runs initLayouts through onContentChanged. onContainerList then
 * rebuilds one ContainerView per container into the containers map, keyed by id, with id 1 going
 * to a separate external list. File entries, mount events and selection changes are routed by the
 * numeric prefix before ":" in each path, and the selectedItems list decides whether the options
 * panel shows.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;
import tordator.poc_lokly_appli_mobile.widgets.CollapseStateListener;
import tordator.poc_lokly_appli_mobile.widgets.ContainerView;
import tordator.poc_lokly_appli_mobile.widgets.EditContainerLayout;
import tordator.poc_lokly_appli_mobile.widgets.EditFilesLayout;
import tordator.poc_lokly_appli_mobile.widgets.FileItemLayout;
import tordator.poc_lokly_appli_mobile.widgets.FolderLayout;

public class act_2_Nav_Lokly extends android.support.v7.app.AppCompatActivity implements ChannelControl {
    /**
     * The presenter is created in onCreate and replaced in cancelAutoLock; most button handlers
     * and callbacks use it directly.
     */
    private LoklyDeviceManager presenter;

    /**
     * This path and the isDirectory flag below are read by btnPastToRoot. While the path is empty,
     * that method copies nothing.
     */
    private String currentPath = "";
    private Boolean isDirectory = false;
    /**
     * Maps a container id to its view. showContainers clears and refills it, and the callbacks
     * look up views here by the id prefix of a path.
     */
    Map<Integer, ContainerView> containers = new HashMap<Integer, ContainerView>();
    /**
     * File items chosen by the user. Whether the list is empty decides if the options layout stays
     * visible.
     */
    private List<FileItemLayout> selectedItems = new ArrayList<FileItemLayout>();
    /**
     * Holds the panel added to options_layout so that updateOptionsLayout can remove it before a
     * new one is built.
     */
    private EditFilesLayout editFileView;
    private EditContainerLayout optionsContainerView;
    /**
     * Read from the "showContainerConfig" intent extra, with false as the default.
     */
    boolean showContainerConfig = false;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    /**
     * Kept in a field so the next initLayouts pass can unregister it before registering a new one.
     */
    private CollapseStateListener appBarListener;
    private LinearLayout headerLayout;
    /**
     * Stays null until the navigation layout is loaded; showContainers returns early while it is
     * null.
     */
    private LinearLayout filesLayout;
    private BluetoothDevice device;


    /**
     * Always removes the current edit panel first. With displayEdit true it shows a summary of the
     * selection. With false it hides the summary and hides the whole options layout only when
     * nothing is selected.
     */
    private void updateOptionsLayout(boolean displayEdit) {

        if (editFileView != null) {
            ((RelativeLayout) findViewById(R.id.options_layout)).removeView(editFileView);
        }

        if (displayEdit) {
            findViewById(R.id.options_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.options_layout).setBackgroundColor(getColor(android.R.color.transparent));
            findViewById(R.id.edit_file_layout).setVisibility(View.VISIBLE);
            int totalTime = 0;
            // Example: two selected items of sizes 100 and 250 give 350, which is passed to
            // TimeUtils.formatDataSize. The label then reads the count 2, the selected_files
            // string and that formatted value.
            for (FileItemLayout item : selectedItems) {
                totalTime += item.getFileDirectoryItem().size;
            }
            int count = selectedItems.size();
            String ressource = getString(R.string.selected_files);
            String time = TimeUtils.formatDataSize(totalTime);
            ((TextView) findViewById(R.id.selected_files_textview)).setText(count + " " + ressource + " "+time);
        } else {
            // When items remain selected, the options layout stays visible so that
            // openEditFileLayout can place its panel inside it.
            if(selectedItems.size()==0) {
                findViewById(R.id.options_layout).setVisibility(View.GONE);
            }
            findViewById(R.id.edit_file_layout).setVisibility(View.GONE);

        }
    }

    /**
     * Hides the summary, which also removes any previous panel, then tints the background. It then
     * builds an EditFilesLayout from the entries of all selected items and pins it to the bottom
     * of options_layout.
     */
    public void openEditFileLayout(View view) {
        updateOptionsLayout(false);
        findViewById(R.id.options_layout).setBackgroundColor(getColor(R.color.white30));
        List<KeyEntry> listItems = new ArrayList<>();
        for (FileItemLayout item : selectedItems)
        {
            listItems.add(item.getFileDirectoryItem());
        }
        editFileView = new EditFilesLayout(this, listItems, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        editFileView.setLayoutParams(layoutParams);
        ((RelativeLayout) findViewById(R.id.options_layout)).addView(editFileView);
    }

    /**
     * Does nothing without the header view. The presence of layout_files tells the navigation
     * layout apart from the waiting screen. This method runs from both onContentChanged and
     * onResume, so it can run several times on the same views.
     */
    private void initLayouts() {
        if(this.findViewById(R.id.conf_bt_scan_header) != null) {

            headerLayout = (LinearLayout) this.findViewById(R.id.conf_bt_scan_header);
            RelativeLayout videoviewlayout = (RelativeLayout) this.findViewById(R.id.videoViewLayout);
            if(findViewById(R.id.layout_files) != null) {

                final AppBarLayout  appBarLayout = (AppBarLayout)findViewById(R.id.mainappbar);
                final ImageView appbarLogo = (ImageView) this.findViewById(R.id.appbar_logo);

                // The listener of an earlier pass over the same app bar gives way to this one.
                appBarLayout.removeOnOffsetChangedListener(appBarListener);
                // The logo is visible only when the app bar is collapsed; the expanded state and
                // any other state hide it.
                appBarListener = new CollapseStateListener() {
                    @Override
                    public final void onStateChanged(int state) {

                        switch (state) {
                            case AppBarState.collapsedState:
                                appbarLogo.setVisibility(View.VISIBLE);
                                break;
                            case AppBarState.expandedState:
                                appbarLogo.setVisibility(View.INVISIBLE);
                                break;
                            default:
                                appbarLogo.setVisibility(View.INVISIBLE);
                        }
                    }
                };
                appBarLayout.addOnOffsetChangedListener(appBarListener);

                filesLayout = (LinearLayout) findViewById(R.id.layout_files);

                BluetoothViewUtils.updateBluetoothStatus(this, headerLayout, BluetoothViewUtils.ButtonState.CONNECTED);

                ImageButton batteryImageButton = (ImageButton) findViewById(R.id.battery_status_imageview);
                // Thresholds: above 75 shows four bars, 51 to 75 three, 26 to 50 two, and 0 to 25
                // one. A negative level keeps the unknown icon. Example: exactly 50 fails the
                // check for more than 50, passes the check for more than 25, and shows two bars.
                int batteryLevel = presenter.batteryLevel;
                int resId = R.drawable.icn_battery_unknown;
                if (batteryLevel > 75) {
                    resId = R.drawable.icn_battery_4;
                } else if (batteryLevel > 50) {
                    resId = R.drawable.icn_battery_3;
                } else if (batteryLevel > 25) {
                    resId = R.drawable.icn_battery_2;
                } else if (batteryLevel >= 0) {
                    resId = R.drawable.icn_battery_1;
                }
                batteryImageButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, resId));
                BluetoothViewUtils.showOverlay(this, BluetoothViewUtils.ScanPreset.TRANSFERT, videoviewlayout);

                if(presenter != null) {
                    // The containers are requested again each time the navigation layout is set
                    // up.
                    presenter.refreshContainers();
                }
                findViewById(R.id.bluetooth_status_imageview).setVisibility(View.GONE);
            }
            else {
                // The waiting screen shows the connecting state with the normal overlay.
                BluetoothViewUtils.updateBluetoothStatus(this, headerLayout, BluetoothViewUtils.ButtonState.CONNECTING);
                BluetoothViewUtils.showOverlay(this, BluetoothViewUtils.ScanPreset.NORMAL, videoviewlayout);
            }
        }
    }

    /**
     * Adds up lastUsed for loaded containers only. Example: loaded containers at 200 and 300 plus
     * an unloaded one at 500 give 500, shown formatted with the "available" text. A total of 0
     * empties the label.
     */
    private void updateFilesText() {
        int usedTime = 0;
        for (ContainerView container : containers.values()) {
            if(container.getContainer().loaded)
            usedTime += container.getContainer().lastUsed;
        }
        if(usedTime != 0) {
            ((TextView) findViewById(R.id.files_textview)).setText(TimeUtils.formatDataSize(usedTime) + " " + getString(R.string.available));
        }
        else {
            ((TextView) findViewById(R.id.files_textview)).setText("");
        }
    }

    @Override
    public final void onDisconnected() {

    }

    @Override
    public final void onMountStatus(final int id, final int status) {
        // A mounted container is listed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ids without a view are ignored. This covers events that arrive before
                // showContainers has filled the map.
                ContainerView view = containers.get(id);
                if (view != null) {
                    view.refreshColors();
                    // Content is requested only when the status equals the low part of
                    // STATUS_CONTAINER_MOUNTED and the view has no items yet. A view that already
                    // lists entries is not fetched again.
                    if (status == CommandCode.STATUS_CONTAINER_MOUNTED.getLow() && view.getItems().isEmpty()) {
                        presenter.selectedKey = view.getPath();
                        presenter.requestStorageContent(view.getPath());
                    }
                }
            }
        });
    }

    @Override
    public final void onBatteryLevel(int level) {

    }

    @Override
    public final void onFotaState(int state) {

    }

    @Override
    public final void onFotaStart(long size) {

    }

    @Override
    public final void onContainerEnded() {

    }

    @Override
    public final void showToast(final int textId) {
        // Posting to the UI thread lets the presenter call this method from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(act_2_Nav_Lokly.this, getString(textId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public final void onTick(String message) {

    }

    @Override
    public final void onConnected() {
        // The waiting screen gives way to the container list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If layout_files already exists, the navigation layout is on screen and is not
                // reloaded. Otherwise setContentView replaces the waiting screen and, through
                // onContentChanged, runs initLayouts.
                if (findViewById(R.id.layout_files) == null) {
                    setContentView(R.layout.ly_2_nav_lokly);
                }
            }
        });
    }

    @Override
    public final void onDeleteFileStatus() {

    }

    @Override
    public final void onFotaFinished() {

    }

    @Override
    public final void onFotaPush() {

    }

    @Override
    public final void onShutdown() {

    }

    @Override
    public final boolean isReady() {
        // Always returns false.
        return false;
    }

    @Override
    public final void onExternalDetected() {

    }

    @Override
    public final void onExternalRemoved() {

    }

    @Override
    public final void onUpdateVersions() {

    }

    /**
     * The parameter hides the field with the same name, so the list that showContainers receives
     * is the incoming one.
     */
    @Override
    public final void onContainerList(final List<KeyContainer> containers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showContainers(containers);
            }
        });
    }

    /**
     * One view a container, the USB drive apart, in place of the previous ones.
     */
    private void showContainers(List<KeyContainer> containers) {
        // A list that arrives while the waiting screen is still shown is dropped.
        if (filesLayout == null) {
            return;
        }
        // Both lists and the map are emptied so that views from an earlier call do not remain.
        // Example: ids 1, 2 and 3 give the external list the view for id 1 and filesLayout the
        // views for ids 2 and 3.
        filesLayout.removeAllViews();
        ((LinearLayout) findViewById(R.id.layout_files_external_list)).removeAllViews();
        this.containers.clear();
        for (KeyContainer container : containers) {
            ContainerView view = new ContainerView(this);
            view.setCallback(this);
            view.setContainer(container);
            ((LinearLayout) (container.id == 1 ? findViewById(R.id.layout_files_external_list) : filesLayout)).addView(view);
            this.containers.put(container.id, view);
        }
        // Hides the progress bar and clears the FLAG_NOT_TOUCHABLE that cancelAutoLock sets, so
        // the window accepts touches again.
        findViewById(R.id.progess_bar).setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        updateFilesText();

        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.main_coordinatorLayout);
        appBarLayout = (AppBarLayout) this.findViewById(R.id.mainappbar);

        // Pre-scroll the app bar by at least a third of the screen height
        appBarLayout.post(new Runnable() {
            // Posted to run after layout, so that the scroll view's height is measured before it
            // is used.
            @Override public void run() {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height = (int)size.y;
                height = (int) height / 3;
                NestedScrollView nsv = (NestedScrollView) findViewById(R.id.list_relative_layout);
                // Example: on an 1800 px screen a third is 600. With a scroll view 1000 px high,
                // the gap of 800 is larger than 600, so the app bar is scrolled by 800.
                if(size.y - nsv.getHeight() > height) {
                    height  = size.y - nsv.getHeight();
                }
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                        appBarLayout.getLayoutParams();

                // Calling the behavior's onNestedPreScroll with a vertical delta of height
                // collapses the app bar from code, as if the user had scrolled.
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
                behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, height,
                        new int[] {0,0}, 0);
            }
        });
    }

    @Override
    public final void onFileAdded(final KeyEntry file) {
        // An entry of "id:..." goes into that container's view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container id is the text before the first ":". Example: "3:/docs/a.txt" goes
                // to the view for id 3. A non-numeric prefix makes Integer.parseInt throw on the
                // UI thread.
                ContainerView view = containers.get(Integer.parseInt(file.path.split(":")[0]));
                if (view != null) {
                    view.addItem(file.path, file, false);
                }
            }
        });
    }

    /**
     * AddContainerClickListener uses this result to decide whether to show its error dialog.
     */
    @Override
    public final boolean addContainer(String name, int sizeMB) {
        return presenter.addContainer(name, sizeMB);
    }

    @Override
    public final boolean isConnected() {
        return presenter.isConnected();
    }

    @Override
    public final int getFreeSpaceMB() {
        return presenter.getFreeSpaceMB();
    }

    @Override
    public final void onContainerClosed(int idContainer) {
        // The presenter closes the container first. Then the selection is reset if it touches that
        // container.
        presenter.closeContainer(idContainer);
        // simulate checkbox unchecked
        for (FileItemLayout item : selectedItems) {
            // Paths start with the container id and ":", so id 1 does not match 12.
            if(item.getPath().startsWith(idContainer + ":")) {
                // The whole selection is cleared, not only the items of the closed container. The
                // options layout is then hidden.
                selectedItems.clear();
                updateOptionsLayout(!selectedItems.isEmpty());
                break;
            }
        }
        updateFilesText();
    }


    @Override
    public final void onCopyFinished(String dstPath) {

    }

    /**
     * The same selection reset as onContainerClosed runs before the presenter is asked to open the
     * container, and the presenter's result is returned. The files text is refreshed before the
     * open, so it reflects the state before opening.
     */
    @Override
    public final boolean openContainer(int id) {
        // set number of files available
        // update options layout
        updateFilesText();
        for (FileItemLayout item : selectedItems) {
            if(item.getPath().startsWith(id + ":")) {
                selectedItems.clear();
                updateOptionsLayout(!selectedItems.isEmpty());
                break;
            }
        }
        return presenter.openContainer(id);
    }

    @Override
    public final void onContainerAdded(boolean result) {
    }

    @Override
    public final void onPathSelected(FolderLayout folderLayout) {
        // selectedKey is set before the branches below, so every open or content request uses this
        // path.
        presenter.selectedKey = folderLayout.getPath();
        if (folderLayout instanceof ContainerView) {
            // For a container that is not selected, the method marks containers as up to date,
            // opens the container and marks it selected. For a selected container it unselects it
            // and requests content only if the container is loaded; an unloaded one is left as it
            // is.
            if(!((ContainerView) folderLayout).getContainer().selected) {
                presenter.containersUpToDate = true;
                ContainerView container = (ContainerView) folderLayout;
                int id = container.getContainer().id;
                presenter.openContainer(id);
                container.getContainer().updateSelected(true);
            }
            else
            {
                if(((ContainerView) folderLayout).getContainer().loaded) {
                    ((ContainerView) folderLayout).getContainer().updateSelected(false);
                    presenter.requestStorageContent(folderLayout.getPath());
                }
            }
        }
        else if(folderLayout instanceof FileItemLayout)
        {
            // Folders inside a container only need their content requested.
            presenter.requestStorageContent(folderLayout.getPath());
        }
    }


    public final void hideOptionsContainer() {
        // Removes the options panel, if one exists, before hiding its host layout.
        if (optionsContainerView != null) {
            ((RelativeLayout) findViewById(R.id.options_container_layout)).removeView(optionsContainerView);
        }
        findViewById(R.id.options_container_layout).setVisibility(View.GONE);
    }

    /**
     * Wraps the base context so that Calligraphy fonts apply.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
       // An order of checks: a visible timer swallows Back, and a visible options panel is closed
       // next. Only otherwise is the device shut down and the activity left. With no presenter,
       // Back does nothing.
       if(findViewById(R.id.timer_layout) != null && findViewById(R.id.timer_layout).getVisibility() == View.VISIBLE) {

           // do nothing

       } else if (findViewById(R.id.options_container_layout) != null && findViewById(R.id.options_container_layout).getVisibility() == View.VISIBLE) {

            hideOptionsContainer();

        } else {

            if(presenter != null) {

                presenter.saveFirstStart(true);
                presenter.shutdownLokly();
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onContentChanged() {
        // Runs after every setContentView, so initLayouts sees the views of the layout just set.
        super.onContentChanged();

        initLayouts();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Always reports the item as not handled.
        boolean result = false;

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // The waiting screen shows until onConnected loads the navigation layout.
            setContentView(R.layout.ly_2_waiting_screen);
        device = getIntent().getParcelableExtra("mDevice");

        // finish() does not end this method, so the presenter below is still created when no
        // device was passed.
        if(device == null)
        finish();

        showContainerConfig = getIntent().getBooleanExtra("showContainerConfig", false);
        presenter = new LoklyDeviceManager(this,device);
        // The listener is set so that the presenter's callbacks reach this activity.
        presenter.listener = this;

    }

    @Override
    protected void onDestroy() {

        // The device is shut down before the connection is finalized.
        if(presenter != null) {
            presenter.shutdownLokly();
            presenter.finalizeConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
                super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the shared dirty flag and points the presenter back at this activity before the
        // layouts are set up.
        LoklyDeviceManager.containersDirty =false;
        if(presenter != null) {
            presenter.context = this;
        }

        initLayouts();
        if(LoklyDeviceManager.alarmPlaying)
        {
            // This is read before setContentView replaces the views, so an expired timer stays
            // visible on the locked layout.
            boolean isExpiredTime = (findViewById(R.id.timer_end_layout) != null && findViewById(R.id.timer_end_layout).getVisibility() == View.VISIBLE);
            setContentView(R.layout.ly_2_locked);
            if(isExpiredTime)
            findViewById(R.id.timer_end_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.ignore_button).setVisibility(View.GONE);
            String remainingTime = LoklyDeviceManager.remainingTime;
        }


        // The options layout exists only in the navigation layout, which filesLayout being set
        // indicates.
        if(filesLayout != null) {
            updateOptionsLayout(!selectedItems.isEmpty());
        }

        // Container information is requested on every resume.
        presenter.requestContainersInformation();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void btn_icn_settings(View view)
    {
        // Opens the options screen and tells it that a device is connected.
        Intent myIntent = new Intent(this, act_8_Options.class);
        myIntent.putExtra("connected", true);
        startActivity(myIntent);
    }

    public void btn_icn_lock_nav(View view) {
        getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void btn_icn_battery_nav(View view)
    {
    }

    public void btnBrowseFiles(View view) {

    }

    public void btnGoBackList(View view) {

    }

    public void btn_FW_update(View view)
    {
        presenter.checkVersionOnline(this);
    }

    public void btnCheckAuthenticity(View view) {
        // The device token is requested before the host token.
        presenter.requestDeviceAuthToken();
        presenter.requestHostAuthToken();
    }

    public void btn_eject(View view) {
        // Id 1 is the container that showContainers places in the external list.
        int idContainer = 1;
        presenter.closeContainer(idContainer);
        // simulate checkbox unchecked
        for (FileItemLayout item : selectedItems) {
            if(item.getPath().startsWith(idContainer + ":")) {
                selectedItems.clear();
                // The first selected item under "1:" has its checkbox unchecked, and the box is
                // then read back. Only if it still reads as checked is that item added back as the
                // only selection.
                boolean checked = false;

                // The first matching item's checkbox is unchecked, so it leaves the selection.
                if(item.findViewById(R.id.checkbox) != null) {
                    ((CheckBox)item.findViewById(R.id.checkbox)).setChecked(false);
                    checked =  ((CheckBox)item.findViewById(R.id.checkbox)).isChecked();
                }
                if(checked)
                {
                    selectedItems.add(item);
                }
                else if(selectedItems.contains(item))
                selectedItems.remove(item);

                updateOptionsLayout(!selectedItems.isEmpty());
                // The break stops the loop right after the list it iterates over has been changed.
                break;

            }
        }
    }
    public void btn_ignore(View view)
    {

        finish();

    }
    public void btn_start_application(View view)
    {
        // If either the device or the host is in bootloader mode, a confirmation is asked first:
        // YES switches to application mode and closes the activity, and NO only closes the dialog.
        // Otherwise the presenter disconnects directly.
        if(presenter.deviceInBootloaderMode || LoklyDeviceManager.isHostInBootloaderMode())
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.do_you_want_start_application);
            builder.setMessage(R.string.are_you_sure);
            builder.setPositiveButton(R.string.YES,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    presenter.setMode(CommandCode.APPLICATION_MODE);
                    dialog.dismiss();
                    finish();
                }

            }).setNegativeButton(R.string.NO,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            presenter.onDisconnect();
        }
    }

    public void cancelAutoLock(View view)
    {
        // Clears the alarm flags before the old presenter's connection is finalized and a new
        // presenter is bound to this activity.
        LoklyDeviceManager.alarmPlaying = false;
        LoklyDeviceManager.containersDirty = false;
        presenter.saveFirstStart(true);
        presenter.finalizeConnection();
        presenter = new LoklyDeviceManager(this, device);
        presenter.listener = this;
        // Hidden on the current layout before the navigation layout replaces it.
        findViewById(R.id.timer_end_layout).setVisibility(View.GONE);
        setContentView(R.layout.ly_2_nav_lokly);
        // The progress bar shows and touches are blocked until showContainers hides the bar and
        // clears the flag.
        if (findViewById(R.id.progess_bar) != null) {
            findViewById(R.id.progess_bar).setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void addTime(View view)
    {
        presenter.onAlarmTriggered();
    }

    public void btn_icn_quit_nav(View view) {
        // Saves the first-start flag and shuts the device down. Unlike onBackPressed, the activity
        // stays open.
        presenter.saveFirstStart(true);
        presenter.shutdownLokly();
    }

    public void btnPastToRoot(View view) {

        // For a directory the value is selectedKey plus "/". For a file it is selectedKey, "/" and
        // LoklyDeviceManager.lastPathSegment of currentPath. This value, named sourcePath, is
        // logged and passed as the destination of the copy.
        String sourcePath = this.isDirectory ? presenter.selectedKey +"/": presenter.selectedKey+"/"+LoklyDeviceManager.lastPathSegment(this.currentPath);

        // The copy runs only when both the current path and the computed path are non-empty.
        if(this.currentPath != null && sourcePath != null && !this.currentPath.equals("") && !sourcePath.equals("")) {
            Log.d("btnPastToRoot", "IsDirectory :"+this.isDirectory+" Src: "+this.currentPath+" Dst: "+sourcePath);
            presenter.copyFileDirectory(this.isDirectory, this.currentPath, sourcePath);
        }
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode,
            final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled; any other code only reaches super.
        if (requestCode == 734) { // if reserved id

            presenter.context = this;
            for (FolderLayout container : containers.values()) {
                if(container != null && filesLayout != null) {
                    try {
                        // Each view is removed from the list it was added to, with id 1 in the
                        // external list. Any exception during removal is ignored and the loop
                        // moves on.
                        boolean isExternal  = ((ContainerView)container).getContainer().id == 1;
                        if(isExternal)
                        ((LinearLayout) findViewById(R.id.layout_files_external_list)).removeView(container);
                        else
                        filesLayout.removeView(container);

                    } catch (Exception ex) {}
                }
            }
            containers.clear();
            for (ContainerView view : containers.values()) {
                KeyContainer tmp = view.getContainer();
            }
            updateFilesText();

            // Only the first selected item's checkbox is unchecked before the whole selection is
            // cleared.
            if (!selectedItems.isEmpty()) {
                ((CheckBox)selectedItems.get(0).findViewById(R.id.checkbox)).setChecked(false);
            }
                selectedItems.clear();


            presenter.refreshContainers();
            // A view whose container id equals resultCode is selected through onPathSelected, and
            // its expand indicator is turned 180 degrees.
            for (ContainerView view : containers.values()) {
                if(view.getContainer().id == resultCode)
                {
                    onPathSelected(view);
                    view.findViewById(R.id.btn_expand_indicator).setRotation(180);
                }

            }

        }
    }
}
