/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the
 * descriptor wrapper.
 */
package com.issc.gatt;

import android.bluetooth.BluetoothGattDescriptor;

public final class GattDescriptor {
    /** Constant of getConstantValue(int): the value that enables notifications. */
    public static final int ENABLE_NOTIFICATION = 0x5987;
    /** Constant of getConstantValue(int): the value that enables indications. */
    public static final int ENABLE_INDICATION = 0x5988;

    private final BluetoothGattDescriptor descriptor;
    private final GattCharacteristic characteristic;

    GattDescriptor(BluetoothGattDescriptor descriptor, GattCharacteristic characteristic) {
        this.descriptor = descriptor;
        this.characteristic = characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    /** The configuration value named by a constant; any other constant disables both. */
    public byte[] getConstantValue(int constant) {
        if (constant == ENABLE_NOTIFICATION) {
            return BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if (constant == ENABLE_INDICATION) {
            return BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        return BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
    }

    public boolean setValue(byte[] value) {
        return descriptor.setValue(value);
    }

    public GattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getValue() {
        return descriptor.getValue();
    }
}
