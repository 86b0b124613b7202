/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): a queued
 * characteristic or descriptor write.
 */
package com.issc.impl;

import com.issc.gatt.GattCharacteristic;
import com.issc.gatt.GattDescriptor;
import com.issc.util.TransactionQueue;

/**
 * Writes value to characteristic, or to descriptor when it is set. noResponse asks for a write
 * without response.
 */
public final class GattTransaction implements TransactionQueue.Transaction {
    public final GattCharacteristic characteristic;
    public final GattDescriptor descriptor;
    public final byte[] value;
    public final boolean noResponse;

    public GattTransaction(GattCharacteristic characteristic, byte[] value) {
        this.characteristic = characteristic;
        this.descriptor = null;
        this.value = value;
        this.noResponse = false;
    }

    public GattTransaction(GattDescriptor descriptor, byte[] value) {
        this.characteristic = descriptor.getCharacteristic();
        this.descriptor = descriptor;
        this.value = value;
        this.noResponse = false;
    }
}
