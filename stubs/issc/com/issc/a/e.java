/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the service
 * wrapper.
 */
package com.issc.a;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public final class e {
    private final BluetoothGattService service;

    public e(BluetoothGattService service) {
        this.service = service;
    }

    public c a(UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        return characteristic == null ? null : new c(characteristic);
    }
}
