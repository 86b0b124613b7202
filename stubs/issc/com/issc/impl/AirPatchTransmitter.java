/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the
 * reliable-burst transmitter on the AirPatch characteristic.
 */
package com.issc.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Sends AirPatch commands and descriptor writes on the characteristic of the gatt one at a time.
 * The device's AirPatch answers give the burst size and the credits; answered tells that an answer
 * came, setUp that the transmitter was set up. The owner asks onWritten(characteristic) in each
 * write callback; for its characteristic that call also ends the write in flight and starts the
 * next one, so isBusy() holds until the callback of the last queued write.
 */
public final class AirPatchTransmitter {

    /** Listener of the transmitter's events. */
    public interface Listener {
    }

    /** The client characteristic configuration descriptor of the characteristic. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public int burstSize = 20;
    public int credits = Integer.MAX_VALUE;
    public int initialCredits;
    public BluetoothGattCharacteristic characteristic;
    public BluetoothGatt gatt;
    public boolean setUp;
    public boolean answered;
    public Listener listener;

    private final LinkedList<Object> pending = new LinkedList<>();
    private Object inFlight;

    /** An AirPatch command for a characteristic. */
    public final class Command {
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;

        public Command(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public synchronized void write(BluetoothGattDescriptor descriptor) {
        pending.add(descriptor);
        next();
    }

    public synchronized void write(Command command) {
        pending.add(command);
        next();
    }

    public synchronized boolean onWritten(BluetoothGattCharacteristic written) {
        if (written == null || written != characteristic) {
            return false;
        }
        inFlight = null;
        next();
        return true;
    }

    /** Busy while a queued write has not had its callback. */
    public synchronized boolean isBusy() {
        return inFlight != null || !pending.isEmpty();
    }

    private void next() {
        if (inFlight != null || pending.isEmpty() || gatt == null) {
            return;
        }
        inFlight = pending.poll();
        if (inFlight instanceof BluetoothGattDescriptor) {
            gatt.writeDescriptor((BluetoothGattDescriptor) inFlight);
        } else {
            Command command = (Command) inFlight;
            command.characteristic.setValue(command.value);
            gatt.writeCharacteristic(command.characteristic);
        }
    }
}
