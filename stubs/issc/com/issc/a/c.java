/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the
 * characteristic wrapper.
 */
package com.issc.a;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class c {
    private final BluetoothGattCharacteristic characteristic;

    public c(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic a() {
        return characteristic;
    }

    public UUID b() {
        return characteristic.getUuid();
    }

    public byte[] c() {
        return characteristic.getValue();
    }

    public boolean a(byte[] value) {
        return characteristic.setValue(value);
    }

    /** Makes the next writes go without response. */
    public void d() {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public d a(UUID uuid) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        return descriptor == null ? null : new d(descriptor, this);
    }
}
