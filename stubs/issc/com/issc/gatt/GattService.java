/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the service
 * wrapper.
 */
package com.issc.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public final class GattService {
    private final BluetoothGattService service;

    public GattService(BluetoothGattService service) {
        this.service = service;
    }

    public GattCharacteristic getCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        return characteristic == null ? null : new GattCharacteristic(characteristic);
    }
}
