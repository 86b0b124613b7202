/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the
 * reliable-burst transmitter on the AirPatch characteristic.
 */
package com.issc.b;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Sends AirPatch commands and descriptor writes on characteristic d of gatt e one at a time. The
 * device's AirPatch answers give the burst size a_4 and the credits b and c; g tells that an
 * answer came, f that the transmitter was set up. The owner asks a(characteristic) in each write
 * callback; for d that call also ends the write in flight and starts the next one, so a() is busy
 * until the callback of the last queued write.
 */
public final class a {

    /** Listener of the transmitter's events. */
    public interface a_2 {
    }

    /** The client characteristic configuration descriptor of d. */
    public static final UUID h = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public int a_4 = 20;
    public int b = Integer.MAX_VALUE;
    public int c;
    public BluetoothGattCharacteristic d;
    public BluetoothGatt e;
    public boolean f;
    public boolean g;
    public a_2 i;

    private final LinkedList<Object> pending = new LinkedList<>();
    private Object inFlight;

    /** An AirPatch command for characteristic chr. */
    public final class b {
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;

        public b(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public synchronized void a(BluetoothGattDescriptor descriptor) {
        pending.add(descriptor);
        next();
    }

    public synchronized void a(b command) {
        pending.add(command);
        next();
    }

    public synchronized boolean a(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || characteristic != d) {
            return false;
        }
        inFlight = null;
        next();
        return true;
    }

    /** Busy while a queued write has not had its callback. */
    public synchronized boolean a() {
        return inFlight != null || !pending.isEmpty();
    }

    private void next() {
        if (inFlight != null || pending.isEmpty() || e == null) {
            return;
        }
        inFlight = pending.poll();
        if (inFlight instanceof BluetoothGattDescriptor) {
            e.writeDescriptor((BluetoothGattDescriptor) inFlight);
        } else {
            b command = (b) inFlight;
            command.characteristic.setValue(command.value);
            e.writeCharacteristic(command.characteristic);
        }
    }
}
