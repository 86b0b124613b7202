/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the
 * characteristic wrapper.
 */
package com.issc.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class GattCharacteristic {
    private final BluetoothGattCharacteristic characteristic;

    public GattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    public byte[] getValue() {
        return characteristic.getValue();
    }

    public boolean setValue(byte[] value) {
        return characteristic.setValue(value);
    }

    /** Makes the next writes go without response. */
    public void setWriteWithoutResponse() {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public GattDescriptor getDescriptor(UUID uuid) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        return descriptor == null ? null : new GattDescriptor(descriptor, this);
    }
}
