/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the GATT
 * connection wrapper and its listener types.
 */
package com.issc.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a platform BluetoothGatt.
 */
public final class Gatt {

    /**
     * GATT events, called from the platform callback: services discovered, connection state,
     * characteristic changed, read and written, descriptor written.
     */
    public interface Listener {
        void onServicesDiscovered(Gatt gatt, int status);

        void onConnectionStateChange(Gatt gatt, int status, int newState);

        void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic);

        void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status);

        void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status);

        void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status);
    }

    /**
     * Base class of a named listener.
     */
    public abstract static class NamedListener implements Listener {
        public final String name;

        public NamedListener(String name) {
            this.name = name;
        }
    }

    private final BluetoothGatt gatt;

    public Gatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Enables notifications of a characteristic. */
    public boolean setCharacteristicNotification(GattCharacteristic characteristic) {
        return gatt.setCharacteristicNotification(characteristic.getCharacteristic(), true);
    }

    public boolean connect() {
        return gatt.connect();
    }

    public void disconnect() {
        gatt.disconnect();
    }

    public boolean discoverServices() {
        return gatt.discoverServices();
    }

    public BluetoothDevice getDevice() {
        return gatt.getDevice();
    }

    public List<GattService> getServices() {
        List<GattService> services = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            services.add(new GattService(service));
        }
        return services;
    }
}
