/*
 * Pairs one Bluetooth LE device, picked by the MAC address passed in the launching intent, using a
 * PIN the user types. Entering the PIN calls connect(), and the GATT callback then moves the state
 * field through CONNECT_GATT, DISCOVER_SERVICES and READ_CHARACTERISTIC to FAILED or SUCCEEDED,
 * firing notifier after each change. When the read needs authentication, the system's pairing
 * broadcasts reach two receivers registered in onCreate. The first answers a PIN request for the
 * target device. The second, once that device is BONDED, returns its address as the activity
 * result and finishes. onDestroy closes the GATT connection and unregisters both receivers, which
 * must match the single registration made in onCreate.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.UUID;

import tordator.lokly_appli_mobile.R;

public class act_4_Conf_Bt_Pairing extends Activity {

    // saving the mac address of the device
    private String macAddress;
    // represents the device itself
    private BluetoothDevice device = null;
    // Useful for our connection process
    private BluetoothGatt gatt;
    /**
     * Read on a disconnect to choose between retrying, failing or just logging. It starts as IDLE,
     * so a disconnect seen before connect() is only logged.
     */
    private int state = ConnectionState.IDLE;
    // PIN entered by the user
    String pinCode;

    /**
     * Fired after every state change and after a PIN is entered. notifyObservers is called without
     * an argument, so observers get null as the data.
     */
    public final StateNotifier notifier = new StateNotifier();


    // Steps of the connection process, tracked to decide what to do on disconnection
    public static final class ConnectionState {

        /**
         * The protected constructor keeps this constants holder from being created outside the
         * package or its subclasses.
         */
        protected ConnectionState(){
        }

        public static final int IDLE = 1;
        public static final int CONNECT_GATT = 2;
        public static final int DISCOVER_SERVICES = 3;
        public static final int READ_CHARACTERISTIC = 4;
        public static final int FAILED = 5;
        public static final int SUCCEEDED = 6;
        /**
         * The six codes run from 1 to 6 and are distinct, which the switch on state in
         * onConnectionStateChange depends on.
         */
        private static final int[] VALUES = new int[] {IDLE, CONNECT_GATT, DISCOVER_SERVICES, READ_CHARACTERISTIC, FAILED, SUCCEEDED };

        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);

            // Only the connected and disconnected states are handled, and the branch is chosen
            // from newState alone. Intermediate states fall through the switch with no effect.
            switch (newState) {

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d("act_4_Conf_Bt_Pairing", "BluetoothProfile.STATE_DISCONNECTED");

                    // This local shadows the device field and is the device this connection was
                    // opened for.
                    BluetoothDevice device = gatt.getDevice();

                    switch (state) {

                        case ConnectionState.IDLE: {
                            Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.IDLE");
                            break;
                        }

                        // A drop while still connecting deletes the stored bond and reconnects.
                        // connect() sets state back to CONNECT_GATT, so every further drop at this
                        // step repeats the same cycle.
                        case ConnectionState.CONNECT_GATT: {
                            Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.CONNECT_GATT");
                            removeBond(device);
                            connect();
                            break;
                        }

                        case ConnectionState.DISCOVER_SERVICES: {
                            Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.DISCOVER_SERVICES - deleteBondInformation" );
                            // The drop happened after the link was up but before discovery
                            // finished. It gets the same treatment: bond removed, then a fresh
                            // connect.
                            removeBond(device);
                            connect();
                            break;
                        }

                        case ConnectionState.READ_CHARACTERISTIC: {
                            Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.READ_CHARACTERISTIC");
                            // A drop during the read is not retried. This closes the connection
                            // object given to the callback and marks the attempt FAILED.
                            gatt.close();
                            state = ConnectionState.FAILED;
                            notifier.notifyChange();
                            break;
                        }

                        // FAILED falls through to SUCCEEDED, so both final states only log and
                        // never reconnect.
                        case ConnectionState.FAILED: {
                            Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.FAILED");
                            // falls through
                        }

                        case ConnectionState.SUCCEEDED: {
                            Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.SUCCEEDED");
                            break;
                        }
                        default:
                            break;
                    }

                    break;

                case BluetoothProfile.STATE_CONNECTED:
                    Log.d("act_4_Conf_Bt_Pairing", "BluetoothProfile.STATE_CONNECTED");
                    // discoverServices returns false when the request cannot be started. Otherwise
                    // the results arrive later in onServicesDiscovered.
                    boolean isDiscovering = gatt.discoverServices();

                    if (isDiscovering) {
                        state = ConnectionState.DISCOVER_SERVICES;
                        Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.DISCOVER_SERVICES");
                        notifier.notifyChange();
                    } else {
                        closeGatt();
                        state = ConnectionState.FAILED;
                        Log.d("act_4_Conf_Bt_Pairing", "ConnectionState.FAILED");
                        notifier.notifyChange();
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            super.onServicesDiscovered(gatt, status);
            Log.d("act_4_Conf_Bt_Pairing", "onServicesDiscovered : Services have been discovered");



            UUID nameService = com.issc.GattUuids.NAME_SERVICE;

            BluetoothGattService service = gatt.getService(nameService); // get the service

            // A missing service or characteristic ends the attempt. The single notifyChange after
            // the if covers all three outcomes.
            if (service == null) {
                Log.d("act_4_Conf_Bt_Pairing", "nameService == null");
                closeGatt();
                state = ConnectionState.FAILED;
            }
            else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(com.issc.GattUuids.NAME_CHARACTERISTIC);
                if (characteristic == null) {
                    Log.d("act_4_Conf_Bt_Pairing", "characteristic == null");
                    closeGatt();
                    state = ConnectionState.FAILED;
                }
                else {
                    // The read's result comes back through onCharacteristicRead, and state is set
                    // to READ_CHARACTERISTIC straight after the request.
                    gatt.readCharacteristic(characteristic);
                    state = ConnectionState.READ_CHARACTERISTIC;
                    Log.d("act_4_Conf_Bt_Pairing", "onServicesDiscovered : ConnectionState.READ_CHARACTERISTIC");
                }
            }
            notifier.notifyChange();
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("act_4_Conf_Bt_Pairing","onCharacteristicRead");
            super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d("act_4_Conf_Bt_Pairing","status == BluetoothGatt.GATT_SUCCESS : Characteristic read");

                // A successful read only counts if it is the expected characteristic. Any other
                // UUID fails the attempt.
                if (!com.issc.GattUuids.NAME_CHARACTERISTIC.equals(characteristic.getUuid()))
                {
                    Log.d("act_4_Conf_Bt_Pairing","Read the wrong characteristic");
                    closeGatt();
                    state = ConnectionState.FAILED;
                    notifier.notifyChange();
                }
                else
                {

                    // The value is checked only for null and is not used further. Success depends
                    // only on the status and the UUID.
                    final byte[] value = characteristic.getValue();
                    if (value == null)
                    {
                        Log.d("act_4_Conf_Bt_Pairing","value == null : Get the name");
                    }
                    closeGatt();
                    state = ConnectionState.SUCCEEDED;
                    notifier.notifyChange();

                }
            }
            else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
            {
                // Both branches only log and leave the connection open with state unchanged. The
                // outcome then comes from the pairing and bond-state receivers.
                Log.d("act_4_Conf_Bt_Pairing","status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");

                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                {
                    Log.d("act_4_Conf_Bt_Pairing", "This is where the tricky part comes. Bonding required. The broadcast receiver should be called.");
                }
                else
                {
                    Log.d("act_4_Conf_Bt_Pairing", "This is where the tricky part comes. Bonding required. The broadcast receiver should be called.");
                }
            }
            else if (status == 0x89) // 137
            {
                Log.d("act_4_Conf_Bt_Pairing","status == GATT_AUTH_FAIL : Pairing request was ignnored or pin wrong");
                // Per the status comment, the PIN was wrong or ignored. The attempt is closed and
                // marked FAILED with no retry.
                closeGatt();
                state = ConnectionState.FAILED;
                notifier.notifyChange();
            }
            else if (status == 0x85) // 133 GATT_ERROR : bond information was wrong
            {
                Log.d("act_4_Conf_Bt_Pairing", "GATT_ERROR : bond information was wrong");
                closeGatt();
                state = ConnectionState.FAILED;
                notifier.notifyChange();
            }
            else
            {
                // Any status not handled above also ends in FAILED.
                closeGatt();
                state = ConnectionState.FAILED;
                notifier.notifyChange();
            }
        }

    };

    // Closes any previous connection and connects to the device over LE
    private void connect() {
        // Closing first keeps at most one BluetoothGatt open. The retry path in
        // onConnectionStateChange calls this again on every drop. autoConnect false asks for a
        // direct connection attempt, and TRANSPORT_LE forces LE on dual-mode devices. device must
        // already be set by onCreate.
        closeGatt();
        state = ConnectionState.CONNECT_GATT;
        notifier.notifyChange();
        Log.d("act_4_Conf_Bt_Pairing", "Device Name " + device.getName());
        gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    // Answers a PIN pairing request with the entered PIN
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {

        // Acts only on a PIN-variant pairing request for the device at macAddress, and only once a
        // PIN exists. Other requests are logged and left for other receivers.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("act_4_Conf_Bt_Pairing", "Broadcast Receiver:" + intent.getAction());

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // If the variant extra is missing, ERROR is returned, which fails the PIN check
                // below.
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

                // Only whether a PIN is set is logged, never its digits.
                Log.d("act_4_Conf_Bt_Pairing", "Pin =>" + (pinCode != null ? "****" : "null"));
                Log.d("act_4_Conf_Bt_Pairing","BluetoothDevice.EXTRA_PAIRING_VARIANT => " + type);
                Log.d("act_4_Conf_Bt_Pairing","BluetoothDevice.PAIRING_VARIANT_PIN => " + BluetoothDevice.PAIRING_VARIANT_PIN);

                // Only the device being paired gets the PIN, once the user has given one.
                if (type == BluetoothDevice.PAIRING_VARIANT_PIN && pinCode != null && device != null
                        && device.getAddress().equals(macAddress))
                {

                    byte[] pinbytes;
                    // getBytes uses the platform default charset. A PIN of "1234" gives four
                    // bytes, one per digit.
                    pinbytes = pinCode.getBytes();
                    device.setPin(pinbytes);
                    // Aborting the ordered broadcast keeps lower-priority receivers from handling
                    // this request. The priority of 999 set in onCreate puts this receiver early.
                    abortBroadcast();

                } else {
                    // Also reached when the variant is PIN but the PIN is null or the device
                    // differs, even though the message names only the type.
                    Log.w("act_4_Conf_Bt_Pairing", "Unexpected pairing type: " + type);
                }
            }
        }
    };

    // Deletes the bond information through the hidden removeBond method
    public static void removeBond(BluetoothDevice device) {

        // removeBond is not in the public API, so it is found and called by reflection. Any
        // failure is logged and swallowed, and callers go on to connect() regardless.
        // String.valueOf turns a null message into "null".
        try
        {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        }
        catch (Exception e)
        {
            Log.e("act_4_Conf_Bt_Pairing", String.valueOf(e.getMessage()));
        }
    }


    // Is needed to react on changes of the bond state
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

        // Finishes the activity once the target device reports BONDED. The other bond states are
        // only logged.
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("act_4_Conf_Bt_Pairing", "Broadcast Receiver:" + intent.getAction());

            getApplicationContext();

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // This local shadows the connection-state field. The default of -1 matches none of
                // the bond states tested below.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (state == BluetoothDevice.BOND_BONDING) {
                    Log.d("act_4_Conf_Bt_Pairing", "Bonding...");
                    if (device != null) {

                        Log.d("act_4_Conf_Bt_Pairing", "Setting bonding code = " + (pinCode != null ? "****" : "null"));
                    }
                }

                // Bonds formed for other devices are ignored by the address check.
                if (state == BluetoothDevice.BOND_BONDED && device != null && device.getAddress().equals(macAddress)) {
                    Log.d("act_4_Conf_Bt_Pairing", "Bonded!!!");

                    Bundle bundleRet = new Bundle();
                    // The key is the string value of BluetoothDevice.EXTRA_DEVICE, but it carries
                    // the address as a plain String, not a device object.
                    bundleRet.putString("android.bluetooth.device.extra.DEVICE", device.getAddress());
                    Log.d("act_4_Conf_Bt_Pairing","android.bluetooth.device.extra.DEVICE, address :" + device.getAddress());

                    Intent mIntent = new Intent();
                    mIntent.putExtras(bundleRet);
                    // -1 is the value of Activity.RESULT_OK.
                    act_4_Conf_Bt_Pairing.this.setResult(-1, mIntent);

                    // Finishing leads to onDestroy, which closes GATT and unregisters both
                    // receivers.
                    finish();
                }

                // No retry is started here. A new attempt needs the user to enter a PIN again.
                if (state == BluetoothDevice.BOND_NONE) {
                    Log.d("act_4_Conf_Bt_Pairing", "Not Bonded, wrong PIN?");
                }
            }

        }
    };


    /**
     * Setting the field to null makes a second call do nothing. This lets connect() and every
     * failure path call it freely.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }


    /**
     * The signature fits a view click handler. Each call replaces the PIN and starts a fresh
     * connection, closing any open one. An empty field gives "", not null, so the pairing receiver
     * would then send zero bytes.
     */
    public void loklyPasskeySendData(View view) {

        EditText messageBt = (EditText) findViewById(R.id.messageBT);
        pinCode = messageBt.getText().toString();
        Log.d("act_4_Conf_Bt_Pairing","Pin entered");
        notifier.notifyChange();
        connect();
        // The field is cleared only after its text has been copied into pinCode.
        messageBt.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_4_pair_passkey);
        com.issc.util.LogUtil.d("Loaded following layout : ly_4_pair_passkey");

        // The action strings equal BluetoothDevice.ACTION_PAIRING_REQUEST and
        // ACTION_BOND_STATE_CHANGED. Priority 999 orders these receivers ahead of lower-priority
        // ones.
        IntentFilter _intentFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        _intentFilter.setPriority(999);
        this.registerReceiver(pairingReceiver, _intentFilter);

        IntentFilter _bond = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        _bond.setPriority(999);
        this.registerReceiver(bondStateReceiver, _bond);



        // MAC address of the device to pair, passed in the intent extras
        Bundle bando = getIntent().getExtras();
        // The launching intent must carry extras with EXTRAS_ADDRESS_MAC. getRemoteDevice below
        // throws IllegalArgumentException for an address that is not valid.
        macAddress = bando.getString("EXTRAS_ADDRESS_MAC");
        Log.d("act_4_Conf_Bt_Pairing", "L'adresse du device c'est " + macAddress);

        // Remote device for this address
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);

        // To display the device name
        TextView myTextView = (TextView) findViewById(R.id.textView10);
        // getName can return null when the name is not known, and then the label shows "null".
        myTextView.setText(getString(R.string.connection_to_lokly) + " " + BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).getName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // GATT is closed before the receivers are unregistered. Both unregister calls match the
        // two registrations in onCreate.
        closeGatt();
        unregisterReceiver(pairingReceiver);
        unregisterReceiver(bondStateReceiver);
    }

    private static final class StateNotifier extends Observable {

        /**
         * setChanged is needed because Observable.notifyObservers does nothing unless the changed
         * flag is set, and it clears the flag after notifying.
         */
        private void notifyChange() {
            setChanged();
            notifyObservers();
        }
    }

}
