/*
 * Test helpers that drive the Robolectric main looper by hand while other threads deliver device
 * work. They also connect the app to the test device and reset its singletons afterwards. Tests
 * whose results arrive off the main thread wait with until(), and end() must follow connect() so
 * nothing carries into the next test.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.LoklyDevice;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;

/**
 * Runs the app's main looper until a condition holds, while the device, the LE service and the
 * app's timers work on their own threads.
 */
public final class AppRun {
    private AppRun() {
    }

    static {
        // Setting the lokly.log system property sends Robolectric's log output to standard out.
        if (System.getProperty("lokly.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    public static void until(String what, BooleanSupplier condition) {
        // Gives the condition 30 seconds of wall-clock time, since the other threads run in real
        // time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs what those threads posted to the main looper before checking, and the 20 ms
            // sleep lets them advance between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Clicks the one view of the activity's screen that shows the text, as a user does. */
    public static void click(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Zero or several matches fail the test with their count, so a click never lands on an
        // ambiguous view.
        if (views.size() != 1) {
            fail(views.size() + " views show " + activity.getString(text));
        }
        views.get(0).performClick();
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connects the app to the device Host bonded, as WelcomeActivity does, and waits until the device has
     * reported its free space.
     */
    public static ContainerManager connect(LoklyDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        ContainerManager manager = ContainerManager.getInstance(app,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LoklyDevice.ADDRESS));
        manager.connection.rebindService();
        // When the device's host is in bootloader, the free-space check is skipped and the
        // connection alone is enough.
        until("the connection", () -> ContainerManager.instance.connected
                && (ContainerManager.instance.connection.getFreeSpaceMB() >= 0 || device.host.bootloader));
        return ContainerManager.instance;
    }

    /** Ends the session a test left, so its timers and threads stop. */
    public static void end() {
        if (LoklyDeviceManager.getInstance() != null) {
            LoklyDeviceManager.getInstance().cancelCountdown();
            LoklyDeviceManager.getInstance().finalizeConnection();
        }
        // Static state is reset as well, so the next test starts with no manager and no alarm.
        LoklyDeviceManager.alarmPlaying = false;
        ContainerManager.instance = null;
        tordator.poc_lokly_appli_mobile.ContainerManager.clearInstance();
    }
}
