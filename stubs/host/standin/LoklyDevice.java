/*
 * Stand-in for the Lokly device (see README): a two-chip BLE peripheral (H the host chip, D the
 * device chip) played over Robolectric's Bluetooth shadows. It is bonded under a name holding
 * "LOKLY", offers the ISSC transparent UART and AirPatch services, reassembles the app's writes
 * into frames and answers the Lokly protocol through the app's GATT callback: the RSA session-key
 * exchange of each chip, then AES-GCM frames with rising counters. It keeps its own state: chip
 * modes, versions and UIDs, battery, total space, containers with their keys and files, an
 * optional USB drive (container 1), the timer and the date.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class LoklyDevice {
    public static final String NAME = "LOKLY-0042";
    public static final String ADDRESS = "00:11:22:33:44:55";
    /** The PIN it pairs with. */
    public static final String PIN = "123456";

    static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID TX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID RX = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID AIR_PATCH = UUID.fromString("49535343-6daa-4d02-abf6-19569aca69fe");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final int MTU = 247;
    static final long RESTART_MS = 3000;
    static final int MAX_CONTAINERS = 5;

    // Command codes: family byte, then the command in the family.
    static final int GET_BATTERY_LEVEL = 0x0106, PROVIDE_BATTERY_LEVEL = 0x0107, SHUTDOWN = 0x0104, ACK_SHUTDOWN = 0x0105;
    static final int SET_DATETIME = 0x0201, PROVIDE_DATETIME = 0x0203;
    static final int GET_NEW_SESSION_KEYS_D = 0x0309, GET_NEW_SESSION_KEYS_H = 0x030A;
    static final int PROVIDE_NEW_SESSION_KEYS_BOOT_D = 0x030B, PROVIDE_NEW_SESSION_KEYS_BOOT_H = 0x030C;
    static final int PROVIDE_NEW_SESSION_KEYS_APP_D = 0x030D, PROVIDE_NEW_SESSION_KEYS_APP_H = 0x030E;
    static final int GET_BOOTLOADER_MODE_H = 0x0402, PROVIDE_BOOTLOADER_MODE_H = 0x0403;
    static final int GET_BOOTLOADER_MODE_D = 0x0405, PROVIDE_BOOTLOADER_MODE_D = 0x0406;
    static final int OPEN_CONTAINER = 0x0501, CLOSE_CONTAINER = 0x0502, GET_CONTAINER_INFORMATION = 0x0503;
    static final int PROVIDE_CONTAINER_INFORMATION = 0x0504, GET_TOTAL_USER_SPACE = 0x0505, PROVIDE_TOTAL_USER_SPACE = 0x0506;
    static final int ADD_NEW_CONTAINER = 0x0509, NEW_CONTAINER_ADDED = 0x050A;
    static final int ERASE_CONTAINER_CONTENT = 0x050B, CONTAINER_CONTENT_ERASED = 0x050C;
    static final int RENAME_CONTAINER = 0x050F, CONTAINER_RENAMED = 0x0510, COMMAND_RECEIVED = 0x0514;
    static final int COPY_FILE_DIRECTORY = 0x0601, PROVIDE_STATUS_COPY = 0x0603, GET_STORAGE_CONTENT = 0x0604;
    static final int PROVIDE_STORAGE_CONTENT_FOLDER = 0x0605, PROVIDE_STORAGE_CONTENT_FILE = 0x0606, STORAGE_CONTENT_END = 0x0607;
    static final int DELETE_FILE_DIRECTORY = 0x0608, PROVIDE_DELETE_STATUS = 0x0609;
    static final int EXTERNAL_STORAGE_IS_AVAILABLE = 0x0701, EXTERNAL_STORAGE_DETECTED = 0x0702, EXTERNAL_STORAGE_NOT_PRESENT = 0x0703;
    static final int PROVIDE_TIMER_VALUE = 0x0801, TIMER_VALUE_PROVIDED = 0x0803;
    static final int GET_AUTH_TOKEN_D = 0x0305, PROVIDE_RESPONSE_TOKEN_D = 0x0306, GET_AUTH_TOKEN_H = 0x0307, PROVIDE_RESPONSE_TOKEN_H = 0x0308;
    static final int SET_BOOTLOADER_MODE_H = 0x0401, PUSH_FIRMWARE_H = 0x0407, ACK_PUSH_FIRMWARE_H = 0x0408, ACK_SIGNATURE_FIRMWARE_H = 0x0409;
    static final int PUSH_FIRMWARE_D = 0x040A, ACK_PUSH_FIRMWARE_D = 0x040B, ACK_SIGNATURE_FIRMWARE_D = 0x040C;
    static final Set<Integer> HOST_COMMANDS = new HashSet<>(Arrays.asList(GET_BATTERY_LEVEL, GET_BOOTLOADER_MODE_H,
            EXTERNAL_STORAGE_IS_AVAILABLE, SET_BOOTLOADER_MODE_H, PUSH_FIRMWARE_H, GET_AUTH_TOKEN_H));

    static final int OK = 0, ERROR = 1;
    static final int MOUNTED = 1, DISMOUNTED = 2, CONTAINER_ERROR = 0;
    private static final Charset CP437 = Charset.forName("Cp437");

    /** One chip: its mode, versions, UID, the secret it proves itself with, session keys, and the firmware being pushed. */
    public static final class Chip {
        public boolean bootloader;
        public int[] bootloaderVersion = {1, 0, 0, 0};
        public int[] appVersion = {1, 2, 0, 0};
        public final byte[] uid = new byte[16];
        public byte[] secret = new byte[16];
        final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
        /** A chunk it refuses to write, 0 for none. */
        public int refusedChunk;
        SecretKeySpec rxKey;
        SecretKeySpec txKey;
        byte[] rxIv;
        byte[] txIv;

        byte[] decrypt(byte[] frame) throws Exception {
            long received = counter(frame, 10);
            if (received <= counter(rxIv, 8)) {
                throw new SecurityException("replayed counter " + received);
            }
            byte[] iv = rxIv.clone();
            System.arraycopy(frame, 10, iv, 8, 4);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, rxKey, new GCMParameterSpec(128, iv));
            cipher.updateAAD(frame, 0, 16);
            byte[] payload = cipher.doFinal(frame, 16, frame.length - 16);
            rxIv = iv;
            return payload;
        }

        byte[] encrypt(int command, byte[] payload) throws Exception {
            byte[] padded = Arrays.copyOf(payload, (payload.length + 15) / 16 * 16);
            byte[] frame = header(command, padded.length + 16);
            long next = counter(txIv, 8) + 1;
            for (int i = 0; i < 4; i++) {
                txIv[11 - i] = (byte) (next >> (8 * i));
            }
            System.arraycopy(txIv, 8, frame, 10, 4);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, txKey, new GCMParameterSpec(128, txIv));
            cipher.updateAAD(frame, 0, 16);
            byte[] sealed = cipher.doFinal(padded);
            byte[] out = Arrays.copyOf(frame, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return out;
        }
    }

    /** A folder: sub-folders and files with their sizes. */
    public static final class Folder {
        public final Map<String, Folder> folders = new TreeMap<>();
        public final Map<String, Integer> files = new TreeMap<>();

        Folder copy() {
            Folder copy = new Folder();
            for (Map.Entry<String, Folder> e : folders.entrySet()) {
                copy.folders.put(e.getKey(), e.getValue().copy());
            }
            copy.files.putAll(files);
            return copy;
        }
    }

    /** A container, or with id 1 the USB drive. */
    public static final class Container {
        public final int id;
        public String label;
        public final int offset;
        public final int size;
        public boolean protect;
        public final byte[] key;
        public boolean mounted;
        public Folder root = new Folder();

        Container(int id, String label, int offset, int size, boolean protect, byte[] key) {
            this.id = id;
            this.label = label;
            this.offset = offset;
            this.size = size;
            this.protect = protect;
            this.key = key;
        }
    }

    public final Chip host = new Chip();
    public final Chip device = new Chip();
    public int battery = 80;
    public int totalSpaceMB = 2048;
    public final Map<Integer, Container> containers = Collections.synchronizedMap(new TreeMap<Integer, Container>());
    public int timerSeconds;
    public byte[] dateTime = new byte[7];
    public boolean poweredOn = true;
    /** Out of range, a connection attempt waits until the device comes back. */
    private boolean inRange = true;
    private Runnable pendingConnection;
    /** When set, the session keys it hands out are all zero, as a broken device's would be. */
    public boolean nullKeys;
    /** How many session-key answers it has sent. */
    public volatile int keyAnswers;

    private final SecureRandom random = new SecureRandom();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothDevice bluetoothDevice;
    private Context context;
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic airPatch;

    private final String name;
    private final String address;

    public LoklyDevice() {
        this(NAME, ADDRESS);
    }

    /** Another Lokly, under its own name and address. */
    public LoklyDevice(String name, String address) {
        this.name = name;
        this.address = address;
        for (Chip chip : new Chip[]{host, device}) {
            random.nextBytes(chip.uid);
            random.nextBytes(chip.secret);
        }
    }

    /** The UID as the app and the server write it. */
    public static String uid(Chip chip) {
        return String.format("%032x", new BigInteger(1, chip.uid));
    }

    /** Plugs in a USB drive holding a few files; it shows as container 1. */
    public Container plugUsb() {
        Container usb = new Container(1, "EXTERNAL USB", 0, 1024, false, new byte[32]);
        usb.mounted = true;
        usb.root.files.put("notes.txt", 2048);
        Folder photos = new Folder();
        photos.files.put("beach.jpg", 3 * 1024 * 1024);
        usb.root.folders.put("photos", photos);
        containers.put(1, usb);
        return usb;
    }

    /** A container the device already holds, as one added from another phone. */
    public Container holdContainer(int id, String label, int offset, int size, byte[] key) {
        Container container = new Container(id, label, offset, size, false, key);
        containers.put(id, container);
        return container;
    }

    /** Bonds the device to this phone's adapter, switched on, and answers its connections. */
    public BluetoothDevice bond(Context context) {
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bluetoothDevice = adapter.getRemoteDevice(address);
        shadowOf(bluetoothDevice).setName(name);
        // The bond is set directly, with no pairing and no ACTION_BOND_STATE_CHANGED broadcast,
        // unlike a bond that the platform makes.
        shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bluetoothDevice).setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(bluetoothDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::onNewGatt);
        // It advertises, so LE scans find it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement());
        return bluetoothDevice;
    }

    private ScanResult advertisement() {
        // The result has no scan record, a fixed RSSI of -58 and a timestamp of 0, while a scan
        // result on the platform carries the advertised data.
        return new ScanResult(bluetoothDevice, null, -58, 0);
    }

    /** Sends one advertisement to the scans running now. */
    public void advertise() {
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
        }
    }

    /** Drops the link, as when the phone goes out of range. */
    public void dropLink() {
        if (link != null) {
            shadowOf(link).notifyDisconnection(address);
        }
    }

    /** Goes out of range: the link drops and new connections wait. */
    public synchronized void leave() {
        inRange = false;
        dropLink();
    }

    /** Comes back in range and completes a connection that was waiting. */
    public synchronized void comeBack() {
        inRange = true;
        if (pendingConnection != null) {
            pendingConnection.run();
            pendingConnection = null;
        }
    }

    /** Stops answering, as when the batteries are out. */
    public void remove() {
        poweredOn = false;
        radio.shutdownNow();
    }

    private void onNewGatt(BluetoothGatt gatt) {
        if (!poweredOn) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic patch = new BluetoothGattCharacteristic(AIR_PATCH,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        patch.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        service.addCharacteristic(writable);
        service.addCharacteristic(patch);
        shadow.addDiscoverableService(service);
        BluetoothGattService access = new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        name.setValue(this.name);
        access.addCharacteristic(name);
        shadow.addDiscoverableService(access);
        // As the platform does, a new GATT client starts connecting unless its owner already did.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadow.isConnected() && !shadow.isClosed()) {
                gatt.connect();
            }
        });
        // Notifications are allowed from the start, and notify() delivers them whether or not the
        // app has written the CONFIG descriptor or called setCharacteristicNotification. On the
        // platform, both are needed before notifications arrive.
        shadow.allowCharacteristicNotification(notifying);
        shadow.allowCharacteristicNotification(patch);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                synchronized (LoklyDevice.this) {
                    if (newState == BluetoothProfile.STATE_CONNECTED && !inRange) {
                        pendingConnection = () -> onConnectionStateChange(g, status, newState);
                        return;
                    }
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    radio.execute(() -> {
                        link = g;
                        app = appCallback;
                        tx = notifying;
                        airPatch = patch;
                        received.reset();
                    });
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
                final UUID uuid = chr.getUuid();
                final byte[] value = chr.getValue().clone();
                appCallback.onCharacteristicWrite(g, chr, status);
                radio.execute(() -> receive(uuid, value));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value, int status) {
                // Its name can only be read encrypted: an unbonded phone is asked to pair first.
                if (DEVICE_NAME.equals(chr.getUuid()) && bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    appCallback.onCharacteristicRead(g, chr, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
                    pair();
                } else {
                    appCallback.onCharacteristicRead(g, chr, status);
                }
            }
        });
    }

    /**
     * Pairing with a PIN, as the platform runs it: the phone is asked for the PIN, and the bond is
     * made when it matches.
     */
    private void pair() {
        context.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        new Handler(Looper.getMainLooper()).post(() -> {
            byte[] pin = shadowOf(bluetoothDevice).getPin();
            // The PIN is read only once, on the main looper's next turn after the request
            // broadcast, so a PIN set later is not seen. The platform waits for the PIN before it
            // ends the bonding.
            int bond = pin != null && Arrays.equals(pin, PIN.getBytes()) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
            shadowOf(bluetoothDevice).setBondState(bond);
            // The state goes straight to BOND_BONDED or BOND_NONE, with no BOND_BONDING step, and
            // the broadcast has no EXTRA_PREVIOUS_BOND_STATE, which the platform includes.
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond));
        });
    }

    private void receive(UUID uuid, byte[] value) {
        if (!poweredOn) {
            return;
        }
        if (AIR_PATCH.equals(uuid)) {
            // The AirPatch query: the answer gives the burst size (MTU) and the credits.
            if (value.length > 0 && value[0] == 20) {
                notify(airPatch, new byte[]{0, 20, (byte) (MTU >> 8), (byte) MTU, 8});
            }
            return;
        }
        if (!RX.equals(uuid)) {
            return;
        }
        received.write(value, 0, value.length);
        byte[] buffer = received.toByteArray();
        while (buffer.length >= 16) {
            if ((buffer[0] & 0xff) != 0xAA || (buffer[1] & 0xff) != 0xAA) {
                buffer = new byte[0];
                break;
            }
            int length = 16 + (((buffer[14] & 0xff) << 8) | (buffer[15] & 0xff));
            if (buffer.length < length) {
                break;
            }
            handle(Arrays.copyOf(buffer, length));
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
        }
        received.reset();
        received.write(buffer, 0, buffer.length);
    }

    private void handle(byte[] frame) {
        int command = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        try {
            if (command == GET_NEW_SESSION_KEYS_H || command == GET_NEW_SESSION_KEYS_D) {
                exchangeKeys(command == GET_NEW_SESSION_KEYS_H ? host : device, command == GET_NEW_SESSION_KEYS_H,
                        Arrays.copyOfRange(frame, 16, frame.length));
                return;
            }
            Chip chip = HOST_COMMANDS.contains(command) ? host : device;
            if (chip.rxKey == null) {
                return;
            }
            answer(chip, command, chip.decrypt(frame));
        } catch (Exception e) {
            // A frame that does not decrypt, or replays a counter, is dropped.
        }
    }

    /**
     * Hands the chip's new session keys to the app, encrypted under the RSA modulus it sent:
     * the app-to-chip key and IV, then the chip-to-app key and IV.
     */
    private void exchangeKeys(Chip chip, boolean isHost, byte[] modulus) throws Exception {
        byte[] keys = new byte[64];
        if (!nullKeys) {
            random.nextBytes(keys);
        }
        Arrays.fill(keys, 28, 32, (byte) 0);
        Arrays.fill(keys, 60, 64, (byte) 0);
        chip.rxKey = new SecretKeySpec(Arrays.copyOfRange(keys, 0, 16), "AES");
        chip.rxIv = Arrays.copyOfRange(keys, 16, 28);
        chip.txKey = new SecretKeySpec(Arrays.copyOfRange(keys, 32, 48), "AES");
        chip.txIv = Arrays.copyOfRange(keys, 48, 60);
        PublicKey appKey = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, appKey);
        byte[] sealed = rsa.doFinal(keys);
        int answer = isHost ? (chip.bootloader ? PROVIDE_NEW_SESSION_KEYS_BOOT_H : PROVIDE_NEW_SESSION_KEYS_APP_H)
                : (chip.bootloader ? PROVIDE_NEW_SESSION_KEYS_BOOT_D : PROVIDE_NEW_SESSION_KEYS_APP_D);
        byte[] frame = Arrays.copyOf(header(answer, sealed.length), 16 + sealed.length);
        System.arraycopy(sealed, 0, frame, 16, sealed.length);
        send(frame);
        keyAnswers++;
    }

    private void answer(Chip chip, int command, byte[] data) throws Exception {
        switch (command) {
            case GET_BOOTLOADER_MODE_H:
            case GET_BOOTLOADER_MODE_D: {
                byte[] mode = new byte[32];
                mode[0] = (byte) (chip.bootloader ? 1 : 2);
                for (int i = 0; i < 4; i++) {
                    mode[1 + i] = (byte) chip.bootloaderVersion[i];
                    mode[5 + i] = (byte) chip.appVersion[i];
                }
                System.arraycopy(chip.uid, 0, mode, 16, 16);
                send(chip, command == GET_BOOTLOADER_MODE_H ? PROVIDE_BOOTLOADER_MODE_H : PROVIDE_BOOTLOADER_MODE_D, mode);
                break;
            }
            case GET_BATTERY_LEVEL:
                send(chip, PROVIDE_BATTERY_LEVEL, new byte[]{(byte) battery});
                break;
            case GET_TOTAL_USER_SPACE:
                send(chip, PROVIDE_TOTAL_USER_SPACE, new byte[]{(byte) (totalSpaceMB >> 8), (byte) totalSpaceMB});
                break;
            case EXTERNAL_STORAGE_IS_AVAILABLE: {
                Container usb = containers.get(1);
                if (usb == null) {
                    send(chip, EXTERNAL_STORAGE_NOT_PRESENT, new byte[0]);
                    break;
                }
                byte[] drive = new byte[48];
                drive[0] = OK;
                put(drive, 1, "USB-0001".getBytes(CP437));
                put(drive, 10, "Flash drive".getBytes(CP437));
                put(drive, 27, "Std".getBytes(CP437));
                long blocks = usb.size * 2048L;
                for (int i = 0; i < 4; i++) {
                    drive[35 - i] = (byte) (blocks >> (8 * i));
                }
                drive[36] = 2;
                send(chip, EXTERNAL_STORAGE_DETECTED, drive);
                sendContainerInformation(usb);
                break;
            }
            case PROVIDE_TIMER_VALUE:
                timerSeconds = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                send(device, TIMER_VALUE_PROVIDED, Arrays.copyOf(data, 4));
                break;
            case SET_DATETIME:
                dateTime = Arrays.copyOf(data, 7);
                send(device, PROVIDE_DATETIME, dateTime);
                break;
            case GET_CONTAINER_INFORMATION: {
                Container container = containers.get(data[0] & 0xff);
                if (container != null) {
                    sendContainerInformation(container);
                }
                break;
            }
            case ADD_NEW_CONTAINER:
                acknowledge(command);
                addContainer(data);
                break;
            case OPEN_CONTAINER: {
                acknowledge(command);
                Container container = containers.get(data[0] & 0xff);
                if (container == null) {
                    break;
                }
                boolean keyMatches = container.id == 1 || Arrays.equals(container.key, Arrays.copyOfRange(data, 16, 48));
                container.mounted = keyMatches;
                if (keyMatches && container.id != 1) {
                    container.protect = data[5] == 1;
                }
                sendContainerInformation(container, keyMatches ? MOUNTED : CONTAINER_ERROR);
                break;
            }
            case CLOSE_CONTAINER: {
                acknowledge(command);
                Container container = containers.get(data[0] & 0xff);
                if (container != null) {
                    container.mounted = false;
                    sendContainerInformation(container);
                }
                break;
            }
            case RENAME_CONTAINER: {
                acknowledge(command);
                Container container = keyed(data);
                if (container != null) {
                    container.label = text(Arrays.copyOfRange(data, 6, 16));
                }
                send(device, CONTAINER_RENAMED, new byte[]{(byte) (container != null ? OK : ERROR)});
                break;
            }
            case ERASE_CONTAINER_CONTENT: {
                acknowledge(command);
                Container container = keyed(data);
                if (container != null) {
                    container.root = new Folder();
                }
                send(device, CONTAINER_CONTENT_ERASED, new byte[]{(byte) (container != null ? OK : ERROR), data[0]});
                break;
            }
            case GET_STORAGE_CONTENT:
                listContent(text(data));
                break;
            case COPY_FILE_DIRECTORY: {
                acknowledge(command);
                int sourceLength = ((data[1] & 0xff) << 8 | (data[2] & 0xff)) - 1;
                int destinationLength = ((data[3] & 0xff) << 8 | (data[4] & 0xff)) - 1;
                String source = new String(data, 5, sourceLength, CP437).replace("\\ ", " ");
                String destination = new String(data, 5 + sourceLength + 1, destinationLength, CP437);
                send(device, PROVIDE_STATUS_COPY, new byte[]{(byte) (copy(source, destination) ? OK : ERROR)});
                break;
            }
            case DELETE_FILE_DIRECTORY: {
                acknowledge(command);
                int length = ((data[1] & 0xff) << 8 | (data[2] & 0xff)) - 1;
                String path = new String(data, 3, length, CP437);
                send(device, PROVIDE_DELETE_STATUS, new byte[]{(byte) (delete(path) ? OK : ERROR)});
                break;
            }
            case GET_AUTH_TOKEN_H:
            case GET_AUTH_TOKEN_D: {
                // A fresh token, and the same token encrypted under the chip's secret.
                byte[] answer = new byte[80];
                random.nextBytes(answer);
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chip.secret, "AES"),
                        new javax.crypto.spec.IvParameterSpec(Arrays.copyOf(answer, 16)));
                System.arraycopy(aes.doFinal(answer, 48, 32), 0, answer, 16, 32);
                send(chip, command == GET_AUTH_TOKEN_H ? PROVIDE_RESPONSE_TOKEN_H : PROVIDE_RESPONSE_TOKEN_D, answer);
                break;
            }
            case SET_BOOTLOADER_MODE_H:
                // Both chips restart in the mode asked for, which takes a moment and drops the link.
                host.bootloader = device.bootloader = data[0] == 1;
                for (Chip restarted : new Chip[]{host, device}) {
                    restarted.rxKey = null;
                    restarted.firmware.reset();
                }
                Thread.sleep(RESTART_MS);
                dropLink();
                break;
            case PUSH_FIRMWARE_H:
            case PUSH_FIRMWARE_D:
                pushFirmware(chip, command == PUSH_FIRMWARE_H, data);
                break;
            case SHUTDOWN:
                send(device, ACK_SHUTDOWN, new byte[0]);
                poweredOn = false;
                for (Container container : containers.values()) {
                    container.mounted = container.id == 1;
                }
                dropLink();
                break;
            default:
                break;
        }
    }

    /**
     * Writes one firmware chunk (Firmware layout) and acknowledges it; after the last one the
     * image's hash is checked and the chip runs the new version.
     */
    private void pushFirmware(Chip chip, boolean isHost, byte[] chunk) throws Exception {
        int number = chip.firmware.size() / Firmware.CHUNK + 1;
        boolean written = chip.bootloader && number != chip.refusedChunk;
        if (written) {
            chip.firmware.write(chunk, 0, Firmware.CHUNK);
        }
        send(chip, isHost ? ACK_PUSH_FIRMWARE_H : ACK_PUSH_FIRMWARE_D,
                new byte[]{(byte) (written ? 1 : 0), (byte) (number >> 8), (byte) number});
        byte[] image = chip.firmware.toByteArray();
        if (!written || image.length < Firmware.CHUNK || image.length / Firmware.CHUNK < Firmware.chunks(image)) {
            return;
        }
        byte[] signature = new byte[16];
        if (Firmware.verify(image)) {
            chip.appVersion = Firmware.version(image);
            signature[0] = 1;
        }
        for (int i = 0; i < 4; i++) {
            signature[1 + i] = (byte) chip.bootloaderVersion[i];
            signature[5 + i] = (byte) chip.appVersion[i];
        }
        chip.firmware.reset();
        send(chip, isHost ? ACK_SIGNATURE_FIRMWARE_H : ACK_SIGNATURE_FIRMWARE_D, signature);
    }

    private void addContainer(byte[] data) throws Exception {
        int id = data[0] & 0xff;
        String label = text(Arrays.copyOfRange(data, 1, 11));
        int offset = ((data[11] & 0xff) << 8) | (data[12] & 0xff);
        int size = ((data[13] & 0xff) << 8) | (data[14] & 0xff);
        int used = 0;
        int count = 0;
        for (Container container : containers.values()) {
            if (container.id != 1) {
                used += container.size;
                count++;
            }
        }
        byte[] answer = new byte[48];
        if (size <= 0 || used + size > totalSpaceMB || count >= MAX_CONTAINERS || containers.containsKey(id) || id < 2) {
            answer[0] = ERROR;
        } else {
            byte[] key = new byte[32];
            random.nextBytes(key);
            Container container = new Container(id, label, offset, size, data[15] == 1, key);
            containers.put(id, container);
            System.arraycopy(data, 1, answer, 1, 15);
            System.arraycopy(key, 0, answer, 16, 32);
        }
        send(device, NEW_CONTAINER_ADDED, answer);
    }

    /** The container whose id and key a 48-byte command names, or null. */
    private Container keyed(byte[] data) {
        Container container = containers.get(data[0] & 0xff);
        return container != null && container.mounted && Arrays.equals(container.key, Arrays.copyOfRange(data, 16, 48))
                ? container : null;
    }

    private void listContent(String path) throws Exception {
        Folder folder = folder(path);
        if (folder == null) {
            send(device, STORAGE_CONTENT_END, new byte[]{ERROR});
            return;
        }
        for (String name : folder.folders.keySet()) {
            send(device, PROVIDE_STORAGE_CONTENT_FOLDER, entry(0, name));
        }
        for (Map.Entry<String, Integer> file : folder.files.entrySet()) {
            send(device, PROVIDE_STORAGE_CONTENT_FILE, entry(file.getValue(), file.getKey()));
        }
        send(device, STORAGE_CONTENT_END, new byte[]{OK});
    }

    private static byte[] entry(int size, String name) {
        byte[] nameBytes = name.getBytes(CP437);
        byte[] entry = new byte[4 + nameBytes.length + 1];
        for (int i = 0; i < 4; i++) {
            entry[3 - i] = (byte) (size >> (8 * i));
        }
        System.arraycopy(nameBytes, 0, entry, 4, nameBytes.length);
        return entry;
    }

    /** The mounted container a path "id:/a/b" starts in, or null. */
    private Container container(String path) {
        int colon = path.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            Container container = containers.get(Integer.parseInt(path.substring(0, colon)));
            return container != null && container.mounted ? container : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String[] segments(String path) {
        String rest = path.substring(path.indexOf(':') + 1);
        return Arrays.stream(rest.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private Folder folder(String path) {
        Container container = container(path);
        if (container == null) {
            return null;
        }
        Folder folder = container.root;
        for (String segment : segments(path)) {
            folder = folder.folders.get(segment);
            if (folder == null) {
                return null;
            }
        }
        return folder;
    }

    private boolean copy(String source, String destination) {
        Container target = container(destination);
        String[] from = segments(source);
        String[] to = segments(destination);
        if (target == null || target.protect || from.length == 0 || to.length == 0) {
            return false;
        }
        Folder sourceParent = folder(source.substring(0, source.lastIndexOf('/') + 1));
        Folder targetParent = folder(destination.substring(0, destination.lastIndexOf('/') + 1));
        if (sourceParent == null || targetParent == null) {
            return false;
        }
        String name = from[from.length - 1];
        String newName = to[to.length - 1];
        if (sourceParent.folders.containsKey(name)) {
            targetParent.folders.put(newName, sourceParent.folders.get(name).copy());
        } else if (sourceParent.files.containsKey(name)) {
            targetParent.files.put(newName, sourceParent.files.get(name));
        } else {
            return false;
        }
        return true;
    }

    private boolean delete(String path) {
        Container container = container(path);
        String[] segments = segments(path);
        if (container == null || container.protect || segments.length == 0) {
            return false;
        }
        Folder parent = folder(path.substring(0, path.lastIndexOf('/') + 1));
        String name = segments[segments.length - 1];
        return parent != null && (parent.folders.remove(name) != null | parent.files.remove(name) != null);
    }

    private void acknowledge(int command) throws Exception {
        send(device, COMMAND_RECEIVED, new byte[]{(byte) (command >> 8), (byte) command});
    }

    private void sendContainerInformation(Container container) throws Exception {
        sendContainerInformation(container, container.mounted ? MOUNTED : DISMOUNTED);
    }

    private void sendContainerInformation(Container container, int status) throws Exception {
        byte[] information = new byte[16];
        information[0] = (byte) container.id;
        information[1] = (byte) status;
        send(device, PROVIDE_CONTAINER_INFORMATION, information);
    }

    private void send(Chip chip, int command, byte[] payload) throws Exception {
        send(chip.encrypt(command, payload));
    }

    /** Notifies a frame in MTU-sized pieces. */
    private void send(byte[] frame) {
        // Pieces are always MTU − 3 = 244 bytes, whether or not the app negotiated an MTU; a
        // 600-byte frame goes out as 244, 244 and 112. A platform link carries 20-byte
        // notifications until requestMtu raises the MTU.
        for (int i = 0; i < frame.length; i += MTU - 3) {
            notify(tx, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + MTU - 3)));
        }
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (app == null || link == null) {
            return;
        }
        characteristic.setValue(value);
        app.onCharacteristicChanged(link, characteristic);
    }

    static byte[] header(int command, int length) {
        byte[] header = new byte[16];
        header[0] = (byte) 0xAA;
        header[1] = (byte) 0xAA;
        header[2] = (byte) (command >> 8);
        header[3] = (byte) command;
        header[14] = (byte) (length >> 8);
        header[15] = (byte) length;
        return header;
    }

    static long counter(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    private static void put(byte[] target, int offset, byte[] value) {
        System.arraycopy(value, 0, target, offset, value.length);
    }

    private static String text(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, CP437).trim();
    }
}
