/*
 * Tests WelcomeActivity's scan button in each case: no device selected, a device that does not
 * answer (after a cancel, a timeout or an automatic attempt), a device that hands out null keys,
 * and a connection that succeeds and opens MainActivity. The outcome is read from the welcome
 * message text and from the static ContainerManager.instance, which stays null until a connection
 * attempt gets far enough to create it. setUp installs the device and clears the static
 * autoScanEnabled flag, so scans start only from clickInsideScan unless a test turns the flag on
 * again.
 */
package tordator.poc_lokly_appli_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.LoklyDevice;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private LoklyDevice device;

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        // The flag is static, so it would survive between tests; resetting it here undoes the true
        // set by cancelAndTimeoutDropAnAttemptAsFailed.
        WelcomeActivity.autoScanEnabled = false;
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    private String welcomeMessage(WelcomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.welcome_message_textview_1)).getText().toString();
    }

    @Test
    public void scanWithoutASelectedLoklyAsksForOne() {
        // With an empty bonded set the spinner has nothing selected, so the scan only shows a
        // toast and no manager is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.clickInsideScan(activity.findViewById(R.id.scan_button));
        assertEquals(activity.getString(R.string.select_device_list), ShadowToast.getTextOfLatestToast());
        assertNull(ContainerManager.instance);
    }

    @Test
    public void cancelAndTimeoutDropAnAttemptAsFailed() {
        // The device is removed before the screen is built, so no attempt is answered; tearDown's
        // second remove comes after this one.
        device.remove();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.clickInsideScan(activity.findViewById(R.id.scan_button));
        // The waiting dialog shown by the scan is cancelled with its negative button after two
        // seconds.
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the main looper process the cancellation before the message is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connection_failed), welcomeMessage(activity));
        assertNull(ContainerManager.instance);

        ((TextView) activity.findViewById(R.id.welcome_message_textview_1)).setText("");
        // The message is cleared first, so connection_failed below can only come from this second
        // attempt, which is left to run past scanTimeout by a full second.
        activity.clickInsideScan(activity.findViewById(R.id.scan_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.scanTimeout + 1000));
        assertEquals(activity.getString(R.string.connection_failed), welcomeMessage(activity));
        assertNull(ContainerManager.instance);

        // The attempt made at once for a single bonded Lokly times out too.
        WelcomeActivity.autoScanEnabled = true;
        // With the flag on, building the screen starts an attempt by itself for the single bonded
        // device, with no click.
        WelcomeActivity auto = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.scanTimeout + 1000));
        // Reads the message from auto, the new screen; the string resource is the same for both
        // activities.
        assertEquals(activity.getString(R.string.connection_failed), welcomeMessage(auto));
        assertNull(ContainerManager.instance);
    }

    @Test
    public void aLoklyHandingOutNullKeysIsRefused() throws Exception {
        // Makes the device answer key requests with null keys.
        device.nullKeys = true;
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.clickInsideScan(activity.findViewById(R.id.scan_button));
        // keyAnswers counts the key answers sent, so a value above zero means the device has
        // replied.
        AppRun.until("the key answer", () -> device.keyAnswers > 0);
        // Gives the reply half a second to be handled off the main thread, then runs the main
        // looper, after which the manager must exist but stay unconnected.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ContainerManager.instance.connected);
    }

    @Test
    public void scanConnectsToTheBondedLoklyAndOpensTheMainScreen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Spinner devices = activity.findViewById(R.id.sp_bluetoothList);
        // The spinner preselects the bonded device whose name is LoklyDevice.NAME.
        assertEquals(LoklyDevice.NAME, ((BluetoothDevice) devices.getSelectedItem()).getName());

        activity.clickInsideScan(activity.findViewById(R.id.scan_button));
        AppRun.until("the connection", () -> ContainerManager.instance != null && ContainerManager.instance.connected);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Other activities may be started before MainActivity, so the loop walks the queue of
        // started intents until it finds MainActivity's.
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
