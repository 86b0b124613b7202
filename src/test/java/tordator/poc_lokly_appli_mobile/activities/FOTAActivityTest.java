/*
 * Takes the firmware update screen, FOTAActivity, through a full update of both chips, a host chip
 * that refuses a chunk, and the path from WelcomeActivity when the Lokly is already in bootloader
 * mode. A LoklyServer serves the new firmware for the whole test and is stopped in tearDown after
 * the app's run ends. confirm answers the app's questions in turn, each time waiting for a dialog
 * it has not yet answered.
 */
package tordator.poc_lokly_appli_mobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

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
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType;

@RunWith(RobolectricTestRunner.class)
public class FOTAActivityTest {
    private LoklyDevice device;
    private LoklyServer server;
    /**
     * Dialogs already answered. The latest alert dialog stays the same until a new one is shown,
     * so without this set confirm would click the same question twice instead of waiting for the
     * next.
     */
    private final Set<Dialog> answered = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        device = Host.install(RuntimeEnvironment.getApplication());
        server = new LoklyServer(new int[]{1, 3, 0, 0}, new int[]{1, 3, 0, 0}, 2);
        server.serve(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppRun.end();
        server.stop();
        device.remove();
    }

    /** Answers yes to the next question the app asks. */
    private void confirm(String what) {
        AppRun.until(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !answered.contains(ShadowAlertDialog.getLatestAlertDialog()));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        answered.add(question);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void checkUpdatePushesBothChipsNewFirmware() {
        AppRun.connect(device);
        FOTAActivity fota = Robolectric.buildActivity(FOTAActivity.class).setup().get();
        assertEquals("V1.2.0.0", ((TextView) fota.findViewById(R.id.versionApplicationH)).getText().toString());
        assertEquals(fota.getString(R.string.application_mode), ((TextView) fota.findViewById(R.id.modeH)).getText().toString());

        fota.checkUpdate(null);
        // The update asks twice before it starts: first the offered version, then a confirmation.
        confirm("the new version");
        confirm("the confirmation");
        // The app first puts the host in bootloader mode and reconnects, then asks again before
        // writing.
        AppRun.until("the bootloader mode", () -> device.host.bootloader && ContainerManager.instance != null
                && ContainerManager.instance.connected);
        confirm("the new version, in bootloader mode");
        // The host is written first; the device chip's question comes only after the host's
        // version reaches 1.3.
        AppRun.until("the host's firmware", () -> device.host.appVersion[1] == 3);
        confirm("the device's new version");
        AppRun.until("the update's end", fota::isFinishing);
        assertArrayEquals(new int[]{1, 3, 0, 0}, device.device.appVersion);
        // When the screen closes after both chips, the bar shows at least half done.
        assertTrue(((ProgressBar) fota.findViewById(R.id.fota_progressbar)).getProgress() >= 50);
        AppRun.until("the application mode", () -> !device.host.bootloader && ContainerManager.instance.connected);
    }

    @Test
    public void aRefusedChunkEndsTheUpdate() {
        // With both chips already in bootloader mode, a single confirmation starts the writing.
        // The host refuses chunk 2, which must end the update with the failure toast.
        device.host.bootloader = device.device.bootloader = true;
        device.host.refusedChunk = 2;
        AppRun.connect(device);
        FOTAActivity fota = Robolectric.buildActivity(FOTAActivity.class).setup().get();
        fota.checkUpdate(null);
        confirm("the new version");
        AppRun.until("the failure", fota::isFinishing);
        assertEquals(fota.getString(R.string.something_goes_wrong_with_update_please_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoklyInBootloaderModeOpensTheUpdateScreen() {
        device.host.bootloader = device.device.bootloader = true;
        WelcomeActivity.autoScanEnabled = false;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With autoScanEnabled off, the scan starts only through this call to the button's
        // handler.
        welcome.clickInsideScan(welcome.findViewById(R.id.scan_button));
        AppRun.until("the update screen", () -> {
            // peekNextStartedActivity leaves the intent in the queue, so the assertion below can
            // still take it with getNextStartedActivity.
            Intent next = shadowOf(welcome).peekNextStartedActivity();
            return next != null && next.getBooleanExtra(EventType.FOTA_PUSH.name(), false);
        });
        assertTrue(shadowOf(welcome).getNextStartedActivity().getComponent().getClassName().endsWith("FOTAActivity"));
    }
}
