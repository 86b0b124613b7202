/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): its Bluetooth
 * helper.
 */
package com.issc.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public final class BluetoothUtil {
    private BluetoothUtil() {
    }

    /**
     * Whether this device has a Bluetooth adapter and it is on.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes back to the activity as request 1.
     */
    public static void enableBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }
}
