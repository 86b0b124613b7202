/*
 * Start screen that lists the paired Bluetooth devices whose names contain "LOKLY" in a spinner
 * and starts a ContainerManager connection to the selected one. A connection attempt shows a
 * non-cancelable wait dialog whose Cancel button is enabled after 1.5 s, and posts a timeout after
 * scanTimeout ms. The cancel button, the Cancel view click and the timeout all run the same
 * teardown on the shared fields (connection, ContainerManager.instance, scanInProgress, the
 * timeout callback). A receiver, registered in onResume and unregistered in onPause, opens
 * MainActivity once the connection reports connected, or FOTAActivity for a push broadcast.
 * onCreate also applies a French or English locale taken from the preferences.
 */
package tordator.poc_lokly_appli_mobile.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.act_3_Conf_Bt_Enable;
import tordator.poc_lokly_appli_mobile.act_5_Conf_Bt_Scan;
import tordator.poc_lokly_appli_mobile.act_8_Options;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils.ScanPreset;
import tordator.poc_lokly_appli_mobile.widgets.ChooseActionDialog;

public class WelcomeActivity extends AppCompatActivity {

    private IntentFilter stateFilter;
    private BroadcastReceiver stateReceiver;
    private AlertDialog waitDialog;
    private ContainerManager connection;
    /**
     * True from the start of a connection attempt until a teardown runs or the next onResume
     * resets it. While it is true, clickInsideScan shows a dialog but does not start another
     * attempt.
     */
    private boolean scanInProgress = false;
    private Handler handler;
    private Runnable timeoutRunnable;
    /**
     * Delay in milliseconds before an attempt that is still not connected is torn down. It is
     * static, so every instance shares it.
     */
    public static long scanTimeout = 25000; //25 seconds
    /**
     * Rebuilt from the bonded devices on each refreshDeviceList call while Bluetooth is on. It
     * stays null until the first such call.
     */
    private ArrayList<BluetoothDevice> loklyDevices;
    private LinearLayout scanHeader;

    /**
     * Static, so once the single-device auto-connect has fired it stays off for the rest of the
     * process, even across new instances of this activity.
     */
    public static boolean autoScanEnabled = true;

    /**
     * Spinner adapter over the filtered device list. Rows show the device name instead of the
     * default toString text.
     */
    public final class DeviceAdapter extends ArrayAdapter {

        private Context context;
        private ArrayList<BluetoothDevice> devices;

        public DeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
            super(context, android.R.layout.simple_spinner_item, devices);
            this.context = context;
            this.devices = devices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed spinner view gets the regular font, reloaded from assets on each call,
            // and text size 23 (scaled pixels by default).
            View view = super.getView(position, convertView, parent);
            ((TextView) view).setText(devices.get(position).getName());
            ((TextView) view).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/SOURCESANSPRO-REGULAR.OTF"));
            ((TextView) view).setTextSize(23);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows only replace the text and keep the platform row style.
            View view = super.getDropDownView(position, convertView, parent);
            ((TextView) view).setText(devices.get(position).getName());
            return view;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since devices have no numeric id of their own.
            return i;
        }
    }

    /**
     * Shows the status area for a state. 0 hides it. 1 shows the progress spinner and the
     * auxiliary text with the main text empty. 2 shows the image and the connection-failed text,
     * centred vertically, and hides the auxiliary text. Any other value only reapplies fonts and
     * layout. Fonts and the click listener are set again on every call.
     */
    private void updateWelcomeMessage(int state) {

        /*
        First of all we set the fonts for all the auxiliary textviews.
        These textviews can be on or off from one state to another, but the font won't change.
         */

        Typeface CondLight = Typeface.createFromAsset(getAssets(), "fonts/SOURCESANSPRO-LIGHT.OTF");

        Button scanForDevices = (Button) findViewById(R.id.search_other_lokly);
        scanForDevices.setTypeface(CondLight);
        // The button does not scan. It opens the system Bluetooth settings, where the user can
        // pair another device.
        findViewById(R.id.search_other_lokly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });

        Typeface RegularLight = Typeface.createFromAsset(getAssets(), "fonts/SOURCESANSPRO-REGULAR.OTF");
        Button scanButton = (Button) findViewById(R.id.scan_button);
        scanButton.setTypeface(RegularLight);

        TextView main = (TextView) findViewById(R.id.welcome_message_textview_1);
        main.setTypeface(RegularLight);

        TextView aux = (TextView) findViewById(R.id.welcome_message_textview_2);
        aux.setTypeface(CondLight);

        //the main textview is placed after welcome_message_ml
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Fresh layout params on each call carry only END_OF. The vertical centring added for
        // state 2 is therefore dropped the next time any state is shown.
        rp.addRule(RelativeLayout.END_OF, R.id.welcome_message_ml);
        findViewById(R.id.welcome_message_textview_1).setLayoutParams(rp);

        switch (state) {

            case 0: //invisible
                findViewById(R.id.message_state_welcome).setVisibility(View.INVISIBLE);
                break;

            case 1: //connecting...
                findViewById(R.id.message_state_welcome).setVisibility(View.VISIBLE);
                findViewById(R.id.welcome_message_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.welcome_message_imageview).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.welcome_message_textview_1)).setText("");
                findViewById(R.id.welcome_message_textview_2).setVisibility(View.VISIBLE);
                break;

            case 2:
                findViewById(R.id.message_state_welcome).setVisibility(View.VISIBLE);
                findViewById(R.id.welcome_message_progress).setVisibility(View.GONE);
                findViewById(R.id.welcome_message_imageview).setVisibility(View.VISIBLE);
                //show main textview - set it to CONNECTION FAILED, hide auxiliary
                ((TextView) findViewById(R.id.welcome_message_textview_1)).setText(getString(R.string.connection_failed));
                findViewById(R.id.welcome_message_textview_2).setVisibility(View.GONE);

                //move new textview to the center of the parent
                rp.addRule(RelativeLayout.CENTER_VERTICAL);
                findViewById(R.id.welcome_message_textview_1).setLayoutParams(rp);
                break;
        }

    }

    /**
     * Writes true under "firstStart" with commit(), which is synchronous. It runs on every resume
     * and on every activity result.
     */
    private void markFirstStart() {
        SharedPreferences.Editor editor = getSharedPreferences("firstStart", MODE_PRIVATE).edit();
        editor.putBoolean("firstStart", true);
        editor.commit();
    }

    /**
     * Only devices that are already paired (bonded) are listed; nothing is scanned. If the adapter
     * is missing or off, it asks the user to enable Bluetooth with request code 2, and
     * onActivityResult finishes the activity if the user refuses.
     */
    private void refreshDeviceList() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        //check if Bluetooth is enabled
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
        } else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
        } else {

            //assemble a listview with the loklyDevices list
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            loklyDevices = new ArrayList<>();

            for (BluetoothDevice device : bondedDevices) {
                // getName() can be null for a bonded device, so null names are skipped before the
                // "LOKLY" substring test. Matching is case-sensitive.
                if (device.getName() != null && device.getName().contains("LOKLY")) {
                    loklyDevices.add(device);
                }
            }

            Spinner bluetoothDevices = (Spinner) findViewById(R.id.sp_bluetoothList);
            // With no matching device the spinner and its wheel are hidden and the empty-list text
            // shown, so getSelectedItem in clickInsideScan yields null.
            if (loklyDevices.isEmpty()) {
                findViewById(R.id.ble_empty_textview).setVisibility(View.VISIBLE);
                findViewById(R.id.sp_wheel).setVisibility(View.GONE);
                bluetoothDevices.setVisibility(View.GONE);
            } else {
                findViewById(R.id.ble_empty_textview).setVisibility(View.GONE);
                findViewById(R.id.sp_wheel).setVisibility(View.VISIBLE);
                bluetoothDevices.setVisibility(View.VISIBLE);
                DeviceAdapter adapter = new DeviceAdapter(this, loklyDevices);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bluetoothDevices.setAdapter(adapter);
            }

            RelativeLayout choosePreset = (RelativeLayout) findViewById(R.id.videoViewLayout);
            BluetoothViewUtils.showOverlay(this, ScanPreset.CONFIGURATION, choosePreset);
        }

        // Runs on every path, enabled or not, and dismisses any wait dialog left from an earlier
        // connection attempt.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Drops any manager from a previous session so the next scan builds a new one.
        connection = null;
        ContainerManager.instance = null;

        // The receiver handles connection state changes and FOTA push intents.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing TYPE extra reads as 0. Only the value 18 opens FOTAActivity with
                // FOTA_PUSH set to true. Any other broadcast moves to MainActivity, but only while
                // the current connection reports connected.
                int intentType = intent.getIntExtra("TYPE", 0);
                if (intentType == 18) {
                    Intent i = new Intent(WelcomeActivity.this, FOTAActivity.class);
                    i.putExtra(EventType.FOTA_PUSH.name(), true);
                    startActivity(i);
                } else {
                    if (connection != null) {
                        if (connection.connected) {
                            updateWelcomeMessage(0);
                            Intent main = new Intent(WelcomeActivity.this, MainActivity.class);
                            startActivity(main);
                        }
                    }
                }
            }
        };

        // we should only listen to these two kinds of types
        stateFilter = new IntentFilter(ContainerManager.EventType.CONNECTION_STATE.name());
        // The receiver therefore gets only connection-state and FOTA-push actions.
        stateFilter.addAction(ContainerManager.EventType.FOTA_PUSH.name());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Any stored value containing "fr" selects French, and everything else selects English.
        // For example, "fr_CA" gives "fr" and "de_DE" gives "en". The default comes from the
        // system locale's toString.
        String language = sharedPref.getString("settings_language", Locale.getDefault().toString());
        String languageFlag = "en";
        if (language.contains("fr")) {
            languageFlag = "fr";
        }
        Locale locale = new Locale(languageFlag); //only english and french are handled here
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = locale;
        // The resources are updated before setContentView, so the layout's strings resolve in the
        // chosen language.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());


        setContentView(R.layout.ly_1_welcome);
        setContentView(R.layout.ly_1_welcome);

        boolean tutoPast = false;

        if (getIntent() != null) {
            tutoPast = getIntent().getBooleanExtra("TUTO_PAST", false);
        }

        refreshDeviceList();
        updateWelcomeMessage(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Clears every pending callback on this handler, both the Cancel enabler and the
            // timeout. Without this they could run against the views of a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are handled only while the
        // screen is in the foreground.
        unregisterReceiver(stateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 10 matches the request made in onResume. Any permission that is denied finishes
            // the activity.
            case 10:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        markFirstStart();

        //we listen only to the intents described by stateFilter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same version split as the base activity: from Android 13 on, RECEIVER_NOT_EXPORTED
            // keeps other apps from sending to this receiver.
            registerReceiver(stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, stateFilter);
        }

        // All three permissions are requested together, but only when fine location is missing. A
        // missing camera or storage permission alone does not trigger a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.CAMERA"
                    }, 10
            );
        }

        scanHeader = (LinearLayout) findViewById(R.id.conf_bt_scan_header);
        // Without BLE support the header shows Bluetooth as OFF. Otherwise it shows it as not
        // scanning.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothViewUtils.updateBluetoothStatus(this, scanHeader, BluetoothViewUtils.ButtonState.OFF);
        } else {
            BluetoothViewUtils.updateBluetoothStatus(this, scanHeader, BluetoothViewUtils.ButtonState.SCAN_OFF);
        }

        refreshDeviceList();

        //if I come back from a paused state
        if (scanInProgress) {
            // Teardown after a pause runs only when the wait dialog is still showing and the
            // connection has not come up. It then reports failure and cancels the pending timeout.
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                    if (connection != null && !connection.connected) {
                        connection.disconnectGatt();
                        updateWelcomeMessage(2);
                        ContainerManager.instance = null;
                        connection = null;
                        scanInProgress = false;

                        if (handler != null) {
                            handler.removeCallbacks(timeoutRunnable);
                        }
                    }
                }
            }
        }

        // Reset unconditionally, so any attempt still marked as running is forgotten on resume.
        scanInProgress = false;

        // An earlier attempt's timeout goes, before an automatic attempt posts its own.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        //if there's only one Lokly, it gets connected immediately
        if (loklyDevices != null && loklyDevices.size() == 1 && autoScanEnabled) {
            autoScanEnabled = false; //next time, the Lokly Scan button won't get pushed again automatically
            Spinner devices = (Spinner) findViewById(R.id.sp_bluetoothList);
            devices.setSelection(0);
            clickInsideScan(findViewById(R.id.scan_button));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        markFirstStart();
        switch (requestCode) {
            case 1:
                // Code 1 comes from the scan activity started by btn_icn_Bluetooth. The list is
                // refreshed only when it returns OK with data.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        refreshDeviceList();
                    }
                }
                break;
            case 2:
                // Code 2 is the enable-Bluetooth request. Refusal finishes the activity, because
                // the list cannot be built without Bluetooth.
                if (resultCode == RESULT_OK) {
                    //do nothing
                } else {
                    Log.d("WelcomeActivity", "BT not enabled");
                    finish();
                }
                break;
            default:
                Log.e("WelcomeActivity", "wrong request code");
                refreshDeviceList();
                break;
        }
    }

    public void btn_goTo_settings(View view) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    public void btn_icn_Bluetooth(View view) {
        //first check, if your device has LE support!
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
            return;
        }
        // If Bluetooth is on, the scan screen opens with no transition animation and request code
        // 1. Otherwise the enable screen opens.
        if (com.issc.util.BluetoothUtil.isBluetoothEnabled() == true) {
            Intent intent = new Intent(this, act_5_Conf_Bt_Scan.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1);
            overridePendingTransition(0, 0);
        } else {
            startActivity(new Intent(this, act_3_Conf_Bt_Enable.class));
        }
    }

    public void btn_icn_Lokly(View view) {
    }

    public void btn_icn_cogwheel(View view) {
        startActivity(new Intent(this, act_8_Options.class));
    }

    /**
     * finish() closes this screen, then System.exit(0) ends the whole process.
     */
    public void btn_icn_power(View view) {
        finish();
        System.exit(0);
    }

    /**
     * Same teardown as the dialog's Cancel button. It does nothing once the connection reports
     * connected or when no attempt exists.
     */
    public void clickInsideCancel(View view) {
        Button scan = (Button) findViewById(R.id.scan_button);
        if (connection != null && !connection.connected) {
            connection.disconnectGatt();
            updateWelcomeMessage(2); /* Connection Failed*/
            ContainerManager.instance = null;
            connection = null;
            scanInProgress = false;

            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    public void clickInsideScan(View view) {

        Spinner devices = (Spinner) findViewById(R.id.sp_bluetoothList);
        BluetoothDevice device = (BluetoothDevice) devices.getSelectedItem();
        // An empty list or no selection gives null, so the user is told to pick a device.
        if (device == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.select_device_list), Toast.LENGTH_SHORT).show();
            return;
        }

        Long scanStartTime = System.currentTimeMillis();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.waiting_connect, null));
        // Not cancelable, so Back does not dismiss it. Only the Cancel button or the timeout
        // closes it.
        builder.setCancelable(false);
        builder.setTitle(R.string.connection_in_progress);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (connection != null && !connection.connected) {
                    connection.disconnectGatt();
                    updateWelcomeMessage(2);
                    ContainerManager.instance = null;
                    connection = null;
                    scanInProgress = false;

                    if (handler != null) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }
                dialogInterface.dismiss();
            }
        });

        waitDialog = builder.create();
        waitDialog.show();

        handler = new Handler();

        // getButton returns the button only after show(), so the disable step must follow
        // waitDialog.show().
        waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        Runnable cancelEnabler = new Runnable() {
            public void run() {
                waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            }
        };
        // The Cancel button stays disabled for the first 1500 ms of each attempt.
        handler.postDelayed(cancelEnabler, 1500); //the "Cancel" button is enabled after 1.5 seconds

        //Scan.
        if (!scanInProgress) {

            //Initialize a new container manager.
            scanInProgress = true;
            ContainerManager.instance = null;
            // Clears the instance of the package-level ContainerManager class, which is separate
            // from the imported service ContainerManager reset just above.
            if (tordator.poc_lokly_appli_mobile.ContainerManager.getInstance() != null) {
                tordator.poc_lokly_appli_mobile.ContainerManager.clearInstance();
            }
            // Builds the service manager for the chosen device and rebinds its connection service.
            // The status then switches to "connecting".
            connection = ContainerManager.getInstance(getApplicationContext(), device);
            connection.connection.rebindService();
            updateWelcomeMessage(1);

            //this is what's going to be called after waiting for scanTimeout
            //if the CM hasn't gotten connected by then, the attempt is dropped
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // If the connection has come up by the time this runs, only the dialog is
                    // dismissed. Otherwise the GATT link is closed, failure is shown and the
                    // attempt state is cleared.
                    if (connection != null && !connection.connected) {
                        connection.disconnectGatt();
                        updateWelcomeMessage(2);
                        ContainerManager.instance = null;
                        connection = null;
                        scanInProgress = false;
                    }
                    waitDialog.dismiss();
                }
            };
            // With the default scanTimeout this fires 25000 ms after the press.
            handler.postDelayed(timeoutRunnable, scanTimeout);
        }

    }

    /**
     * Opens the action dialog titled with the selected device's name.
     */
    public void clickInsideSettings(View view) {
        Spinner devices = (Spinner) findViewById(R.id.sp_bluetoothList);
        BluetoothDevice device = (BluetoothDevice) devices.getSelectedItem();
        new ChooseActionDialog(this, device.getName()).show();
    }
}
