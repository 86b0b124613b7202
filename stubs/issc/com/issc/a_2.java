/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): its UUID table.
 */
package com.issc;

import java.util.UUID;

/**
 * The GATT UUIDs the app uses: the transparent UART service (h) with the characteristic the
 * device notifies on (j) and the one the app writes to (k), the AirPatch service (m) and
 * characteristic (n), the client characteristic configuration descriptor (o), and the generic
 * access name service and characteristic.
 */
public final class a_2 {
    public static final UUID h = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID j = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID k = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID m = h;
    public static final UUID n = UUID.fromString("49535343-6daa-4d02-abf6-19569aca69fe");
    public static final UUID o = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME_CHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    private a_2() {
    }
}
