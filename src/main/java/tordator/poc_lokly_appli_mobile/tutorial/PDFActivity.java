package tordator.poc_lokly_appli_mobile.tutorial;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ContainerStore;
import tordator.poc_lokly_appli_mobile.activities.WelcomeActivity;

/**
 * Sample of use with a PDF URL.
 * <p>To read PDF, please configure your favorite PDF Reader on Android.
 */
public class PDFActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * A new instance is created on every import click. The result for request 200 is imported into
     * it, or into a new one when the activity was recreated meanwhile.
     */
    private ContainerStore scanResultHandler;


    /**
     * Returns the first bonded device whose name contains "LOKLY", or null. When Bluetooth is off,
     * it also asks the user to enable it and still returns null.
     */
    private BluetoothDevice findLoklyDevice() {
        List devices;
        BluetoothDevice mDevice = null;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Set pairedDevices = mBluetoothAdapter.getBondedDevices();
            devices = new ArrayList();
            Iterator iter = pairedDevices.iterator();
            while (iter.hasNext()) {
                BluetoothDevice dv = (BluetoothDevice) iter.next();
                // The match is a case-sensitive substring test, so "MY-LOKLY-1" matches and
                // "Lokly" does not.
                if (dv.getName() != null && dv.getName().contains("LOKLY")) {
                    mDevice = dv;
                    // The bonded set has no defined order. With several matching devices, which
                    // one is returned is arbitrary.
                    break;
                }
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
        }

        return mDevice;
    }

    /**
     * Bound to import_settings in PDFActivity_ViewBinding.
     */
    @OnClick(R.id.import_settings)
    public void goToImport(View view) {
        scanResultHandler = new ContainerStore();
        Intent i = new Intent(this, QRScanActivity.class);
        // Request code 200 routes the scan result to onActivityResult.
        startActivityForResult(i, 200);
    }

    /**
     * Bound to go_to_pdf_button in PDFActivity_ViewBinding. Opens the URL in whatever app handles
     * ACTION_VIEW for it.
     */
    @OnClick(R.id.go_to_pdf_button)
    public void goToPdf(View view) {
        // Open the PDF URL (by opening your favorite web browser)
        String url = "https://s1.q4cdn.com/806093406/files/doc_downloads/test.pdf";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no installed app can view the URL.
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Only scan results are handled here; results for the enable-Bluetooth request (code 2)
        // pass through untouched.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = i.getExtras();
                String scanResult = extras.getString("result");

                // The scanned text must be Base64, for example "AQID" decodes to the bytes 1, 2,
                // 3. Input that is not Base64 is not imported.
                byte[] data;
                try {
                    data = Base64.decode(scanResult, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    com.issc.util.LogUtil.i("Scanned text is not Base64");
                    return;
                }
                if (scanResultHandler == null) {
                    scanResultHandler = new ContainerStore();
                }
                scanResultHandler.importContainers(data);

                // Handle successful scan
                com.issc.util.LogUtil.i("Scanned :" + scanResult);
            } else {
                com.issc.util.LogUtil.i("Scanned Nothing!");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        ButterKnife.bind(this);

        // These permissions are requested on every create. The grant result is only passed to
        // super, so nothing here waits for it.
        String perms[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        int permsRequestCode = 10;
        // Activity.requestPermissions is available only from API 23.
        requestPermissions(perms, permsRequestCode);


        WebView pdfContainer = (WebView) findViewById(R.id.pdf_webview);

        //Bypass PDF Download for external pdf url
        pdfContainer.getSettings().setJavaScriptEnabled(true);
        pdfContainer.loadUrl("https://docs.google.com/viewer?url=https://s1.q4cdn.com/806093406/files/doc_downloads/test.pdf");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passe le tutoriel si on est déjà appairé
     */
    public void skipTutorial(View view) {
        BluetoothAdapter mBluetoothAdapter;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
            /* Check whether mBluetoothAdapter is null. If the result is null, the device does not support Bluetooth. */
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON){
            // The result for request code 2 is not handled in onActivityResult, so the user must
            // tap again after enabling Bluetooth.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
        } else {
            // Bluetooth is already on at this point, so findLoklyDevice only searches the bonded
            // devices.
            BluetoothDevice device = findLoklyDevice();
            // With no bonded LOKLY device, nothing happens and the user stays on this screen.
            if(device != null) {
                Intent modules = new Intent(this, WelcomeActivity.class);
                startActivity(modules);
            }
        }
    }

}
