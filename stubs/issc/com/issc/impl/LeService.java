/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the service
 * that owns the GATT connection and the LE scan, over android.bluetooth.
 */
package com.issc.impl;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects a device (b_3), keeps its GATT wrapper (c) and hands every GATT event to the listeners
 * (e, guarded by f) on its own thread, as the platform does on its binder threads. Its LE scan
 * (c()) collects the devices whose name holds "LOKLY" (g) and broadcasts ACTION_BLE_STATE with the
 * extra "BLESTATE".
 */
public class LeService extends Service {
    public static final String ACTION_BLE_STATE = "com.issc.impl.ACTION_BLE_STATE";
    public static final String a_4 = ACTION_BLE_STATE;
    static final long SCAN_PERIOD_MS = 5000;

    public enum BleState {
        SCANNING, FOUND, SEVERAL_FOUND, NOT_FOUND
    }

    /** The binder: a() is the service. */
    public final class a extends Binder {
        public LeService a() {
            return LeService.this;
        }
    }

    /** Connects devices. */
    public final class b {
        /** The GATT connection state of a device, BluetoothProfile.STATE_DISCONNECTED being 0. */
        public int a(BluetoothDevice device) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            return manager.getConnectionState(device, BluetoothProfile.GATT);
        }

        public com.issc.a.a a(Context context, BluetoothGattCallback callback, BluetoothDevice device) {
            return new com.issc.a.a(device.connectGatt(context, false, callback));
        }
    }

    public final b b_3 = new b();
    public com.issc.a.a c;
    public final List<com.issc.a.a.a_2> e = new ArrayList<>();
    public final Object f = new Object();
    public final List<BluetoothDevice> g = new ArrayList<>();

    private HandlerThread eventThread;
    private Handler events;
    private final Handler main = new Handler(Looper.getMainLooper());

    public final BluetoothGattCallback d = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            dispatch(l -> l.a(wrap(gatt), status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            dispatch(l -> l.a(wrap(gatt), status));
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
            final com.issc.a.c copy = snapshot(chr);
            dispatch(l -> l.a(wrap(gatt), copy));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr, final int status) {
            dispatch(l -> l.a(wrap(gatt), new com.issc.a.c(chr), status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr, final int status) {
            final com.issc.a.c copy = snapshot(chr);
            dispatch(l -> l.b(wrap(gatt), copy, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            dispatch(l -> l.b(wrap(gatt), new com.issc.a.c(descriptor.getCharacteristic()).a(descriptor.getUuid()), status));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            synchronized (g) {
                if (name != null && name.toUpperCase().contains("LOKLY") && !g.contains(device)) {
                    g.add(device);
                }
            }
        }
    };

    private interface Event {
        void on(com.issc.a.a.a_2 listener);
    }

    /** Each characteristic event carries the value it had when it happened. */
    private static com.issc.a.c snapshot(BluetoothGattCharacteristic chr) {
        return new com.issc.a.c(chr) {
            final byte[] value = chr.getValue() == null ? null : chr.getValue().clone();

            @Override
            public byte[] c() {
                return value;
            }
        };
    }

    private com.issc.a.a wrap(BluetoothGatt gatt) {
        com.issc.a.a current = c;
        return current != null && current.a() == gatt ? current : new com.issc.a.a(gatt);
    }

    private void dispatch(final Event event) {
        events.post(() -> {
            List<com.issc.a.a.a_2> listeners;
            synchronized (f) {
                listeners = new ArrayList<>(e);
            }
            for (com.issc.a.a.a_2 listener : listeners) {
                event.on(listener);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventThread = new HandlerThread("LeService");
        eventThread.start();
        events = new Handler(eventThread.getLooper());
    }

    @Override
    public void onDestroy() {
        a();
        b();
        eventThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new a();
    }

    /** The service of the connected device with this UUID, or null. */
    public com.issc.a.e a(UUID uuid) {
        BluetoothGattService service = c == null ? null : c.a().getService(uuid);
        return service == null ? null : new com.issc.a.e(service);
    }

    public boolean a(com.issc.a.d descriptor) {
        return c != null && c.a().writeDescriptor(descriptor.d());
    }

    public boolean a(com.issc.a.c characteristic) {
        return c != null && c.a().writeCharacteristic(characteristic.a());
    }

    /** Writes without response. */
    public boolean b(com.issc.a.c characteristic) {
        characteristic.d();
        return a(characteristic);
    }

    public void a(com.issc.a.a.a_2 listener) {
        synchronized (f) {
            e.remove(listener);
        }
    }

    /** Disconnects the current device. */
    public void a() {
        if (c != null) {
            c.d();
        }
    }

    /** Closes the current connection. */
    public void b() {
        if (c != null) {
            c.a().close();
            c = null;
        }
    }

    /** Scans for Lokly devices for SCAN_PERIOD_MS, then tells how many were found. */
    public void c() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        synchronized (g) {
            g.clear();
        }
        broadcast(BleState.SCANNING);
        if (scanner == null) {
            broadcast(BleState.NOT_FOUND);
            return;
        }
        scanner.startScan(scanCallback);
        main.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            int found;
            synchronized (g) {
                found = g.size();
            }
            broadcast(found == 0 ? BleState.NOT_FOUND : found == 1 ? BleState.FOUND : BleState.SEVERAL_FOUND);
        }, SCAN_PERIOD_MS);
    }

    private void broadcast(BleState state) {
        sendBroadcast(new Intent(ACTION_BLE_STATE).setPackage(getPackageName()).putExtra("BLESTATE", state));
    }
}
