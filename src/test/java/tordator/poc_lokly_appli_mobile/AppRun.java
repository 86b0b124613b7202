package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import tordator.poc_lokly_appli_mobile.service.ContainerManager;

/**
 * Runs the app's main looper until a condition holds, while the device, the LE service and the
 * app's timers work on their own threads.
 */
public final class AppRun {
    private AppRun() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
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

    /** Ends the session a test left, so its timers and threads stop. */
    public static void end() {
        if (LoklyDeviceManager.getInstance() != null) {
            LoklyDeviceManager.getInstance().cancelCountdown();
            LoklyDeviceManager.getInstance().finalizeConnection();
        }
        ContainerManager.instance = null;
        tordator.poc_lokly_appli_mobile.ContainerManager.clearInstance();
    }
}
