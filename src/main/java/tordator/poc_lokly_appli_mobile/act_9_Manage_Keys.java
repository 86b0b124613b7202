/*
 * Manages stored key aliases: lists them, deletes the checked one, exports a chosen alias as
 * Base64 text for a QR-code screen, and imports keys from a QR code scanned by camera or decoded
 * from a picked image. onResume also acts on a command extra sent by the settings screen (import,
 * export, delete the alias, or delete the alias and remove matching bonds), then blanks it so a
 * later resume closes the screen instead of repeating the command. Results come back through
 * onActivityResult by request code: 110 for a picked image, 200 for a scan and the requestCode
 * field for the export screen.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.issc.util.LogUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.tutorial.QRScanActivity;

import tordator.lokly_appli_mobile.R;

public class act_9_Manage_Keys extends Activity {
    private ContainerStore keyStorage;
    private ListView keysListView;
    private int requestCode = 100;
    private AlertDialog dialog;


    /**
     * Copies every pixel into one width*height int array, wraps it as a luminance source,
     * binarizes it and decodes with the multi-format reader; for a 400x300 image the array holds
     * 120000 ints. Any exception, including finding no code, returns the empty string.
     */
    private static String decodeQrText(Bitmap t) {
        Bitmap oMap = t;
        try {

            int[] intArray = new int[oMap.getWidth() * oMap.getHeight()];

            // Copy pixel data
            oMap.getPixels(intArray, 0, oMap.getWidth(), 0, 0, oMap.getWidth(),
                    oMap.getHeight());

            // Wrap this in a Zxing-friendly form
            RGBLuminanceSource source = new RGBLuminanceSource(oMap.getWidth(), oMap.getHeight(),
                    intArray);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    source));

            // Now run through the decoder
            Reader oReader = new MultiFormatReader();
            // decode takes a hint map, and TRY_HARDER asks the reader to spend more time searching
            // the image.
            Hashtable hints = new Hashtable();
            hints.put(DecodeHintType.TRY_HARDER, true);

            return oReader.decode(bitmap, hints).getText();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rebuilds the adapter from the store's current alias list on every call, so the view shows
     * exactly what listKeyAliases returns after a change.
     */
    private void refreshKeyList() {

        ListView keysListView1 = (ListView) findViewById(R.id.keysListView);
        ArrayList<String> alias = keyStorage.listKeyAliases();

        keysListView1.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, alias));
    }

    /**
     * Acts on the single checked row; with nothing checked the position is -1, the position >= 0
     * test fails and nothing is deleted.
     */
    public void delete_key_click(View view) {
        int position = keysListView.getCheckedItemPosition();
        ListAdapter adapter = keysListView.getAdapter();
        String alias = null;

        if ((adapter.getCount() >= position) && (position >= 0))
        {
            alias = (String) keysListView.getAdapter().getItem(position);

            if (alias != null) {
                keyStorage.deleteKeyAlias(alias);
                refreshKeyList();
            } else {
                LogUtil.i("getSelectedItem : null");

            }
        }

    }


    /**
     * The waiting dialog opens first and is dismissed when the export screen returns under
     * this.requestCode; the exported text is Base64-encoded once more and passed as QR data, with
     * the alias as footer.
     */
    public void export_key_click(View view) {
        String alias = null;
        int position = keysListView.getCheckedItemPosition();
        ListAdapter adapter = keysListView.getAdapter();

        if (position != -1)
        {
            alias = (String) adapter.getItem(position);
        }
        if (alias != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.please_wait);
            builder.setMessage(R.string.preparing_qrcode);
            builder.setView(R.layout.waiting);

            dialog = builder.show();
            Intent intent = new Intent(this, act_9_2_Manage_Keys_Export.class);
            String encoded = keyStorage.exportContainers(alias);
            String encodedbin = Base64.encodeToString(encoded.getBytes(), Base64.DEFAULT);
            LogUtil.i("Size : " + encoded.getBytes().length + "Size base64 :" + encodedbin.length());
            intent.putExtra("QRCODE_DATA", encodedbin);
            intent.putExtra("QRCODE_FOOTER", alias);
            startActivityForResult(intent, requestCode);
        } else {
            LogUtil.i("export_key_click :  not selected ");
        }


    }

    /**
     * Offers camera scan, returned under request 200, or an image pick, returned under 110; the
     * chooser combines a content picker with a gallery pick offered as an extra initial choice.
     */
    public void import_key_click(View view) {
        AlertDialog.Builder builder;
        // From API 21 the Material alert dialog theme is used; older versions get the default
        // theme.
        if (Build.VERSION.SDK_INT >= 21)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.select_import))
                .setPositiveButton(R.string.scan_code, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(act_9_Manage_Keys.this, QRScanActivity.class);
                        startActivityForResult(intent, 200);
                    }
                })
                .setNegativeButton(R.string.import_from_gallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the picked image is delivered to onActivityResult
                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent.setType("image/*");
                        Intent photoPickerIntentTwo = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPickerIntentTwo.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Select Image");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntentTwo});
                        startActivityForResult(chooserIntent, 110);

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Imports the keys a QR code's Base64 text holds, then tells the device to erase its
     * containers. decode throws IllegalArgumentException on malformed Base64, and the caller's
     * catch handles it.
     */
    private void importQrText(String qrText) {
        byte[] data = Base64.decode(qrText, Base64.DEFAULT);
        // On false only the error toast shows, and the device is sent nothing.
        if (keyStorage.importContainers(data)) {
            refreshKeyList();
            Toast.makeText(this, getText(R.string.import_ok), Toast.LENGTH_SHORT).show();
            // The keys are stored and the list refreshed before the device is touched. If
            // ContainerManager.instance is null, the exception lands in the caller's catch while
            // the import stays stored.
            LoklyDeviceManager.setPendingFlag(true);
            ContainerManager.instance.connection.sendEraseAllContainers();
        } else {
            Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode1, int resultCode, Intent intent) {
        super.onActivityResult(requestCode1, resultCode, intent);
        // Picked image: it is opened through the content resolver, decoded, its stream closed and
        // its QR text imported. A cancelled pick leaves intent null, and that exception, like a
        // failed decode or import, shows the error toast.
        if (requestCode1 == 110) {

            try {
                InputStream stream = getContentResolver().openInputStream(intent.getData());
                Bitmap image = BitmapFactory.decodeStream(stream);
                stream.close();

                String QrCode = decodeQrText(image);
                importQrText(QrCode);
                LogUtil.i("Scanned :" + QrCode);
            } catch (Exception e) {
                Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
            }


        } else if (requestCode1 == 200) {
            if (resultCode == RESULT_OK) {
                // The scanner screen returns its text under the result extra.
                String scanContent = intent.getExtras().getString("result");
                try {
                    // As for a picked image: the device is told to erase only once the keys are
                    // imported, and a failure shows the error toast.
                    importQrText(scanContent);
                    LogUtil.i("Scanned :" + scanContent);
                } catch (Exception e) {
                    Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
                }
            } else {
                LogUtil.i("Scanned Nothing!");
            }
        } else if (requestCode1 == this.requestCode) {

            // The export screen's return only closes the waiting dialog; dialog is null if no
            // export ran since this activity was created.
            if (dialog != null)
                dialog.dismiss();


        }

    }


    /**
     * Loads the aliases into the list right away; the command extra is handled later in onResume,
     * once the view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_9_manage_keys);

        keyStorage = new ContainerStore();

        keysListView = (ListView) findViewById(R.id.keysListView);
        refreshKeyList();
        int keyCount = keysListView.getCount();


    }


    @Override
    protected void onResume() {
        super.onResume();

        String Command = getIntent().getStringExtra("HjdflK");

        // A launch without the command extra leaves the screen open for manual use, while a
        // blanked command closes it, for example when an import or export flow started below
        // returns.
        if ((Command != null) && (Command.isEmpty())) {
            finish(); // command already handled, close this screen
            return;
        }


        if (Command != null) {
            String Selected = getIntent().getStringExtra("KsbFq545"); // get Selected device preference

            // The command is blanked before its branch runs, so a branch that starts another
            // activity does not run again on return; getIntent keeps the change for this activity
            // instance.
            getIntent().putExtra("HjdflK", "");

            // Removes only the stored alias for the selected name and finishes; bonds stay as they
            // are.
            if (Command.equalsIgnoreCase("KsbFq546")) {
                // remove container preference
                keyStorage.deleteKeyAlias(Selected);

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();

                finish();


            } else if (Command.equalsIgnoreCase("KsbFq543")) {
                keyStorage.deleteKeyAlias(Selected);

                // Remove bond

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();

                // Each bonded device whose name contains the selected name loses its bond through
                // removeBond called by reflection; a reflection failure finishes the screen, and
                // the screen finishes after the loop in any case.
                for (BluetoothDevice bt : paired) {

                    if (bt.getName() != null && bt.getName().contains(Selected)) {

                        try {
                            Method m = bt.getClass()
                                    .getMethod("removeBond", (Class[]) null);
                            m.invoke(bt, (Object[]) null);
                        } catch (Exception e) {
                            finish();
                        }

                    }
                }
                finish();

            } else if (Command.equalsIgnoreCase("KsbFq541")) {

                // Same two choices as import_key_click, but the dialog is not cancelable, so the
                // user must pick scan or gallery.
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= 21)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.select_import))
                        .setPositiveButton(R.string.scan_code, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(act_9_Manage_Keys.this, QRScanActivity.class);
                                startActivityForResult(intent, 200);
                            }
                        })
                        .setNegativeButton(R.string.import_from_gallery, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // the picked image is delivered to onActivityResult
                                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                photoPickerIntent.setType("image/*");
                                Intent photoPickerIntentTwo = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                photoPickerIntentTwo.setType("image/*");
                                Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Select Image");
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntentTwo});
                                startActivityForResult(chooserIntent, 110);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();


            } else if (Command.equalsIgnoreCase("KsbFq542")) {
                // Same export flow as export_key_click, for the alias equal to the selected device
                // name; the waiting dialog closes when the export screen returns, and the next
                // resume finishes this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.please_wait);
                builder.setMessage(R.string.preparing_qrcode);
                builder.setView(R.layout.waiting);

                dialog = builder.show();
                Intent intent = new Intent(this, act_9_2_Manage_Keys_Export.class);
                String encoded = keyStorage.exportContainers(Selected);
                String encodedbin = Base64.encodeToString(encoded.getBytes(), Base64.DEFAULT);
                LogUtil.i("Size : " + encoded.getBytes().length + "Size base64 :" + encodedbin.length());
                intent.putExtra("QRCODE_DATA", encodedbin);
                intent.putExtra("QRCODE_FOOTER", Selected);
                startActivityForResult(intent, requestCode);
            }
        }


    }
}
