/*
 * Tests the Bluetooth setup screens against the test device that Host installs before each test
 * and removes after it. The tests cover asking to enable Bluetooth, scanning and listing the
 * device, the ten-second scan window and its restart, and pairing with the PIN. Activities are
 * built with Robolectric, and their outgoing intents and results are read and fed back through
 * their shadows instead of running the next screen.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;
import standin.LoklyDevice;
import tordator.poc_lokly_appli_mobile.activities.WelcomeActivity;
import tordator.lokly_appli_mobile.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSetupTest {
    private LoklyDevice device;

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        device.remove();
    }

    @Test
    public void enableAsksToSwitchBluetoothOn() {
        // With the adapter off, the enable click must ask the system to switch Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        act_3_Conf_Bt_Enable enable = Robolectric.buildActivity(act_3_Conf_Bt_Enable.class).setup().get();
        enable.onClickEnableBT(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(enable).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theScanListsTheLoklyAndATapPairsIt() {
        // As the host does once the user has accepted PDFActivity's request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Set to false before the welcome screen is built; the status icon click below opens the
        // scan screen for a result.
        WelcomeActivity.autoScanEnabled = false;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.bluetooth_status_imageview).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        assertEquals(act_5_Conf_Bt_Scan.class.getName(), opened.intent.getComponent().getClassName());
        act_5_Conf_Bt_Scan scan = Robolectric.buildActivity(act_5_Conf_Bt_Scan.class, opened.intent).setup().get();
        ListView found = scan.findViewById(R.id.new_devices);
        // Two advertisements of the same device must still yield one row.
        device.advertise();
        device.advertise();
        assertEquals(1, found.getAdapter().getCount());
        android.view.View row = found.getAdapter().getView(0, null, found);
        assertEquals(LoklyDevice.NAME, ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The row shows the signal strength the device advertises.
        assertTrue(((TextView) row.findViewById(R.id.rssi)).getText().toString().contains("-58"));
        // Eleven seconds passes the ten-second scan window, after which the status reads
        // not_scanning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(scan.getString(R.string.not_scanning), ((TextView) scan.findViewById(R.id.LEScanTextView)).getText().toString());

        // Tapping the row opens pairing for the row's address, and an OK from pairing finishes the
        // scan screen with OK too.
        shadowOf(found).performItemClick(0);
        Intent pairing = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(act_4_Conf_Bt_Pairing.class.getName(), pairing.getComponent().getClassName());
        assertEquals(LoklyDevice.ADDRESS, pairing.getStringExtra("EXTRAS_ADDRESS_MAC"));
        shadowOf(scan).receiveResult(pairing, Activity.RESULT_OK, new Intent());
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    @Test
    public void theScanStartsOnceBluetoothIsOnAndARestartRunsItsOwnTenSeconds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, building the scan screen first asks to enable Bluetooth, and the
        // scan runs once that request returns OK.
        act_5_Conf_Bt_Scan scan = Robolectric.buildActivity(act_5_Conf_Bt_Scan.class).setup().get();
        Intent enable = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(scan).receiveResult(enable, Activity.RESULT_OK, null);
        device.advertise();
        assertEquals(1, ((ListView) scan.findViewById(R.id.new_devices)).getAdapter().getCount());

        // The button is tapped twice five seconds into the first scan, which leaves a restarted
        // scan. Six seconds later, eleven after the first start but only six after the restart,
        // the status still reads scanning, so the old window's end does not stop the new scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        scan.findViewById(R.id.scan_button).performClick();
        scan.findViewById(R.id.scan_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(scan.getString(R.string.scanning), ((TextView) scan.findViewById(R.id.LEScanTextView)).getText().toString());
    }

    @Test
    public void pairingAnswersThePinRequestAndReturnsTheBondedAddress() {
        BluetoothDevice lokly = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LoklyDevice.ADDRESS);
        // Starts unbonded, so the bond asserted below comes from this pairing.
        shadowOf(lokly).setBondState(BluetoothDevice.BOND_NONE);
        act_4_Conf_Bt_Pairing pairing = Robolectric.buildActivity(act_4_Conf_Bt_Pairing.class,
                new Intent().putExtra("EXTRAS_ADDRESS_MAC", LoklyDevice.ADDRESS)).setup().get();
        ((EditText) pairing.findViewById(R.id.messageBT)).setText(LoklyDevice.PIN);
        // Bonding completes on other threads, so the test waits for the activity to finish instead
        // of asserting at once.
        pairing.loklyPasskeySendData(null);
        AppRun.until("the bond", pairing::isFinishing);
        assertEquals(BluetoothDevice.BOND_BONDED, lokly.getBondState());
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
        // The bonded address comes back in the EXTRA_DEVICE extra of the result.
        assertEquals(LoklyDevice.ADDRESS, shadowOf(pairing).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
    }
}
