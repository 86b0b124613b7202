/*
 * Tests the key management screens against the test device, with two containers saved under the
 * device name before each test; the second holds a key of 0x33 bytes. Export renders a QR image
 * that is saved to DCIM/Camera and shared, and the saved picture imports the keys back through the
 * gallery path. The tests also cover the scanner path, the welcome screen's export entry, pictures
 * without a code and alias removal. Native graphics mode is set so bitmaps are really encoded and
 * decoded.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.LoklyDevice;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.activities.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeysTest {
    private LoklyDevice device;
    private BluetoothDevice bonded;
    /**
     * Filled with 0x33 in setUp, so the imported key is compared against non-zero bytes.
     */
    private final byte[] key = new byte[32];

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LoklyDevice.ADDRESS);
        Arrays.fill(key, (byte) 0x33);
        new ContainerStore().saveContainers(LoklyDevice.NAME, new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], LoklyDevice.NAME),
                new KeyContainer(2, "Docs", false, 0, 500, key, LoklyDevice.NAME))));
    }

    @After
    public void tearDown() {
        device.remove();
    }

    private act_9_Manage_Keys keys(Intent intent) {
        // Builds act_9_Manage_Keys through its full setup with the given intent.
        return Robolectric.buildActivity(act_9_Manage_Keys.class, intent).setup().get();
    }

    /** Imports the picture through the screen's import from the gallery. */
    private static void pick(act_9_Manage_Keys keys, File picture) {
        keys.import_key_click(null);
        // The negative button of the import dialog takes the gallery path;
        // aScannedImportWhileConnectedClosesTheOpenContainers uses the positive one for the
        // scanner.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(keys).getNextStartedActivityForResult().intent;
        // Answers the gallery request with the picture's file URI, as a picker would.
        shadowOf(keys).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void exportedQrCodeImportsTheKeysBack() throws Exception {
        act_9_Manage_Keys keys = keys(new Intent());
        ListView list = keys.findViewById(R.id.keysListView);
        assertEquals(LoklyDevice.NAME, list.getAdapter().getItem(0));
        // Checking the first row, the device name, selects its keys for export.
        list.setItemChecked(0, true);
        keys.export_key_click(null);
        Intent export = shadowOf(keys).getNextStartedActivityForResult().intent;

        act_9_2_Manage_Keys_Export qr = Robolectric.buildActivity(act_9_2_Manage_Keys_Export.class, export).setup().get();
        // A plain file named Camera where the directory belongs makes the save fail with the error
        // toast. Once the file is deleted, the save succeeds and writes the device name plus .jpg.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.getParentFile().mkdirs();
        assertTrue(camera.createNewFile());
        qr.save_qr_code_btn(null);
        assertEquals(qr.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.delete());
        qr.save_qr_code_btn(null);
        assertEquals(qr.getString(R.string.saved_ok), ShadowToast.getTextOfLatestToast());
        File saved = new File(camera, LoklyDevice.NAME + ".jpg");
        assertTrue(saved.length() > 0);
        qr.share_qr_code_btn(null);
        // Sharing starts an intent that carries an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, shadowOf(qr).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // Deleting the alias first means the import below must restore it for the list to show the
        // device again.
        new ContainerStore().deleteKeyAlias(LoklyDevice.NAME);
        act_9_Manage_Keys importer = keys(new Intent());
        pick(importer, saved);
        assertTrue(ShadowToast.showedToast(importer.getString(R.string.import_ok)));
        assertEquals(LoklyDevice.NAME, ((ListView) importer.findViewById(R.id.keysListView)).getAdapter().getItem(0));
        KeyContainer docs = null;
        for (KeyContainer container : new ContainerStore().readSavedContainers(LoklyDevice.NAME)) {
            // Keeps the last container named Docs, or null when none is read back.
            docs = "Docs".equals(container.name) ? container : docs;
        }
        assertArrayEquals(key, docs.key);
    }

    @Test
    public void welcomeOffersTheSelectedLoklysKeysForExport() {
        WelcomeActivity.autoScanEnabled = false;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.clickInsideSettings(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_export).performClick();
        Intent export = shadowOf(welcome).getNextStartedActivity();
        // Skips started intents that have no component until the explicit one for the keys screen
        // appears.
        while (export.getComponent() == null) {
            export = shadowOf(welcome).getNextStartedActivity();
        }
        act_9_Manage_Keys keys = keys(export);
        // Built with that intent, the keys screen at once opens the QR export for the device, with
        // its name as footer.
        Intent qr = shadowOf(keys).getNextStartedActivityForResult().intent;
        assertEquals(act_9_2_Manage_Keys_Export.class.getName(), qr.getComponent().getClassName());
        assertEquals(LoklyDevice.NAME, qr.getStringExtra("QRCODE_FOOTER"));
    }

    @Test
    public void aScannedImportWhileConnectedClosesTheOpenContainers() {
        // Container 2 is mounted on the device before connecting, so the import has something to
        // close.
        device.holdContainer(2, "Docs", 0, 500, key).mounted = true;
        AppRun.connect(device);
        act_9_Manage_Keys keys = keys(new Intent());
        keys.import_key_click(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scanner = shadowOf(keys).getNextStartedActivityForResult().intent;
        // A code that holds no keys leaves the device as it is.
        LoklyDeviceManager.setPendingFlag(false);
        // The scanner's result is the base64 of the JSON text, here an empty object.
        shadowOf(keys).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("result", android.util.Base64.encodeToString("{}".getBytes(), android.util.Base64.DEFAULT)));
        // The flag was cleared just above, so this shows that a code holding no keys does not set
        // it.
        assertFalse(LoklyDeviceManager.pendingFlag);
        String json = new ContainerStore().exportContainers(LoklyDevice.NAME);
        shadowOf(keys).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("result", android.util.Base64.encodeToString(json.getBytes(), android.util.Base64.DEFAULT)));
        // A real export of the saved keys makes the app close container 2 on the device, and end()
        // then stops the session's timers and threads.
        AppRun.until("the closed container", () -> !device.containers.get(2).mounted);
        AppRun.end();
    }

    @Test
    public void anImageWithoutACodeIsAnError() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 50 by 50 JPEG with no code in it must end in the error toast.
            android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        act_9_Manage_Keys keys = keys(new Intent());
        pick(keys, picture);
        assertEquals(keys.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetDropsTheAliasAndDeleteAlsoUnpairs() {
        // Built with these extras, the screen drops the device's alias but leaves it bonded.
        keys(new Intent().putExtra("HjdflK", "KsbFq546").putExtra("KsbFq545", LoklyDevice.NAME));
        assertFalse(new ContainerStore().listKeyAliases().contains(LoklyDevice.NAME));
        assertEquals(BluetoothDevice.BOND_BONDED, bonded.getBondState());

        new ContainerStore().saveContainers(LoklyDevice.NAME, new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], LoklyDevice.NAME))));
        // With only the id 1 container saved, the other extras value drops the alias and also
        // removes the bond.
        keys(new Intent().putExtra("HjdflK", "KsbFq543").putExtra("KsbFq545", LoklyDevice.NAME));
        assertFalse(new ContainerStore().listKeyAliases().contains(LoklyDevice.NAME));
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
    }

    @Test
    public void theCheckedAliasIsDeleted() {
        act_9_Manage_Keys keys = keys(new Intent());
        ListView list = keys.findViewById(R.id.keysListView);
        list.setItemChecked(0, true);
        keys.delete_key_click(null);
        // Deleting the checked alias, the only one, leaves the list empty.
        assertEquals(0, list.getAdapter().getCount());
    }
}
