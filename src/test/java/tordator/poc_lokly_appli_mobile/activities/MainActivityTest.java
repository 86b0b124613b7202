/*
 * Runs MainActivity under Robolectric against the LoklyDevice returned by Host.install, and checks
 * that taps on the screen reach both the device and the ContainerStore. setUp gives the device
 * container 2 with one file, saves two KeyContainer entries for LoklyDevice.NAME, and only then
 * calls AppRun.connect, so the screen, the store and the device agree from the start. Each test
 * builds the screen through mainScreen, clicks views, and polls with AppRun.until, because the
 * device's answers arrive asynchronously. The helpers addContainer, mountDocs, option and
 * selectAndEdit hold the click sequences the tests repeat.
 */
package tordator.poc_lokly_appli_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.LoklyDevice;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.ContainerStore;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.fragments.NavFragment;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.widgets.ContainerView;
import tordator.poc_lokly_appli_mobile.widgets.FileItemLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set fresh in every setUp and removed in tearDown, so no test sees containers or files left
     * by another.
     */
    private LoklyDevice device;
    /**
     * Filled with 7 in setUp and given both to the device's container 2 and to the saved Docs
     * entry, so the two sides hold the same key bytes.
     */
    private final byte[] docsKey = new byte[32];

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        Arrays.fill(docsKey, (byte) 7);
        // The device's container 2 uses the same 0 and 500 as the saved Docs entry below, and
        // report.pdf at 4096 is the single file the listing tests expect.
        device.holdContainer(2, "Docs", 0, 500, docsKey).root.files.put("report.pdf", 4096);
        // The order of the saved entries matters: index 0 is EXTERNAL USB (id 1) and index 1 is
        // Docs (id 2), so later tests read get(1) for Docs and get(2) for a newly added container.
        new ContainerStore().saveContainers(LoklyDevice.NAME, new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], LoklyDevice.NAME),
                new KeyContainer(2, "Docs", false, 0, 500, docsKey, LoklyDevice.NAME))));
        AppRun.connect(device);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so the run is always ended and
        // the device removed before the next test installs a new one.
        AppRun.end();
        device.remove();
    }

    private MainActivity mainScreen() {
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the view for id 2 exists, so callers can fetch containerViews.get(2) without
        // getting null.
        AppRun.until("the container list", () -> activity.timerFragment.containerViews.containsKey(2));
        return activity;
    }

    private void addContainer(MainActivity activity, String name, int sizeMB) {
        activity.findViewById(R.id.btn_add_container).performClick();
        // The add button shows a framework AlertDialog, so the latest one is the dialog this click
        // just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextContainerLabel)).setText(name);
        ((SeekBar) dialog.findViewById(R.id.seekBarSizeInMB)).setProgress(sizeMB);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsTheContainersTheUsbDriveAndTheBattery() {
        MainActivity activity = mainScreen();
        // containerViews is keyed by container id, not by list position.
        ContainerView docs = activity.timerFragment.containerViews.get(2);
        assertEquals("Docs", ((TextView) docs.findViewById(R.id.txt_title_container)).getText().toString());
        // Two entries are saved but the count reads 1, so the USB entry is shown without counting
        // toward the limit of five.
        assertEquals("1/5 containers", ((TextView) activity.findViewById(R.id.nb_containers_textview)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_add_container).getVisibility());
        assertTrue(activity.timerFragment.containerViews.containsKey(1));
        // Polled because the battery level comes from the device after the list, and the icon is
        // matched by the drawable resource it was created from.
        AppRun.until("the battery level", () -> shadowOf(((ImageButton) activity.findViewById(R.id.battery_status_imageview))
                .getDrawable()).getCreatedFromResId() == R.drawable.icn_battery_4);
    }

    @Test
    public void tappingAContainerMountsAndListsItAndTappingAgainUnmountsIt() {
        MainActivity activity = mainScreen();
        // A click on layout_container toggles the container: this first click mounts and lists it,
        // and the second click below unmounts it.
        activity.timerFragment.containerViews.get(2).findViewById(R.id.layout_container).performClick();
        // One item is expected: report.pdf, the only file put in container 2 by setUp.
        AppRun.until("the listed file", () -> activity.timerFragment.containerViews.get(2).getItems().size() == 1);
        FileItemLayout file = (FileItemLayout) activity.timerFragment.containerViews.get(2).getItems().get(0);
        assertEquals("report.pdf", file.getFileDirectoryItem().name);
        assertTrue(device.containers.get(2).mounted);

        activity.timerFragment.containerViews.get(2).findViewById(R.id.layout_container).performClick();
        // Both the device's mounted flag and the view's loaded flag must clear before the unmount
        // counts as done.
        AppRun.until("the unmount", () -> !device.containers.get(2).mounted
                && !activity.timerFragment.containerViews.get(2).getContainer().loaded);
    }

    @Test
    public void ejectUnmountsTheUsbDrive() {
        MainActivity activity = mainScreen();
        // Container 1 is the USB entry, and the test waits until it is loaded before pressing
        // eject.
        AppRun.until("the mounted drive", () -> activity.timerFragment.containerViews.get(1).getContainer().loaded);
        activity.findViewById(R.id.eject_button_external).performClick();
        AppRun.until("the eject", () -> !device.containers.get(1).mounted);
    }

    @Test
    public void openingAFolderListsItsContentInANavFragment() {
        LoklyDevice.Folder letters = new LoklyDevice.Folder();
        letters.files.put("bank.txt", 100);
        // The folder goes into the device before the screen is built, so the first listing of
        // container 2 already holds it.
        device.containers.get(2).root.folders.put("letters", letters);
        MainActivity activity = mainScreen();
        activity.timerFragment.containerViews.get(2).findViewById(R.id.layout_container).performClick();
        // Two items: the letters folder and report.pdf. Item 0 is clicked below as the folder, so
        // the listing puts folders first.
        AppRun.until("the folder", () -> activity.timerFragment.containerViews.get(2).getItems().size() == 2);

        activity.timerFragment.containerViews.get(2).getItems().get(0).performClick();
        // Opening a folder sets callbackFragment to a NavFragment, and layout_nav_fragment gets
        // one child per entry: here only bank.txt.
        AppRun.until("the folder's content", () -> activity.callbackFragment instanceof NavFragment
                && ((ViewGroup) activity.findViewById(R.id.layout_nav_fragment)).getChildCount() == 1);
        FileItemLayout entry = (FileItemLayout) ((ViewGroup) activity.findViewById(R.id.layout_nav_fragment)).getChildAt(0);
        assertEquals("bank.txt", entry.getFileDirectoryItem().name);
        // The entry carries the path of the folder it sits in, written as the container id, a
        // colon and the folder path, not its own name.
        assertEquals("2:/letters", entry.getFileDirectoryItem().path);
    }

    private ContainerView mountDocs(MainActivity activity) {
        ContainerView docs = activity.timerFragment.containerViews.get(2);
        docs.findViewById(R.id.layout_container).performClick();
        // Waits for at least one listed item and returns the view that containerViews holds for id
        // 2 at that moment.
        AppRun.until("the mounted container", () -> activity.timerFragment.containerViews.get(2).getItems().size() > 0);
        return activity.timerFragment.containerViews.get(2);
    }

    private void option(ContainerView container, int option) {
        // Opens the container's options first, because the option views are clicked through the
        // container view that holds them.
        container.findViewById(R.id.btn_container_options).performClick();
        container.findViewById(option).performClick();
    }

    @Test
    public void renameFormatAndWriteProtectReachTheDevice() {
        MainActivity activity = mainScreen();
        option(mountDocs(activity), R.id.rename_layout);
        // The rename option opens a plain Dialog, so it is fetched with ShadowDialog rather than
        // as an AlertDialog.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextContainerLabel)).setText("Taxes");
        rename.findViewById(R.id.buttonChangeNameContainer).performClick();
        AppRun.until("the rename", () -> "Taxes".equals(device.containers.get(2).label));
        // Index 1 is Docs, as saved in setUp, so a rename changes the stored name as well as the
        // label on the device.
        assertEquals("Taxes", new ContainerStore().readSavedContainers(LoklyDevice.NAME).get(1).name);

        option(mountDocs(activity), R.id.format_layout);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Formatting has erased the container once report.pdf is gone from the device's root.
        AppRun.until("the erase", () -> device.containers.get(2).root.files.isEmpty());

        option(activity.timerFragment.containerViews.get(2), R.id.write_protect_layout);
        // The write-protect option sets the saved entry's active flag to true right away, with no
        // wait.
        assertTrue(new ContainerStore().readSavedContainers(LoklyDevice.NAME).get(1).active);
        // Unmounts and then remounts, because the protect flag shows up on the device only on the
        // next mount.
        activity.timerFragment.containerViews.get(2).findViewById(R.id.layout_container).performClick();
        AppRun.until("the unmount", () -> !device.containers.get(2).mounted);
        activity.timerFragment.containerViews.get(2).findViewById(R.id.layout_container).performClick();
        AppRun.until("the protected mount", () -> device.containers.get(2).mounted && device.containers.get(2).protect);
    }

    private void selectAndEdit(MainActivity activity, FileItemLayout file, int action) {
        ((CheckBox) file.findViewById(R.id.checkbox)).setChecked(true);
        activity.openEditFileLayout(null);
        activity.findViewById(action).performClick();
    }

    @Test
    public void selectedFilesAreCopiedToAnotherContainerAndDeleted() {
        MainActivity activity = mainScreen();
        FileItemLayout report = (FileItemLayout) mountDocs(activity).getItems().get(0);
        selectAndEdit(activity, report, R.id.copy_layout);
        // Copying starts CopyActivity for a result; each path is the container id, a colon and the
        // file's full path.
        Intent copy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2:/report.pdf", copy.getStringArrayExtra(CopyActivity.EXTRA_COPY_PATHS)[0]);

        // The copy screen is built from the exact intent MainActivity started.
        CopyActivity copyScreen = Robolectric.buildActivity(CopyActivity.class, copy).setup().get();
        AppRun.until("the destinations", () -> ((ViewGroup) copyScreen.findViewById(R.id.files_copy_layout)).getChildCount() > 0);
        // The copy screen's receiver must be registered exactly once for the COPY_FINISHED action,
        // so one finished copy is handled only once.
        assertEquals(1, java.util.Collections.frequency(shadowOf(copyScreen.getApplication())
                .getReceiversForIntent(new Intent(ContainerManager.EventType.COPY_FINISHED.name())), copyScreen.receiver));
        ((RadioButton) ((ViewGroup) copyScreen.findViewById(R.id.files_copy_layout)).getChildAt(0).findViewById(R.id.radio_btn_copy)).setChecked(true);
        // A list refresh after the choice keeps the destinations on screen.
        ContainerManager.instance.connection.refreshContainers();
        // Runs the refresh on the main looper before checking that the destinations are still
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ViewGroup) copyScreen.findViewById(R.id.files_copy_layout)).getChildCount() > 0);
        copyScreen.findViewById(R.id.copy_button).performClick();
        // The copy screen finishes only once the copy is done, so finishing is the signal to check
        // the device.
        AppRun.until("the copy", () -> copyScreen.isFinishing());
        assertTrue(device.containers.get(1).root.files.containsKey("report.pdf"));
        // The result carries code 2 and, in EXTRA_DEST, the destination's id as text: "1" for the
        // USB container.
        assertEquals(2, shadowOf(copyScreen).getResultCode());
        assertEquals("1", shadowOf(copyScreen).getResultIntent().getStringExtra(CopyActivity.EXTRA_DEST));

        // The same report view from the listing above is selected again, this time for deletion.
        selectAndEdit(activity, report, R.id.delete_layout);
        AppRun.until("the delete", () -> !device.containers.get(2).root.files.containsKey("report.pdf"));
    }

    @Test
    public void theShutdownAcknowledgementClosesTheMainScreen() {
        MainActivity activity = mainScreen();
        // Calls the manager's connection directly rather than going through a view, and the screen
        // finishes once the device acknowledges the shutdown.
        ContainerManager.instance.connection.saveFirstStart(true);
        ContainerManager.instance.connection.shutdownLokly();
        AppRun.until("the acknowledgement", activity::isFinishing);
        assertFalse(device.poweredOn);
    }

    @Test
    public void anAddedContainerIsKeptForTheDeviceAndShown() {
        MainActivity activity = mainScreen();
        // Adds a container named Photos with 300 MB.
        addContainer(activity, "Photos", 300);
        // The device gives the new container id 3, after the ids 1 and 2 that already exist.
        AppRun.until("the new container", () -> activity.timerFragment.containerViews.containsKey(3));

        // Index 2 is the third saved entry, added after USB and Docs.
        KeyContainer kept = new ContainerStore().readSavedContainers(LoklyDevice.NAME).get(2);
        assertEquals("Photos", kept.name);
        // The saved entry's index field holds the 300 that was set on the seek bar.
        assertEquals(300, kept.index);
        assertEquals(300, device.containers.get(3).size);
        // The count goes from 1/5 to 2/5, since only Docs and Photos count.
        assertEquals("2/5 containers", ((TextView) activity.findViewById(R.id.nb_containers_textview)).getText().toString());
    }

    @Test
    public void aContainerTheDeviceRefusesShowsTheErrorDialog() {
        // With a container 3 already held on the device, from 500 to 1500, the device refuses the
        // new one.
        device.holdContainer(3, "Other", 500, 1500, new byte[32]);
        MainActivity activity = mainScreen();
        addContainer(activity, "Photos", 300);
        // Polls until the latest AlertDialog shows create_container_error as its message.
        AppRun.until("the error dialog", () -> activity.getString(R.string.create_container_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Still two saved entries: a refused container is never written to the store.
        assertEquals(2, new ContainerStore().readSavedContainers(LoklyDevice.NAME).size());
    }
}
