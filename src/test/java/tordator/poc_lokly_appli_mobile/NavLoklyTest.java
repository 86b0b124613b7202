/*
 * Drives the act_2_Nav_Lokly screen against the LoklyDevice that Host.install sets up, then checks
 * the effect on that device. It covers mounting, unmounting and ejecting containers, restarting
 * the disconnection countdown with a new delay, the authenticity check through a LoklyServer,
 * switching a bootloader Lokly to application mode, and shutting the Lokly down. Each test starts
 * with the device holding container 2 and the app's ContainerStore listing containers 1 and 2 for
 * LoklyDevice.NAME. Each test ends by ending the app's run and removing the device. Results that
 * come later are awaited with AppRun.until, which takes a description and a condition.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.LoklyDevice;
import standin.LoklyServer;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class NavLoklyTest {
    private LoklyDevice device;
    /**
     * Container 2's key, filled in setUp; the same array goes to the device and to the stored
     * KeyContainer so both sides agree.
     */
    private final byte[] key = new byte[32];

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        Arrays.fill(key, (byte) 4);
        // Gives the device container 2 with a single file, song.mp3, in its root; its numbers and
        // key match the store's second entry below, and that one file is what the listing test
        // counts.
        device.holdContainer(2, "Music", 0, 300, key).root.files.put("song.mp3", 5000);
        // Saves the two containers the app knows for this Lokly before any activity starts, so the
        // navigation screen has both entries to show.
        new ContainerStore().saveContainers(LoklyDevice.NAME, new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], LoklyDevice.NAME),
                new KeyContainer(2, "Music", false, 0, 300, key, LoklyDevice.NAME))));
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    /**
     * Opens the navigation screen for the Lokly at LoklyDevice.ADDRESS, passed in the mDevice
     * extra, and returns only once container 2 is in the screen's containers map, so callers can
     * use both entries at once.
     */
    private act_2_Nav_Lokly connected() {
        Intent intent = new Intent().putExtra("mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LoklyDevice.ADDRESS));
        act_2_Nav_Lokly nav = Robolectric.buildActivity(act_2_Nav_Lokly.class, intent).setup().get();
        AppRun.until("the container list", () -> nav.containers.containsKey(2));
        return nav;
    }

    @Test
    public void listsTheContainersAndTheFilesOfAMountedOne() {
        act_2_Nav_Lokly nav = connected();
        assertTrue(nav.containers.containsKey(1));
        // One click on container 2 mounts it and lists its files; the wait ends when the one file
        // put there in setUp is listed.
        nav.containers.get(2).findViewById(R.id.layout_container).performClick();
        AppRun.until("the listed file", () -> nav.containers.get(2).getItems().size() == 1);
        assertTrue(device.containers.get(2).mounted);

        // A second click on the same container unmounts it.
        nav.containers.get(2).findViewById(R.id.layout_container).performClick();
        AppRun.until("the unmount", () -> !device.containers.get(2).mounted);

        // The Eject button acts on container 1, not on the Music container.
        AppRun.click(nav, R.string.eject);
        AppRun.until("the ejected USB drive", () -> !device.containers.get(1).mounted);
    }

    @Test
    public void theChangedTimerRestartsTheCountdown() throws Exception {
        // Connects, then drops the link so the app starts its disconnection countdown.
        AppRun.connect(device);
        device.leave();
        AppRun.until("the countdown", () -> LoklyDeviceManager.disconnectTimer != null);
        Intent intent = new Intent().putExtra("mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LoklyDevice.ADDRESS));
        act_2_Nav_Lokly locked = Robolectric.buildActivity(act_2_Nav_Lokly.class, intent).setup().get();
        // Its own manager takes the LE service over; the countdown goes on under a new manager.
        AppRun.until("its manager", () -> LoklyDeviceManager.getInstance().service != null);
        Thread.sleep(500);
        AppRun.until("the running countdown", () -> LoklyDeviceManager.disconnectTimer != null);
        // addTime opens the timer dialog of the new screen, whose manager now runs the countdown.
        locked.addTime(null);
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) timer.findViewById(R.id.seekBarTimerValue)).setProgress(5);
        // With the seek bar at 5, OK stores a 300-second delay, as the next assertion reads back.
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(300, TimeUtils.getDisconnectionDelay(locked));
        // Two seconds later the countdown reads 00:04:5x, so it restarted from the new five
        // minutes: 300 − 2 leaves 4:58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(LoklyDeviceManager.remainingTime.startsWith("00:04:5"));
    }

    @Test
    public void authenticityReachesTheServer() throws Exception {
        LoklyServer server = new LoklyServer(new int[]{1, 2, 0, 0}, new int[]{1, 2, 0, 0}, 1);
        // Registering the device and serving the app lets the check reach the server; finally
        // stops the server even if the wait fails.
        try {
            server.register(device);
            server.serve(RuntimeEnvironment.getApplication());
            act_2_Nav_Lokly nav = connected();
            nav.btnCheckAuthenticity(null);
            // Both chips must be reported authentic: one toast for the device processor and one
            // for the host processor.
            AppRun.until("the verdicts", () -> ShadowToast.showedToast(nav.getString(R.string.authentic_device_processor))
                    && ShadowToast.showedToast(nav.getString(R.string.authentic_host_processor)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void startApplicationSwitchesABootloaderLoklyAndCloses() {
        // Both chips start in bootloader mode, and the wait below needs the manager to report that
        // for both.
        device.host.bootloader = device.device.bootloader = true;
        Intent intent = new Intent().putExtra("mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LoklyDevice.ADDRESS));
        act_2_Nav_Lokly nav = Robolectric.buildActivity(act_2_Nav_Lokly.class, intent).setup().get();
        AppRun.until("the bootloader session", () -> LoklyDeviceManager.isHostInBootloaderMode() && LoklyDeviceManager.getInstance().deviceInBootloaderMode);
        AppRun.click(nav, R.string.application_mode);
        // Confirming the dialog switches the chips; once the looper runs, the screen is already
        // closing, while the chips leave bootloader mode later, hence the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nav.isFinishing());
        AppRun.until("the application mode", () -> !device.host.bootloader && !device.device.bootloader);
    }

    @Test
    public void quitShutsTheLoklyDown() {
        act_2_Nav_Lokly nav = connected();
        // The quit button makes the Lokly power off; the wait ends when the device reports it is
        // off.
        nav.btn_icn_quit_nav(null);
        AppRun.until("the shutdown", () -> !device.poweredOn);
    }
}
