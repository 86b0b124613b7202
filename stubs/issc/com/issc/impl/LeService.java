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

import com.issc.gatt.Gatt;
import com.issc.gatt.GattCharacteristic;
import com.issc.gatt.GattDescriptor;
import com.issc.gatt.GattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects a device (connector), keeps its GATT wrapper (gatt) and hands every GATT event to the
 * listeners (guarded by listenersLock) on its own thread, as the platform does on its binder
 * threads. Its LE scan (startScan()) collects the devices whose name holds "LOKLY" (foundDevices)
 * and broadcasts ACTION_BLE_STATE with the extra "BLESTATE".
 */
public class LeService extends Service {
    public static final String ACTION_BLE_STATE = "com.issc.impl.ACTION_BLE_STATE";
    static final long SCAN_PERIOD_MS = 5000;

    public enum BleState {
        SCANNING, FOUND, SEVERAL_FOUND, NOT_FOUND
    }

    /** The binder: getService() is the service. */
    public final class LocalBinder extends Binder {
        public LeService getService() {
            return LeService.this;
        }
    }

    /** Connects devices. */
    public final class Connector {
        /** The GATT connection state of a device, BluetoothProfile.STATE_DISCONNECTED being 0. */
        public int getConnectionState(BluetoothDevice device) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            return manager.getConnectionState(device, BluetoothProfile.GATT);
        }

        public Gatt connectGatt(Context context, BluetoothGattCallback callback, BluetoothDevice device) {
            return new Gatt(device.connectGatt(context, false, callback));
        }
    }

    public final Connector connector = new Connector();
    public Gatt gatt;
    public final List<Gatt.Listener> listeners = new ArrayList<>();
    public final Object listenersLock = new Object();
    public final List<BluetoothDevice> foundDevices = new ArrayList<>();

    private HandlerThread eventThread;
    private Handler events;
    private final Handler main = new Handler(Looper.getMainLooper());

    public final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            dispatch(l -> l.onConnectionStateChange(wrap(gatt), status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            dispatch(l -> l.onServicesDiscovered(wrap(gatt), status));
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
            final GattCharacteristic copy = snapshot(chr);
            dispatch(l -> l.onCharacteristicChanged(wrap(gatt), copy));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr, final int status) {
            dispatch(l -> l.onCharacteristicRead(wrap(gatt), new GattCharacteristic(chr), status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr, final int status) {
            final GattCharacteristic copy = snapshot(chr);
            dispatch(l -> l.onCharacteristicWrite(wrap(gatt), copy, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            dispatch(l -> l.onDescriptorWrite(wrap(gatt), new GattCharacteristic(descriptor.getCharacteristic()).getDescriptor(descriptor.getUuid()), status));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            synchronized (foundDevices) {
                if (name != null && name.toUpperCase().contains("LOKLY") && !foundDevices.contains(device)) {
                    foundDevices.add(device);
                }
            }
        }
    };

    private interface Event {
        void on(Gatt.Listener listener);
    }

    /** Each characteristic event carries the value it had when it happened. */
    private static GattCharacteristic snapshot(BluetoothGattCharacteristic chr) {
        return new GattCharacteristic(chr) {
            final byte[] value = chr.getValue() == null ? null : chr.getValue().clone();

            @Override
            public byte[] getValue() {
                return value;
            }
        };
    }

    private Gatt wrap(BluetoothGatt platformGatt) {
        Gatt current = gatt;
        return current != null && current.getGatt() == platformGatt ? current : new Gatt(platformGatt);
    }

    private void dispatch(final Event event) {
        events.post(() -> {
            List<Gatt.Listener> current;
            synchronized (listenersLock) {
                current = new ArrayList<>(listeners);
            }
            for (Gatt.Listener listener : current) {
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
        disconnect();
        close();
        eventThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** The service of the connected device with this UUID, or null. */
    public GattService getService(UUID uuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getGatt().getService(uuid);
        return service == null ? null : new GattService(service);
    }

    public boolean writeDescriptor(GattDescriptor descriptor) {
        return gatt != null && gatt.getGatt().writeDescriptor(descriptor.getDescriptor());
    }

    public boolean writeCharacteristic(GattCharacteristic characteristic) {
        return gatt != null && gatt.getGatt().writeCharacteristic(characteristic.getCharacteristic());
    }

    /** Writes without response. */
    public boolean writeWithoutResponse(GattCharacteristic characteristic) {
        characteristic.setWriteWithoutResponse();
        return writeCharacteristic(characteristic);
    }

    public void removeListener(Gatt.Listener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    /** Disconnects the current device. */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Closes the current connection. */
    public void close() {
        if (gatt != null) {
            gatt.getGatt().close();
            gatt = null;
        }
    }

    /** Scans for Lokly devices for SCAN_PERIOD_MS, then tells how many were found. */
    public void startScan() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        synchronized (foundDevices) {
            foundDevices.clear();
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
            synchronized (foundDevices) {
                found = foundDevices.size();
            }
            broadcast(found == 0 ? BleState.NOT_FOUND : found == 1 ? BleState.FOUND : BleState.SEVERAL_FOUND);
        }, SCAN_PERIOD_MS);
    }

    private void broadcast(BleState state) {
        sendBroadcast(new Intent(ACTION_BLE_STATE).setPackage(getPackageName()).putExtra("BLESTATE", state));
    }
}
