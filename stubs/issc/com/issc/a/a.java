/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the GATT
 * connection wrapper and its listener types.
 */
package com.issc.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a platform BluetoothGatt.
 */
public final class a {

    /**
     * GATT events, called from the platform callback: services discovered, connection state,
     * characteristic changed, read and written, descriptor written.
     */
    public interface a_2 {
        void a(a gatt, int status);

        void a(a gatt, int status, int newState);

        void a(a gatt, c characteristic);

        void a(a gatt, c characteristic, int status);

        void b(a gatt, c characteristic, int status);

        void b(a gatt, d descriptor, int status);
    }

    /**
     * Base class of a named listener.
     */
    public abstract static class b implements a_2 {
        public final String name;

        public b(String name) {
            this.name = name;
        }
    }

    private final BluetoothGatt gatt;

    public a(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt a() {
        return gatt;
    }

    /** Enables notifications of a characteristic. */
    public boolean b(c characteristic) {
        return gatt.setCharacteristicNotification(characteristic.a(), true);
    }

    public boolean c() {
        return gatt.connect();
    }

    public void d() {
        gatt.disconnect();
    }

    public boolean e() {
        return gatt.discoverServices();
    }

    public BluetoothDevice f() {
        return gatt.getDevice();
    }

    public List<e> g() {
        List<e> services = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            services.add(new e(service));
        }
        return services;
    }
}
