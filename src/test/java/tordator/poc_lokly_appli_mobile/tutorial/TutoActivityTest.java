/*
 * Walks TutoActivity through its steps: the fragments shown when Bluetooth or the network is off,
 * the scan step with one, several or no devices found, the handoff to act_2_Nav_Lokly and its
 * first-container dialog, importing settings from a scanned QR code, and PDFActivity's skip and
 * scan results. tutorial builds the activity and runs the main looper; next clicks the active_ble
 * view of the current fragment, which serves as each step's forward button; scan moves two steps
 * forward and lets the scan run out. Every test installs the device in setUp and removes it in
 * tearDown.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.Host;
import standin.LoklyDevice;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.ContainerStore;
import tordator.poc_lokly_appli_mobile.act_2_Nav_Lokly;
import tordator.poc_lokly_appli_mobile.activities.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class TutoActivityTest {
    private LoklyDevice device;

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    private static TutoActivity tutorial() {
        TutoActivity tuto = Robolectric.buildActivity(TutoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tuto;
    }

    private static void next(TutoActivity tuto) {
        // Every step's fragment has an active_ble view, and clicking it moves the tutorial forward
        // or starts that step's action.
        tuto.currentFragment.getView().findViewById(R.id.active_ble).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutBluetoothOrNetworkTheTutorialAsksForThem() {
        // Bluetooth is off before the tutorial is built, so the first fragment is NoBLEFragment.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TutoActivity tuto = tutorial();
        assertTrue(tuto.currentFragment instanceof NoBLEFragment);
        next(tuto);
        Intent enable = shadowOf(tuto).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Turns the adapter on before returning RESULT_OK, so the tutorial moves on to
        // SwitchOnFragment.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(tuto).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tuto.currentFragment instanceof SwitchOnFragment);

        ConnectivityManager connectivity = (ConnectivityManager) tuto.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Bluetooth is now on but there is no network, so a new tutorial opens on
        // NoNetworkFragment and its button opens the Wi-Fi settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A new tutorial is needed because the starting fragment is chosen when the activity is
        // created.
        tuto = tutorial();
        assertTrue(tuto.currentFragment instanceof NoNetworkFragment);
        next(tuto);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(tuto).getNextStartedActivity().getAction());
    }

    @Test
    public void theTutorialScansForTheLoklyAndOpensItsFirstContainer() {
        TutoActivity tuto = tutorial();
        assertTrue(tuto.currentFragment instanceof SwitchOnFragment);
        ScanFragment scan = scan(tuto);
        // Once the scan has run out, the single installed device is reported as found.
        assertEquals(tuto.getString(R.string.lokly_found), scan.topTextview.getText().toString());

        next(tuto);
        // The next click starts act_2_Nav_Lokly with the found device in mDevice and
        // showContainerConfig set to true.
        Intent nav = shadowOf(tuto).getNextStartedActivity();
        assertEquals(act_2_Nav_Lokly.class.getName(), nav.getComponent().getClassName());
        assertEquals(LoklyDevice.ADDRESS, nav.<BluetoothDevice>getParcelableExtra("mDevice").getAddress());
        assertTrue(nav.getBooleanExtra("showContainerConfig", false));

        Robolectric.buildActivity(act_2_Nav_Lokly.class, nav).setup();
        // Waits for an AlertDialog that contains the size seek bar, which marks the
        // first-container dialog.
        AppRun.until("the first-container dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBarSizeInMB) != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) first.findViewById(R.id.editTextContainerLabel)).setText("Garden");
        ((SeekBar) first.findViewById(R.id.seekBarSizeInMB)).setProgress(40);
        // A progress of 40 shows a size ending in 100, so the label does not show the raw
        // progress.
        assertTrue(((TextView) first.findViewById(R.id.textViewSizeInMB)).getText().toString().endsWith(" 100"));
        ((SeekBar) first.findViewById(R.id.seekBarSizeInMB)).setProgress(250);
        // Submits with a progress of 250 and the label Garden.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The container is done once the device holds id 2 and the store has two entries.
        AppRun.until("the first container", () -> device.containers.containsKey(2)
                && new ContainerStore().readSavedContainers(LoklyDevice.NAME).size() == 2);
        // One session with the Lokly: one key answer for each of its two chips.
        assertEquals(2, device.keyAnswers);
        assertEquals("Garden", device.containers.get(2).label);
        assertEquals("Garden", new ContainerStore().readSavedContainers(LoklyDevice.NAME).get(1).name);
    }

    /** Goes to the scan step and lets its scan run to the end. */
    private static ScanFragment scan(TutoActivity tuto) {
        // Two forward clicks from the first step reach the scan step, which the cast below relies
        // on.
        next(tuto);
        next(tuto);
        ScanFragment scan = (ScanFragment) tuto.currentFragment;
        // Waits until the scan's service is bound, then runs six seconds of main-looper time so
        // the scan runs to its end.
        AppRun.until("the scan", () -> scan.bleManager.service != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return scan;
    }

    @Test
    public void severalLoklysAreOfferedAndNoneLeadsToARescan() throws Exception {
        // A second bonded device, removed in finally so the rest of this test and later tests see
        // only the installed one.
        LoklyDevice other = new LoklyDevice("LOKLY-0043", "00:11:22:33:44:66");
        other.bond(RuntimeEnvironment.getApplication());
        try {
            TutoActivity tuto = tutorial();
            scan(tuto);
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // The chooser lists both devices.
            assertEquals(2, chooser.getListView().getAdapter().getCount());
            shadowOf(chooser).clickOnItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            // The chosen name is read from the same adapter row that was clicked.
            String chosen = (String) chooser.getListView().getAdapter().getItem(1);
            next(tuto);
            Intent nav = shadowOf(tuto).getNextStartedActivity();
            // Skips started intents that have no component and stops at the first one that names
            // an activity.
            while (nav.getComponent() == null) {
                nav = shadowOf(tuto).getNextStartedActivity();
            }
            assertEquals(chosen, nav.<BluetoothDevice>getParcelableExtra("mDevice").getName());
        } finally {
            other.remove();
        }

        // Empties Robolectric's private set of LE scan results by reflection, so the next scan
        // finds no device.
        Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
        results.setAccessible(true);
        ((Set<?>) results.get(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()))).clear();
        TutoActivity tuto = tutorial();
        ScanFragment scan = scan(tuto);
        assertEquals(tuto.getString(R.string.lokly_found_none), scan.topTextview.getText().toString());
        next(tuto);
        // After finding none, the forward button starts a new scan, and the top text goes back to
        // scanning_text.
        AppRun.until("the rescan", () -> tuto.getString(R.string.scanning_text).equals(scan.topTextview.getText().toString()));
    }

    @Test
    public void importingScannedSettingsEndsTheTutorial() {
        TutoActivity tuto = tutorial();
        tuto.findViewById(R.id.import_settings).performClick();
        // The loop skips started intents without a component until it finds the one for
        // QRScanActivity.
        Intent scanner = shadowOf(tuto).getNextStartedActivityForResult().intent;
        while (scanner.getComponent() == null) {
            scanner = shadowOf(tuto).getNextStartedActivityForResult().intent;
        }
        assertEquals(QRScanActivity.class.getName(), scanner.getComponent().getClassName());
        // A plain text result holds no keys, so the tutorial keeps running.
        shadowOf(tuto).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "Hello"));
        assertFalse(tuto.isFinishing());
        // Settings in the form the import reads: the device name and a list of containers. They
        // are Base64-encoded below before being returned as the scan result, which ends the
        // tutorial and saves Docs.
        String keys = "{\"Lokly\":\"LOKLY-0042\",\"Containers\":[{\"name\":\"Docs\",\"position\":2,"
                + "\"sizeInMB\":100,\"offsetInMB\":0,\"aesKey\":\"00\"}]}";
        shadowOf(tuto).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("result", Base64.encodeToString(keys.getBytes(), Base64.DEFAULT)));
        assertTrue(tuto.isFinishing());
        assertEquals("Docs", new ContainerStore().readSavedContainers(LoklyDevice.NAME).get(1).name);
    }

    @Test
    public void pdfScreenSkipsToWelcomeWhenALoklyIsBonded() {
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class).setup().get();
        // With the device installed in setUp, skipping goes straight to WelcomeActivity.
        pdf.skipTutorial(null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(pdf).getNextStartedActivity().getComponent().getClassName());
        // The PDF button starts an ACTION_VIEW intent, and running the looper makes sure the start
        // has happened.
        pdf.findViewById(R.id.go_to_pdf_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(pdf).getNextStartedActivity().getAction());

        // A scan result reaching a recreated screen, first a plain QR code, then keys.
        PDFActivity recreated = Robolectric.buildActivity(PDFActivity.class).setup().get();
        // Request code 200 is fed to a newly built screen directly, first with plain text and then
        // with encoded settings, and only the settings reach the store.
        recreated.onActivityResult(200, Activity.RESULT_OK, new Intent().putExtra("result", "Hello"));
        String keys = "{\"Lokly\":\"LOKLY-0042\",\"Containers\":[{\"name\":\"Mail\",\"position\":2,"
                + "\"sizeInMB\":100,\"offsetInMB\":0,\"aesKey\":\"00\"}]}";
        recreated.onActivityResult(200, Activity.RESULT_OK,
                new Intent().putExtra("result", Base64.encodeToString(keys.getBytes(), Base64.DEFAULT)));
        assertEquals("Mail", new ContainerStore().readSavedContainers(LoklyDevice.NAME).get(1).name);
    }
}
