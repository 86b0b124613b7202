/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): its UUID table.
 */
package com.issc;

import java.util.UUID;

/**
 * The GATT UUIDs the app uses: the transparent UART service with the characteristic the device
 * notifies on (RX) and the one the app writes to (TX), the AirPatch service and characteristic,
 * the client characteristic configuration descriptor, and the generic access name service and
 * characteristic.
 */
public final class GattUuids {
    public static final UUID TRANSPARENT_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID TRANSPARENT_RX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID TRANSPARENT_TX = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID AIR_PATCH_SERVICE = TRANSPARENT_SERVICE;
    public static final UUID AIR_PATCH_CHARACTERISTIC = UUID.fromString("49535343-6daa-4d02-abf6-19569aca69fe");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME_CHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    private GattUuids() {
    }
}
