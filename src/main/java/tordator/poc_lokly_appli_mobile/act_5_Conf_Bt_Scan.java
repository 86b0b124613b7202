/*
 * Scans for Bluetooth LE devices for up to 10 seconds at a time and lists those whose advertised
 * name contains a fixed substring. Tapping a listed device opens a pairing screen, and this screen
 * finishes with RESULT_OK when that one reports success. onCreate needs the coarse location
 * permission and location turned on (otherwise it opens the location settings) before initialize
 * runs. initialize asks to turn Bluetooth on when it is off, and onActivityResult calls initialize
 * again after either prompt. setUpList builds the shared device list and RSSI map and starts a
 * scan, the scan callback appends matching devices, and ScanDeviceAdapter draws them with their
 * latest RSSI.
 */
package tordator.poc_lokly_appli_mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

public class act_5_Conf_Bt_Scan extends Activity {
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult reruns initialize on
     * RESULT_OK and finishes on RESULT_CANCELED.
     */
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the location settings screen; on return the screen closes unless location
     * is now on.
     */
    private int requestLocationSettings = 2;

    private ActionButton scanButton;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between a start and the next stop or the 10 second timeout; the scan button toggles on
     * it.
     */
    private boolean scanning;
    /**
     * Carries only the delayed stop of the current scan, so clearing all of its callbacks removes
     * just that stop.
     */
    private Handler handler;
    private LinearLayout header;
    private TextView messageView;
    private TextView emptyText;
    private ScanDeviceAdapter deviceAdapter;

    // Stops the scan when a device of the list is selected, and pairs it (request 5)
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
          // Positions match the devices list, since the adapter reads that same list object.
          BluetoothDevice device = devices.get(position);
          // Stopped before leaving so the scan does not keep running behind the pairing screen.
          scanLeDevice(false);
          startActivityForResult(new Intent(act_5_Conf_Bt_Scan.this, act_4_Conf_Bt_Pairing.class)
                  .putExtra("EXTRAS_ADDRESS_MAC", device.getAddress()), 5);
      }
    };

    private void initialize() {

        handler = new Handler();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        }

        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter == null) {
            finish();
            return;
        }

        messageView = (TextView) findViewById(R.id.conf_bt_scan_message_textview);
        header = (LinearLayout) findViewById(R.id.conf_bt_scan_header);
        scanButton = (ActionButton) findViewById(R.id.scan_button);

        // On this first call the scanner field is still null, so the scan it requests does
        // nothing; the list and adapter it builds are replaced by the call at the end of
        // initialize.
        setUpList();
        emptyText = new TextView(this);

        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scanLeDevice(!scanning);
            }
        });

        // Set up the video view in its layout
        RelativeLayout videoViewLayout = (RelativeLayout) findViewById(R.id.videoViewLayout);
        BluetoothViewUtils.showOverlay(this, BluetoothViewUtils.ScanPreset.CONFIGURATION, videoViewLayout);

        // Bluetooth counts as ready only when it is enabled and in STATE_ON; otherwise the system
        // prompt is shown, and the scanner is fetched when initialize runs again after RESULT_OK.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            // Enable Bluetooth Dialog
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

        }
        else {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder settBuild = new ScanSettings.Builder();
            // Balanced mode trades scan latency against power use.
            settBuild.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            scanSettings = settBuild.build();

            // An empty filter list lets every advertiser through; the name test happens in
            // onScanResult.
            scanFilters = new ArrayList<ScanFilter>();
        }

        emptyText = new TextView(this);
        // With the scanner now set, this call rebuilds the list and starts the 10 second scan;
        // when Bluetooth is off, the guard in scanLeDevice makes the scan a no-op.
        setUpList();
    }


    private List<ScanFilter> scanFilters;

    private void scanLeDevice(boolean scan) {
        // A start or stop replaces the pending 10 second stop of an earlier scan.
        handler.removeCallbacksAndMessages(null);

        // This method is reached from onPause, the scan button, the list tap and setUpList,
        // sometimes before the scanner exists, so each caller may arrive here with nothing to
        // start or stop.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
                || scanner == null) {
            // Bluetooth or the LE scanner is not ready, nothing to do
        } else {

            // Get the scanStatusView
            final TextView statusText = (TextView) findViewById(R.id.LEScanTextView);

            if (scan) {
                // Devices are cleared for each new scan, but RSSI entries are kept and are
                // overwritten on the next sighting.
                devices.clear();

                // Stop the scan after 10 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removed by the next start or stop. Bluetooth may be off by now, and the
                        // scanner then refuses a stop.
                        scanning = false;
                        statusText.setText(R.string.not_scanning);
                        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            scanner.stopScan(scanCallback);
                        }

                        devices.isEmpty();
                        devices.size();
                    }
                }, 10000);

                scanning = true;
                statusText.setText(R.string.scanning);
                scanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                scanning = false;
                statusText.setText(R.string.not_scanning);
                scanner.stopScan(scanCallback);
            }

        }
    }

    // Collects the devices found by the LE scan
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            BluetoothDevice btDevice = result.getDevice();

            // Devices are matched by MAC address with a linear search, so a device that is seen
            // many times is added at most once.
            boolean listContainsDevice = false;
            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(btDevice.getAddress())) {
                    listContainsDevice = true;
                    break;
                }
            }

            // Recorded for every sighting, matching or not, and before any add, so each device in
            // the list always has an RSSI entry for getView to read; later sightings update it and
            // show up the next time that row is drawn.
            rssiByAddress.put(btDevice.getAddress(), result.getRssi());

            final String conf_device_name= btDevice.getName();

            // Keep only new devices whose name matches the filter, case insensitive
            if(listContainsDevice == false && conf_device_name != null){

                // The name is lower-cased first, so the test matches the substring in any letter
                // case.
                if(conf_device_name.toLowerCase().contains("lokly")){

                    devices.add(btDevice);
                    emptyText.setVisibility(View.GONE);
                    // Redraws the ListView from the shared list.
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged; scanning stays true until the timeout or a stop.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

    };



    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;

    List<BluetoothDevice> devices;
    Map<String, Integer> rssiByAddress;

    private void setUpList() {
        // A new list on each call; the adapter below and onItemClick both read it through this
        // field, so both see the same devices.
        devices = new ArrayList<BluetoothDevice>();
        deviceAdapter = new ScanDeviceAdapter(this, devices);
        rssiByAddress = new HashMap<String, Integer>();

        ListView newDevicesView = (ListView) findViewById(R.id.new_devices);
        newDevicesView.setAdapter(deviceAdapter);
        newDevicesView.setOnItemClickListener(itemClickListener);

        // Starts a scan straight away, subject to the readiness checks in scanLeDevice.
        scanLeDevice(true);
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());
                }
            });
        }
    };

    // Adapter for holding devices found through scanning.
    private final class ScanDeviceAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        /**
         * The same list object as the activity's devices field, passed in by setUpList, so items
         * added by the scan callback appear after notifyDataSetChanged.
         */
        List<BluetoothDevice> devices;

        public ScanDeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int position) {
            return devices.get(position);
        }

        public long getItemId(int position) {
            // Row ids are just positions, since the devices carry no numeric id.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            // Recycled rows are reused, so each field below is set again on every call.
            if (convertView == null) {
                vg = (ViewGroup) inflater.inflate(R.layout.ly_5_2_conf_bt_scan_device_element, null);
            } else {
                vg = (ViewGroup) convertView;
            }

            final BluetoothDevice device = devices.get(position);
            final TextView address = (TextView) vg.findViewById(R.id.address);
            final TextView name = (TextView) vg.findViewById(R.id.name);
            final TextView paired = (TextView) vg.findViewById(R.id.paired);
            final TextView rssi = (TextView) vg.findViewById(R.id.rssi);

            name.setTextSize(20);
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
            address.setTextSize(16);
            paired.setTextSize(16);
            rssi.setTextSize(16);

            rssi.setVisibility(View.VISIBLE);
            // RSSI is in dBm, normally negative and within byte range, so the cast keeps its value
            // (for example, -67 stays -67); a value of 0 leaves the label text unchanged.
            byte rssiVal = (byte) rssiByAddress.get(device.getAddress()).intValue();
            if (rssiVal != 0) {
                rssi.setText("RSSI = " + String.valueOf(rssiVal));
            }
            name.setText(device.getName());
            address.setText(device.getAddress());
            rssi.setVisibility(View.VISIBLE);

            // Bonded devices show the already-paired label; the others hide it so that a recycled
            // row does not keep it.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i("getView", "device::" + device.getName());
                paired.setVisibility(View.VISIBLE);
                paired.setText(R.string.scan_already_paired);
            } else {
                paired.setVisibility(View.GONE);
            }


            return vg;
        }
    }

    /**
     * Reads the secure location mode setting; a missing setting counts as off.
     */
    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Any mode other than off counts as enabled, including the battery-saving and device-only
        // modes.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel closes the screen. OK runs the setup again, which now finds the scanner.
        if (requestCode == REQUEST_ENABLE_BT) {

            // User chose not to enable Bluetooth.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            } else if (resultCode == Activity.RESULT_OK) {
                initialize();
                return;
            }
        }


        // Request 5 is the pairing screen started from onItemClick; only RESULT_OK is passed on to
        // the caller, and any other result leaves this screen open.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }
        }

        if (requestCode == requestLocationSettings) {
            if (!isLocationEnabled(this)) {
                finish();
                return;
            } else {
                initialize();
            }
        }
    }

    //
    // App Lifecycle listener
    //
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the coarse location permission, no layout is set and nothing is initialised.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setContentView(R.layout.ly_5_1_conf_bt_scan);

            // When location is off, the settings screen opens first, and onActivityResult runs
            // initialize only if the user turned location on.
            if (!isLocationEnabled(this)) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestLocationSettings);
            } else {
                initialize();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning while hidden, with its pending 10 second stop.
        scanLeDevice(false);
    }


}
