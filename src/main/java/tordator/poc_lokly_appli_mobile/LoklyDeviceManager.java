/*
 * Runs one BLE session with a device that has two sides: a host side, which uses the H cipher
 * methods, and a device side, which uses the D ones. Both sides share one transparent RX/TX
 * characteristic pair, and a burst characteristic sets how large each written piece may be.
 * Outgoing commands are encrypted by SessionCipher, cut into pieces by writeData on a dedicated
 * write thread, and fed one GATT write at a time through a TransactionQueue. Incoming
 * notifications go to GattCallbacks; processReceivedBuffer reassembles them into frames and
 * dispatches each frame by command code to the on... handlers. The steps must run in this order:
 * service discovery, burst setup, RSA key exchange with the host and then the device, mode queries
 * of host and device, and only then container, storage, timer and update commands. Results reach
 * the UI through the ChannelControl listener and a few static fields, and a disconnect countdown
 * with alarms shuts the device down when it expires.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.preference.PreferenceManager;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.issc.GattUuids;
import com.issc.gatt.Gatt;
import com.issc.gatt.GattCharacteristic;
import com.issc.gatt.GattDescriptor;
import com.issc.gatt.GattService;
import com.issc.impl.AirPatchTransmitter;
import com.issc.impl.GattTransaction;
import com.issc.impl.LeService;
import com.issc.util.LogUtil;
import com.issc.util.TransactionQueue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.activities.CopyActivity;
import tordator.poc_lokly_appli_mobile.activities.LoklyApplication;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

/**
 * Implements TransactionQueue.Consumer so the queue hands each GattTransaction back to onTransact,
 * which performs the actual GATT write. Each constructor stores the new manager in the static
 * instance returned by getInstance, so other code always reaches the most recently built manager.
 */
public final class LoklyDeviceManager implements TransactionQueue.Consumer {
    private static final int NOTIFY_ID = 11;

    /**
     * Last countdown text in the timer_format resource. It is static so a screen opened later can
     * show the value before the next tick arrives. It starts as 00:00 and is updated on every tick
     * while a listener is attached.
     */
    public static String remainingTime = "00:00";
    /**
     * Container progression percentage from the last PROVIDE_CONTAINER_PROGRESSION frame, read
     * from payload byte 0 as an unsigned value in 0..255.
     */
    public static int progress = 0;
    /**
     * While true, PROVIDE_CONTAINER_INFORMATION frames are ignored completely, so the device
     * cannot overwrite the locally held container state.
     */
    public static boolean containersDirty;
    /**
     * Copy bookkeeping. Each PROVIDE_STATUS_COPY frame increments copyDone, and both counters go
     * back to zero once copyDone equals copyTotal while the context is a CopyActivity. Nothing in
     * this class sets copyTotal.
     */
    public static int copyTotal;
    public static int copyDone;
    /**
     * Raised when a countdown alarm sound starts and lowered when a countdown finishes.
     */
    public static boolean alarmPlaying;
    /**
     * Acknowledgement counters indexed by the 16-bit command code that a COMMAND_RECEIVED payload
     * echoes. Each entry is a signed byte, so after 127 increments it wraps to -128.
     */
    public static byte[] commandCounters = new byte[65535];
    public static Boolean pendingFlag = false;
    /**
     * Incoming frames arrive as notifications on TRANSPARENT_RX. processReceivedBuffer consumes
     * them once startPolling has enabled notification on this characteristic.
     */
    private GattCharacteristic characteristicRx;
    /**
     * Target of every GattTransaction that writeData builds. Both characteristic fields stay null
     * until onServicesDiscovered finds the transparent service.
     */
    private GattCharacteristic characteristicTx;
    /**
     * Bound LeService. onServiceConnected sets it and finalizeConnection clears it. Most GATT
     * calls go through it, so they only work after the binding has completed.
     */
    public LeService service;
    public Gatt gatt;
    public String hostBootloaderVersion = "V0.0.0.0";
    public String deviceBootloaderVersion = "V0.0.0.0";
    public String hostAppVersion = "V0.0.0.0";
    public String deviceAppVersion = "V0.0.0.0";
    /**
     * UI callback target. Every call through it is guarded by a null check, so the manager keeps
     * working with no screen attached.
     */
    public ChannelControl listener;
    public Context context;
    /**
     * Queue of pending GATT writes. Its monitor is held whenever pieces are added or a finished
     * write is reported, because both the write thread and the BLE callbacks touch it.
     */
    public TransactionQueue transport;
    public Gatt.Listener protocolCallback;
    public BleServiceConnection connection;
    /**
     * Holds the RSA key pair used for the key exchange and the AES session keys for host (H) and
     * device (D). encryptH and encryptD frame and encrypt outgoing commands; decryptH and decryptD
     * open incoming ones.
     */
    public SessionCipher crypto;
    public BluetoothDevice bluetoothDevice;
    /**
     * Container list for the connected device. It is built from the device name, or taken from
     * ContainerManager.getInstance() in setBluetoothDevice.
     */
    public ContainerManager containers;
    /**
     * Battery-level poll, rescheduled when the device reports application mode. A cancelled
     * java.util.Timer cannot be scheduled again, so this field is always replaced after cancel.
     */
    public Timer refreshTimer = new Timer();
    /**
     * The single repeating request timer of the handshake. It resends GET_NEW_SESSION_KEYS_H, then
     * the device key request, then the host and device mode queries, each every pollIntervalMs,
     * until the matching reply cancels it.
     */
    public Timer sessionTimer = new Timer();
    MediaPlayer player;
    Vibrator vibrator;
    /**
     * Downloaded firmware image. Its length must be an exact multiple of chunkSize; otherwise
     * every chunk push and every ack reports -1 to onFotaState.
     */
    byte[] firmware;

    /**
     * Static, so isHostInBootloaderMode can report the host mode without an instance. It starts
     * true and is then set by the host's key-exchange command and by its mode reply.
     */
    private static boolean hostInBootloaderMode = true;
    boolean deviceInBootloaderMode = true;
    /**
     * UIDs as 32 lowercase hex digits, taken from the mode replies. They are placed in the update
     * and authenticity URLs, so a request made before those replies carries an empty uid.
     */
    String hostUid = "";
    String deviceUid = "";
    String serverUrl = "https://203.0.113.10";
    /**
     * Firmware chunk length in bytes. Chunk n covers bytes 4128*(n-1) up to 4128*n; for example,
     * chunk 3 spans 8256..12384.
     */
    int chunkSize = 4128;
    int batteryLevel = 0;
    /**
     * Cleared when a storage listing adds an entry. Set again when the device reports application
     * mode or when a container is dismounted.
     */
    boolean containersUpToDate = true;
    /**
     * Path last requested for a listing. It is attached to each KeyEntry built from listing
     * replies, and onDeleteStatus uses it to decide whether to list again.
     */
    public String selectedKey = null;
    public boolean updateConfirmed = false;
    public boolean unbindFailed = false;
    private static LoklyDeviceManager instance;
    private long hostAppVersionNumber = 0;
    private long deviceAppVersionNumber = 0;
    private Calendar lastActivity = null;
    /**
     * Raised when a descriptor write fails with insufficient authentication. The next connection
     * state change then either reconnects or redoes the setup instead of the normal handling.
     */
    private boolean discoveryPending = false;
    List<Integer> receiveBuffer = new ArrayList<>();
    /**
     * Holds -1 until PROVIDE_TOTAL_USER_SPACE arrives, and getFreeSpaceMB returns -1 while it
     * does.
     */
    private int totalSpaceMB = -1;
    /**
     * Period of every sessionTimer request. All of these schedules use an initial delay of 0, so
     * the first request goes out immediately and then repeats every 5 s.
     */
    private int pollIntervalMs = 5000;
    /**
     * Single background thread behind writeData. Frames are split and queued strictly in call
     * order and never interleave. finalizeConnection quits this thread.
     */
    private HandlerThread writeThread;
    private Handler writeHandler;
    private List<GattService> gattServices;
    /**
     * Tracks the burst characteristic: whether its setup was sent, plus the burst size and credits
     * the peer granted. It is recreated after a reconnection caused by bonding, so the setup runs
     * again.
     */
    private AirPatchTransmitter burstTransmitter;
    private AirPatchTransmitter.Listener burstCallback;
    private boolean vibrating = false;
    private boolean connected = false;
    /**
     * Static, so a running countdown outlives a new manager instance. While it is non-null,
     * startDisconnectCountdown does not start a second countdown.
     */
    static CountDownTimer disconnectTimer;
    private Ringtone ringtone;

    /**
     * Byte counters of completed characteristic writes, split by GATT status. onWriteComplete
     * zeroes them 3 s after the queue drains.
     */
    int writeSuccessCount = 0;
    int writeFailCount = 0;
    int writeTotalCount = 0;

    /**
     * Cancelled when STORAGE_CONTENT_END arrives or when addContainer refuses a request. Each
     * cancel is skipped while this field is null.
     */
    private AlertDialog pendingDialog;
    /**
     * Builds a manager with no target device. LeService is started but not bound, so service stays
     * null until rebindService binds it. The write thread starts immediately, so writeData can
     * already be posted before any connection exists.
     */
    public LoklyDeviceManager(Context context) {
        this.context = context;
        context.startService(new Intent(context,LeService.class));
        transport = new TransactionQueue(this);
        gattServices = new ArrayList<GattService>();
        protocolCallback = new GattCallbacks();
        connection = new BleServiceConnection();
        burstTransmitter = new AirPatchTransmitter();
        burstCallback = new AirPatchTransmitter.Listener() {
        };
        burstTransmitter.listener = burstCallback;
        writeThread = new HandlerThread("writeThread");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());
        crypto = new SessionCipher();
        startDisconnectCountdown();
        connected = false;
        instance = this;
    }


    /**
     * Builds a manager for a known device. startService comes before bindService because the bind
     * passes flag 0 instead of BIND_AUTO_CREATE, and such a bind only connects to a service that
     * is already running. BleServiceConnection then connects or resumes the link, and the
     * container list is keyed by the device name.
     */
    public LoklyDeviceManager(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
        context.startService(new Intent(context,LeService.class));
        transport = new TransactionQueue(this);
        gattServices = new ArrayList<GattService>();
        protocolCallback = new GattCallbacks();
        connection = new BleServiceConnection();
        burstTransmitter = new AirPatchTransmitter();
        burstCallback = new AirPatchTransmitter.Listener() {
        };
        burstTransmitter.listener = burstCallback;
        writeThread = new HandlerThread("writeThread");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());
        context.bindService(new Intent(context,LeService.class), connection, 0);
        crypto = new SessionCipher();
        this.containers = new ContainerManager(bluetoothDevice.getName());
        startDisconnectCountdown();
        connected = false;
        instance = this;
    }

    /**
     * Tells the listener that the version fields changed. Called after every mode reply and
     * signature reply, and when an update download fails.
     */
    private void notifyUpdateCheckDone() {
        if (listener != null) {
            listener.onUpdateVersions();
        }
    }

    /**
     * Calls listener.onFotaPush. Used when device session keys arrive from the bootloader, or
     * arrive in application mode while the host is still in its bootloader.
     */
    private void notifyUpdateCancelled() {
        if (listener != null) {
            listener.onFotaPush();
        }
    }

    /**
     * Replaces sessionTimer with a timer that sends GET_BOOTLOADER_MODE_H under the host keys
     * immediately and then every pollIntervalMs. Callers cancel the previous timer first, because
     * its reference is lost here and it would keep firing. onBootloaderModeHost cancels this timer
     * once the reply arrives.
     */
    private void startHostKeepAlive() {
        sessionTimer = new Timer();
        TimerTask sessionTask = new TimerTask() {
            public final void run() {
                byte[] data = new byte[]{};
                try {
                    byte[] packedDataH = crypto.encryptH(CommandCode.GET_BOOTLOADER_MODE_H, data);
                    writeData(packedDataH);
                    LogUtil.d("ASK BOOTLOADER MODE FROM HOST !");
                } catch (Exception e) {
                    // An encryption failure skips only this round; the timer tries again at the
                    // next interval.
                    LogUtil.i("Bad TAG, padding ?");
                    return;
                }

            }
        };
        sessionTimer.scheduleAtFixedRate(sessionTask, 0, pollIntervalMs);
    }

    /**
     * Same as the host variant, but sends GET_BOOTLOADER_MODE_D under the device keys. It starts
     * once the host has reported its mode, and onBootloaderModeDevice cancels it.
     */
    private void startDeviceKeepAlive() {
        sessionTimer = new Timer();
        TimerTask sessionTask = new TimerTask() {
            public final void run() {
                byte[] data = new byte[]{};
                try {
                    byte[] packedDataD = crypto.encryptD(CommandCode.GET_BOOTLOADER_MODE_D, data);
                    writeData(packedDataD);
                    LogUtil.d("ASK BOOTLOADER MODE FROM DEVICE ! : " + toHexString(packedDataD));
                } catch (Exception e) {
                    LogUtil.i("Bad TAG, padding ?");
                    return;
                }

            }
        };
        sessionTimer.scheduleAtFixedRate(sessionTask, 0, pollIntervalMs);
    }

    /**
     * Sends the device a GET_NEW_SESSION_KEYS_D request carrying the 256-byte RSA modulus,
     * repeated every pollIntervalMs until a device key reply stops it. The frame is built in plain
     * form because no device key exists yet. It reuses crypto.rsaKeyPair, so startPolling must
     * have generated that pair first.
     */
    private void sendRsaPublicKey() {
        sessionTimer = new Timer();
        TimerTask sessionTask = new TimerTask() {
            public final void run() {
                // A 2048-bit modulus has its top bit set, so BigInteger.toByteArray returns 257
                // bytes. The loop copies bytes 1..256 into exactly 256.
                byte[] pubKeyRaw = ((RSAPublicKey) crypto.rsaKeyPair.getPublic()).getModulus().toByteArray();
                byte[] pubKeyModulus = new byte[256];
                for (int i = 0, cpt = 1; i < pubKeyModulus.length; i++, cpt++) {
                    pubKeyModulus[i] = pubKeyRaw[cpt]; // skip the leading sign byte of the modulus
                }
                // 272 bytes is a 16-byte header plus the 256-byte payload. Bytes 0-1 hold the 0xAA
                // marker, bytes 2-3 the command code with the high byte first, and bytes 14-15 the
                // payload length; bytes 4-13 stay zero.
                byte[] dataNew = new byte[272];
                dataNew[0] = (byte) 0xAA;
                dataNew[1] = (byte) 0xAA;
                dataNew[2] = CommandCode.GET_NEW_SESSION_KEYS_D.getHigh();
                dataNew[3] = CommandCode.GET_NEW_SESSION_KEYS_D.getLow();
                dataNew[14] = 1; // payload length 256
                dataNew[15] = 0;
                for (int i = 0, cpt = 16; i < pubKeyModulus.length; i++, cpt++) {
                    dataNew[cpt] = pubKeyModulus[i];
                }
                LogUtil.d("Rsa Public key Device: " + toHexString(dataNew));
                writeData(dataNew);
            }
        };
        sessionTimer.scheduleAtFixedRate(sessionTask, 0, pollIntervalMs);
    }

    /**
     * Starts the auto-disconnect countdown with its alarm, but only when all of these hold: the
     * first start is complete, no countdown exists yet, and a service.ContainerManager instance
     * exists that is not switching mode. The alarm sound and a 1 s vibration begin immediately.
     * The CountDownTimer is created through the main looper, so its ticks arrive on the UI thread.
     */
    private void startDisconnectCountdown() {
        if (!isFirstStart()) {
            if (disconnectTimer == null && tordator.poc_lokly_appli_mobile.service.ContainerManager.instance != null && !tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting) // exclure l'upgrade logiciel et le mode de prog
            {
                String path = "android.resource://" + context.getPackageName() + "/raw/discrete_alarm";
            // The shared MediaPlayer loops the discrete alarm on the ring stream. If it fails to
            // load or start, the error is only printed and the countdown still starts.
            player = LoklyApplication.getMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_RING);
            alarmPlaying = true;
            try {
                player.setDataSource(context, Uri.parse(path));
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                System.out.println(e);
            }
            vibrator = LoklyApplication.initVibrator();
            if (vibrator != null) {
                // VibrationEffect exists from API 26 (O). Older releases use the millisecond
                // overload for the same 1 s pulse.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(1000);
                }
            }

            // Get the timeout stored in seconds
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("myTimerForBLEDisconnecting init");
                    // The delay from TimeUtils is in seconds, so it is multiplied by 1000 and
                    // ticks once per second. For example, a 600 s delay counts down from 600000
                    // ms.
                    disconnectTimer = new CountDownTimer(TimeUtils.getDisconnectionDelay(context) * 1000, 1000) {

                        public void onTick(long l) {
                            // Each tick is split into hours, minutes and seconds; for example,
                            // 3725 s gives 1, 2 and 5.
                            long sec = l / 1000;
                            long[] time = TimeUtils.splitDuration(sec);
                            long hours = time[0];
                            long minutes = time[1];
                            long seconds = time[2];
                            // Exactly at 00:00:30 the discrete alarm stops and the looping closing
                            // alarm takes over.
                            if (hours == 0 && minutes == 0 && seconds == 30) {
                                stopAlarm();
                                playClosingAlarm();
                            }

                            // While the app is in the background, each tick pushes the remaining
                            // time as a notification. The all-zero tick is excluded, so no
                            // 00:00:00 notification is ever posted.
                            if (!LoklyApplication.isActive() && (hours != 0 || minutes != 0 || seconds != 0)) {
                                showDisconnectNotification(String.format(context.getString(R.string.timer_format), hours, minutes, seconds));
                            }

                            // remainingTime is only updated while a listener exists, so it holds
                            // the value of the last tick a UI saw.
                            if (listener != null) {
                                remainingTime = String.format(context.getString(R.string.timer_format), hours, minutes, seconds);
                                listener.onTick(String.format(context.getString(R.string.timer_format), hours, minutes, seconds));
                            }
                            LogUtil.i("seconds remaining: " + sec);
                        }

                        // On expiry the steps run in this order: shut the device down, tear the
                        // link down, clear the display, and mark the next start as a first start
                        // so no countdown begins until application mode is reached again. Then the
                        // shared service.ContainerManager is dropped and the activity closed. A
                        // throwable stops the remaining steps and is only printed.
                        public void onFinish() {
                            try {
                                alarmPlaying = false;
                                shutdownLokly();
                                finalizeConnection();
                                if (listener != null)
                                    listener.onTick("");
                                saveFirstStart(true);
                                tordator.poc_lokly_appli_mobile.service.ContainerManager.instance=null;
                                if (context instanceof Activity)
                                    ((Activity) context).finish();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            LogUtil.i("To late");
                        }
                    };


                    disconnectTimer.start();
                }
            });
        }
    }
    }

    /**
     * Finds the transparent RX/TX characteristics and the burst characteristic, and returns
     * quietly if any is missing or the BluetoothGatt is gone. On the first pass it enables
     * notifications through the burst descriptor and writes the one-byte command 20. The reply to
     * that command, checked in onCharacteristicChanged, sets the burst size and credits. setUp
     * stops a repeated discovery from sending the setup twice.
     */
    private void onServicesDiscovered() {
        LogUtil.d(" onDiscovered ActivityTransparent");
        String output = "Issue to find all bluetooth service";
        GattService rxService = service.getService(GattUuids.TRANSPARENT_SERVICE);
        GattService airPatchService = service.getService(GattUuids.AIR_PATCH_SERVICE);
        if (rxService == null || airPatchService == null) {
            LogUtil.d(output);
            return;
        }
        characteristicRx = rxService.getCharacteristic(GattUuids.TRANSPARENT_RX);
        characteristicTx = rxService.getCharacteristic(GattUuids.TRANSPARENT_TX);
        GattCharacteristic airPatchCharacteristic = airPatchService.getCharacteristic(GattUuids.AIR_PATCH_CHARACTERISTIC);
        LogUtil.d(String.format("found Tx:%b, Rx:%b, AirPatch:%b", characteristicRx != null, characteristicTx != null,
                airPatchCharacteristic != null));
        if (characteristicRx == null || characteristicTx == null || airPatchCharacteristic == null) {
            LogUtil.d(output);
            return;
        }
        BluetoothGatt gatt = service.gatt.getGatt();
        if (gatt == null) {
            output = "gatt is null why ?";
            LogUtil.d(output);
            return;
        }
        BluetoothGattCharacteristic chr = airPatchCharacteristic.getCharacteristic();
        if (chr != null) {
            AirPatchTransmitter t = burstTransmitter;
            t.characteristic = chr;
            t.gatt = gatt;
            if (!t.setUp) {
                if (t.characteristic != null) {
                    t.gatt.setCharacteristicNotification(t.characteristic, true);
                    BluetoothGattDescriptor desc = t.characteristic.getDescriptor(AirPatchTransmitter.CLIENT_CHARACTERISTIC_CONFIG);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    t.write(desc);
                    t.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    byte[] buf = new byte[]{20};
                    t.write(t.new Command(t.characteristic, buf));
                }
                t.setUp = true;
            }
        }
    }

    /**
     * Formats each byte as unsigned two-digit uppercase hex followed by a separator. For example,
     * {10, -1} gives "0x0A, 0xFF, ", and an empty array gives an empty string.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder ss = new StringBuilder();
        for (byte datum : bytes) {
            ss.append(String.format("0x%02X, ", datum & 0xFF));
        }
        return ss.toString();
    }

    /**
     * Only logs the date and time the device reports, and only for a 16-byte payload in the
     * SET_DATETIME layout: hour, minute, second, day, month, two-digit year, weekday. Other
     * lengths are ignored.
     */
    private static void onDateTimeProvided(byte[] packedData) {
        List<Integer> in = new
                ArrayList<>();
        for (byte b : packedData) {
            in.add(b & 0xff);
        }
        if (packedData.length == 16) {
            int Heure = in.get(0);
            int Minute = in.get(1);
            int Seconde = in.get(2);
            int Jour = in.get(3);
            int Mois = in.get(4);
            int Annee = in.get(5);
            int Jour_Semaine = in.get(6);
            LogUtil.i("Lokly set date and time to : " + Heure + ":" + Minute + ":" + Seconde + " "
                    + Jour + "/" + Mois + "/" + Annee);

        }
    }

    public static void setPendingFlag(Boolean pendingFlag) {
        LoklyDeviceManager.pendingFlag = pendingFlag;
    }

    /**
     * Posts or updates the countdown notification. Reusing NOTIFY_ID replaces the previous
     * notification on each tick, and setOnlyAlertOnce limits the sound to the first post. Tapping
     * the notification brings MainActivity back to the top of its task.
     */
    private void showDisconnectNotification(String text) {

        String openText = context.getResources().getString(R.string.finish_inf);
        String closeText = context.getResources().getString(R.string.continue_action);
        Notification.Builder builder1 = new Notification.Builder(context.getApplicationContext());
        builder1.setSmallIcon(R.drawable.logo_red);
        builder1.setOnlyAlertOnce(true);
        builder1.setContentTitle(context.getString(R.string.auto_lock_disconnected));
        builder1.setContentText(text);
        builder1.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                0);
        builder1.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both broadcast actions share request code 12345. Their PendingIntents still stay
        // separate because the intents differ in action.
        Intent closeIntent = new Intent();
        closeIntent.setAction("continue");
        PendingIntent pendingIntentClose =
                PendingIntent.getBroadcast(context, 12345,
                        closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder1.addAction(R.drawable.icn_unlock_cancel, closeText, pendingIntentClose);
        Intent openIntent = new Intent();
        openIntent.setAction("finish");
        PendingIntent pendingIntentOpen =
                PendingIntent.getBroadcast(context, 12345,
                        openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder1.addAction(R.drawable.icn_unlock_ignore, openText, pendingIntentOpen);
        // Builds the notification and issues it.
        if (mNotifyMgr != null)
            mNotifyMgr.notify(NOTIFY_ID, builder1.build());
    }

    /**
     * Switches the countdown to its final alarm. The old player is reset, and the shared player
     * loops closing_alarm on the ring stream. From API 26 the vibrator repeats the pattern 400 ms
     * on, 200 ms off, 400 ms on until cancelled; older releases get one 1 s pulse. player must
     * already be set by startDisconnectCountdown.
     */
    private void playClosingAlarm() {

        String path = "android.resource://" + context.getPackageName() + "/raw/closing_alarm";

        player.reset();
        player = LoklyApplication.getMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_RING);
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.discrete_alarm);
        alarmPlaying = true;
        try {
            player.setDataSource(context, Uri.parse(path));
            player.setLooping(true);
            player.prepare();
            player.start();
            afd.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            long[] pattern = {0, 400, 200, 400};
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(1000);
            }
        }
    }

    static void onContextChanged() {
    }

    /** Reads the whole response of url, one unsigned value per byte; the stream is closed on a read error too. */
    static List<Integer> download(URL url) throws IOException {
        List<Integer> in = new ArrayList<>();
        InputStream input = url.openStream();
        try (DataInputStream dis = new DataInputStream(input)) {
            byte[] buffer = new byte[1024];
            int length;

            while ((length = dis.read(buffer)) > 0) {
                byte[] chunk = Arrays.copyOfRange(buffer, 0, length);
                for (byte aChunk : chunk) {
                    in.add(aChunk & 0xff);
                }
            }
        }
        return in;
    }

    /**
     * Narrows each 0..255 value back to a signed byte with the same bits, so 255 becomes -1. For
     * values outside 0..255 only the low 8 bits are kept.
     */
    static byte[] toByteArray(List<Integer> array) {
        byte[] bytes = new byte[array.size()];
        int i = 0;
        for (Integer aByte : array) {
            bytes[i++] = aByte.byteValue();
        }
        return bytes;
    }

    /**
     * Also returns true for an empty array. onNewContainerAdded uses it to refuse a reply whose 32
     * key bytes are all zero.
     */
    private static boolean isAllZero(byte[] data) {
        for (byte aData : data) {
            if (aData != 0) return false;
        }
        return true;
    }

    /**
     * Turns "a-b-c-d,e-f-g-h" into two numbers of the form a*256^3+b*256^2+c*256+d. For example,
     * "1-2-3-4,1-2-3-5" gives {16909060, 16909061}. Any other shape, or a value outside 1..2^32,
     * leaves {0, 0}, which checkVersionOnline treats as an error; non-numeric parts throw
     * NumberFormatException.
     */
    public static long[] parseVersionRange(String versionRange) {
        String[] ranges = versionRange.split(",");
        long[] out = new long[]{0, 0};
        if (ranges.length == 2) {
            String[] argMin = ranges[0].split("-");
            String[] argMax = ranges[1].split("-");
            if (argMin.length == 4 && argMax.length == 4) {
                long minVer = (long) (Integer.parseInt(argMin[0]) * Math.pow(256, 3) + Integer.parseInt(argMin[1]) * Math.pow(256, 2) + Integer.parseInt(argMin[2]) * 256 + Integer.parseInt(argMin[3]) * 1);
                long maxVer = (long) (Integer.parseInt(argMax[0]) * Math.pow(256, 3) + Integer.parseInt(argMax[1]) * Math.pow(256, 2) + Integer.parseInt(argMax[2]) * 256 + Integer.parseInt(argMax[3]) * 1);
                if (minVer > 0 && minVer <= Math.pow(2, 32) && maxVer > 0 && maxVer <= Math.pow(2, 32)) {
                    out = new long[]{minVer, maxVer};
                }
            }
        }
        return out;
    }

    /**
     * Returns the text after the last slash; for example, "dir/fw.bin" gives "fw.bin". No slash, a
     * slash only at index 0, or a trailing slash each give an empty string.
     */
    public static String lastPathSegment(String url) {
        int index = url.lastIndexOf('/');
        if (index <= 0) {
            return "";
        }
        return url.substring(index + 1, url.length());
    }

    /**
     * Reassembles one frame from notification pieces and dispatches it. A frame starts with 0xAA
     * 0xAA and is 16 header bytes plus the payload length. Pieces are appended until the size
     * matches exactly; an overshoot drops the whole buffer, and a buffer not starting with the
     * marker is cleared at the end. Key-exchange replies are read in plain form, and every other
     * frame is opened with the host or device cipher chosen per command.
     */
    private void processReceivedBuffer(byte[] data) {
        // Values are stored unsigned so the marker compares equal to 0xAA and the length bytes
        // shift without sign extension.
        for (byte aData : data) {
            receiveBuffer.add(aData & 0xff);
        }
        if (receiveBuffer.get(0) == 0xAA && receiveBuffer.get(1) == 0xAA) {
            // Returns without clearing: the header is still incomplete, and the next notification
            // adds to it.
            if (receiveBuffer.size() < 16) {
                return;
            }
            // bytes 14 and 15 hold the payload length
            int payloadLength = (receiveBuffer.get(14) << 8) + receiveBuffer.get(15);
            // For example, length bytes 1 and 0 give 256, so the frame is complete at 272 bytes.
            // With 20-byte notifications the size passes 20, 40 and so on up to 260 before it
            // reaches 272.
            int frameLength = payloadLength + 16;
            if (receiveBuffer.size() != frameLength) {
                // An overshoot means pieces of different frames got mixed. The whole buffer is
                // dropped, so the next frame must start fresh with its marker.
                if (receiveBuffer.size() > frameLength) {
                    receiveBuffer.clear();
                }
                return;
            }
            byte[] packedData = toByteArray(receiveBuffer);
            // Command code from header bytes 2-3, high byte first. CommandCode.fromCode maps it to
            // the enum the dispatch below switches on.
            int commandCode = (receiveBuffer.get(2) << 8) + receiveBuffer.get(3);
            CommandCode command = CommandCode.fromCode(commandCode);
            // First step of the key exchange: the host answers GET_NEW_SESSION_KEYS_H from its
            // bootloader, and its 256-byte RSA payload starts at byte 16. Only when the keys are
            // accepted is the host request stopped and the device asked next; otherwise the timer
            // keeps repeating the host request.
            if (command == CommandCode.PROVIDE_NEW_SESSION_KEYS_BOOT_H) {
                LogUtil.i("PROVIDE_NEW_SESSION_KEYS_BOOT_H");
                if (storeHostSessionKeys(Arrays.copyOfRange(packedData, 16, packedData.length))) {
                    hostInBootloaderMode = true;
                    sessionTimer.cancel();
                    sendRsaPublicKey();
                }
            } else if (command == CommandCode.PROVIDE_NEW_SESSION_KEYS_APP_H) {
                // Same as the branch above, for a host running in application mode.
                LogUtil.i("PROVIDE_NEW_SESSION_KEYS_APP_H");
                if (storeHostSessionKeys(Arrays.copyOfRange(packedData, 16, packedData.length))) {
                    hostInBootloaderMode = false;
                    sessionTimer.cancel();
                    sendRsaPublicKey();
                }
            } else if (command == CommandCode.PROVIDE_NEW_SESSION_KEYS_BOOT_D) {
                // The device answered from its bootloader. The mode is recorded, the device
                // request is stopped, onFotaPush is signalled and the host mode query starts. The
                // mismatch check below runs right after deviceInBootloaderMode is set true, so it
                // only logs when the host is in application mode.
                LogUtil.i("PROVIDE_NEW_SESSION_KEYS_BOOT_D");
                if (storeDeviceSessionKeys(Arrays.copyOfRange(packedData, 16, packedData.length))) {
                    deviceInBootloaderMode = true;
                    sessionTimer.cancel();
                    notifyUpdateCancelled();
                    startHostKeepAlive();
                    if (!deviceInBootloaderMode || !hostInBootloaderMode) {
                        LogUtil.d(" host and device are not in the same mode");
                    }
                }
            } else if (command == CommandCode.PROVIDE_NEW_SESSION_KEYS_APP_D) {
                // The device answered in application mode. If both sides are in application mode,
                // the normal session starts via onDisconnect and the host mode query. If the host
                // is still in its bootloader, the device upgrade flow starts instead; with the
                // device in application mode, that flow asks the user for confirmation first.
                LogUtil.i("PROVIDE_NEW_SESSION_KEYS_APP_D");
                if (storeDeviceSessionKeys(Arrays.copyOfRange(packedData, 16, packedData.length))) {
                    deviceInBootloaderMode = false;
                    sessionTimer.cancel();
                    if (!deviceInBootloaderMode && !hostInBootloaderMode) {
                        onDisconnect();
                        startHostKeepAlive();
                    } else {
                        notifyUpdateCancelled();
                        startUpgradeDevice();
                        LogUtil.d(" host and device are not in the same mode");
                    }
                }
            } else {
                // Every other command carries an encrypted payload. A failed decryption (bad tag
                // or padding) or a payload too short for its handler ends in the catch below, and
                // the frame is only logged.
                try {
                    byte[] payload;
                    switch (command) {
                        case PROVIDE_DATETIME:
                            LogUtil.i("PROVIDE_DATETIME");
                            onDateTimeProvided(crypto.decryptD(packedData));
                            break;
                        case ACK_SHUTDOWN:
                            LogUtil.i("ACK_SHUTDOWN");
                            crypto.decryptD(packedData);
                            if (listener != null) {
                                listener.onShutdown();
                            }
                            break;
                        // Battery level is a host reply, so it is opened with the host keys. The
                        // percentage is byte 0 of a 16-byte payload.
                        case PROVIDE_BATTERY_LEVEL:
                            LogUtil.i("PROVIDE_BATTERY_LEVEL");
                            payload = crypto.decryptH(packedData);
                            if (payload.length == 16) {
                                byte level = payload[0];
                                LogUtil.d("Battery level is " + level + " %");
                                batteryLevel = level;
                                if (listener != null) {
                                    listener.onBatteryLevel(level);
                                }
                            }
                            break;
                        case PROVIDE_UID_D:
                            LogUtil.i("PROVIDE_UID_D");
                            payload = crypto.decryptD(packedData);
                            if (payload.length == 16) {
                                Arrays.copyOfRange(payload, 0, 16);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                LogUtil.i(" UID DEVICE " + toHexString(payload));
                            } else {
                                LogUtil.d("WRONG LENGTH UID DEVICE");
                            }
                            break;
                        case PROVIDE_UID_H:
                            LogUtil.i("PROVIDE_UID_H");
                            payload = crypto.decryptH(packedData);
                            if (payload.length == 16) {
                                Arrays.copyOfRange(payload, 0, 16);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                LogUtil.i(" UID HOST " + toHexString(payload));
                            } else {
                                LogUtil.d("WRONG LENGTH UID HOST");
                            }
                            break;
                        case PROVIDE_BOOTLOADER_MODE_D:
                            LogUtil.i("PROVIDE_BOOTLOADER_MODE_D");
                            onBootloaderModeDevice(crypto.decryptD(packedData));
                            break;
                        case PROVIDE_BOOTLOADER_MODE_H:
                            LogUtil.i("PROVIDE_BOOTLOADER_MODE_H");
                            onBootloaderModeHost(crypto.decryptH(packedData));
                            break;
                        case ACK_PUSH_FIRMWARE_H:
                            LogUtil.i("ACK_PUSH_FIRMWARE_H");
                            onPushFirmwareHostAck(crypto.decryptH(packedData));
                            break;
                        case ACK_PUSH_FIRMWARE_D:
                            onPushFirmwareDeviceAck(crypto.decryptD(packedData));
                            break;
                        case ACK_SIGNATURE_FIRMWARE_H:
                            LogUtil.i("ACK_SIGNATURE_FIRMWARE_H");
                            onSignatureFirmwareHost(crypto.decryptH(packedData));
                            break;
                        case ACK_SIGNATURE_FIRMWARE_D:
                            onSignatureFirmwareDevice(crypto.decryptD(packedData));
                            break;
                        case NEW_CONTAINER_ADDED:
                            onNewContainerAdded(crypto.decryptD(packedData));
                            break;
                        case PROVIDE_CONTAINER_INFORMATION:
                            onContainerInformationReceived(crypto.decryptD(packedData));
                            break;
                        case EXTERNAL_STORAGE_DETECTED:
                            onExternalStorageDetected(crypto.decryptH(packedData));
                            break;
                        case EXTERNAL_STORAGE_NOT_PRESENT:
                            crypto.decryptH(packedData);
                            onExternalStorageNotPresent();
                            break;
                        case PROVIDE_TOTAL_USER_SPACE:
                            onTotalSpaceReceived(crypto.decryptD(packedData));
                            break;
                        case PROVIDE_STORAGE_CONTENT_FOLDER:
                            onContentFolderReceived(crypto.decryptD(packedData));
                            break;
                        case PROVIDE_STORAGE_CONTENT_FILE:
                            onContentFileReceived(crypto.decryptD(packedData));
                            break;
                        // End of a storage listing started by requestStorageContent. The listener
                        // is told even when the status byte reports an error.
                        case STORAGE_CONTENT_END:
                            payload = crypto.decryptD(packedData);
                            if (listener != null) {
                                listener.onContainerEnded();
                            }
                            if (payload.length == 16) {
                                LogUtil.d(payload[0] == CommandCode.STATUS_OK.getLow()
                                        ? "Get files & directories finished"
                                        : "Get files & directories ERROR");
                            }
                            if (pendingDialog != null) {
                                pendingDialog.cancel();
                            }
                            break;
                        case PROVIDE_COPY_PROGESSION:
                            onCopyProgressProvided(crypto.decryptD(packedData));
                            break;
                        // One copy finished. copyDone counts every reply whatever its status;
                        // error stays null only for a 16-byte payload whose byte 0 equals
                        // STATUS_OK.
                        case PROVIDE_STATUS_COPY: {
                            payload = crypto.decryptD(packedData);
                            copyDone++;
                            String error = null;
                            String output;
                            if (payload.length == 16) {
                                if (payload[0] == CommandCode.STATUS_OK.getLow()) {
                                    output = "Copy finished";
                                } else {
                                    error = "Issue during copy";
                                    output = "Issue during copy";
                                }
                            } else {
                                error = "An issue occur to provide status copy";
                                output = "An issue occur to provide status copy";
                            }
                            LogUtil.i(output);
                            if (copyDone == copyTotal && context instanceof CopyActivity) {
                                LogUtil.d("TEST actual = " + copyDone + ", nb = " + copyTotal);
                                copyDone = 0;
                                copyTotal = 0;
                            }
                            if (listener != null) {
                                listener.onCopyFinished(error);
                            }
                            break;
                        }
                        case TIMER_VALUE_PROVIDED:
                            onTimerValueProvided(crypto.decryptD(packedData));
                            break;
                        // Rename confirmed. A 16-byte payload counts as success: the list is
                        // pushed again, and the container options are hidden when the current
                        // screen is act_2_Nav_Lokly.
                        case CONTAINER_RENAMED:
                            if (crypto.decryptD(packedData).length == 16) {
                                refreshContainers();
                                if (context != null && context instanceof act_2_Nav_Lokly) {
                                    ((act_2_Nav_Lokly) context).hideOptionsContainer();
                                }
                            }
                            break;
                        case CONTAINER_CONTENT_ERASED:
                            if (crypto.decryptD(packedData).length == 16) {
                                refreshContainers();
                                LogUtil.i("Container content erased");
                            } else {
                                LogUtil.i("An issue occur to obtain the status of content erased");
                            }
                            break;
                        case CONTAINER_KEY_RENEWED:
                            onContainerKeyRenewed(crypto.decryptD(packedData));
                            break;
                        // Authenticity reply. An 80-byte payload splits into a 16-byte IV, 32
                        // bytes of encrypted token and 32 bytes of plain token. Each part is
                        // Base64-encoded without line wrapping so it fits a single query
                        // parameter. AuthenticityRequest then checks the parts against the server
                        // on a new thread.
                        case PROVIDE_RESPONSE_TOKEN_D:
                            payload = crypto.decryptD(packedData);
                            if (payload.length == 80) {
                                String iv = Base64.encodeToString(Arrays.copyOfRange(payload, 0, 16), Base64.NO_WRAP);
                                String encryptedToken = Base64.encodeToString(Arrays.copyOfRange(payload, 16, 48), Base64.NO_WRAP);
                                String plainToken = Base64.encodeToString(Arrays.copyOfRange(payload, 48, 80), Base64.NO_WRAP);
                                String url = Uri.parse(serverUrl() + "/authenticity.php").buildUpon()
                                        .appendQueryParameter("uid", deviceUid)
                                        .appendQueryParameter("iv", iv)
                                        .appendQueryParameter("encryptedToken", encryptedToken)
                                        .appendQueryParameter("plainToken", plainToken).build().toString();
                                new Thread(new AuthenticityRequest(url, deviceUid, R.string.authentic_device_processor,
                                        R.string.caution_not_authentic_device_processor)).start();
                            } else if (listener != null) {
                                listener.showToast(R.string.an_error_occur_authenticity_process_retry);
                            }
                            break;
                        // Same as the device branch, using the host keys and hostUid.
                        case PROVIDE_RESPONSE_TOKEN_H:
                            payload = crypto.decryptH(packedData);
                            if (payload.length == 80) {
                                String iv = Base64.encodeToString(Arrays.copyOfRange(payload, 0, 16), Base64.NO_WRAP);
                                String encryptedToken = Base64.encodeToString(Arrays.copyOfRange(payload, 16, 48), Base64.NO_WRAP);
                                String plainToken = Base64.encodeToString(Arrays.copyOfRange(payload, 48, 80), Base64.NO_WRAP);
                                String url = Uri.parse(serverUrl() + "/authenticity.php").buildUpon()
                                        .appendQueryParameter("uid", hostUid)
                                        .appendQueryParameter("iv", iv)
                                        .appendQueryParameter("encryptedToken", encryptedToken)
                                        .appendQueryParameter("plainToken", plainToken).build().toString();
                                new Thread(new AuthenticityRequest(url, hostUid, R.string.authentic_host_processor,
                                        R.string.caution_not_authentic_host_processor)).start();
                            } else if (listener != null) {
                                listener.showToast(R.string.an_error_occur_authenticity_process_retry);
                            }
                            break;
                        case PROVIDE_DELETE_STATUS:
                            onDeleteStatus(crypto.decryptD(packedData));
                            break;
                        case CONTAINER_INTEGRITY_ISSUE:
                            payload = crypto.decryptD(packedData);
                            if (payload.length == 16) {
                                containers.findById(payload[0]);
                            }
                            break;
                        // Acknowledgement. Payload bytes 0-1 give the acknowledged command code
                        // with the high byte first; for example, 0x01 0x2C is counted under index
                        // 300.
                        case COMMAND_RECEIVED: {
                            payload = crypto.decryptD(packedData);
                            int high = (payload[0] & 0xff) << 8;
                            int received = (payload[1] & 0xff) | high;
                            commandCounters[received]++;
                            LogUtil.d("Command received !" + received + " " + commandCounters[received]);
                            break;
                        }
                        // Byte 0 is read unsigned. An empty payload throws here and is caught
                        // below.
                        case PROVIDE_CONTAINER_PROGRESSION:
                            progress = crypto.decryptD(packedData)[0] & 0xff;
                            LogUtil.d("Progress = " + String.valueOf(progress) + "%");
                            break;
                        default:
                            LogUtil.i("Size to process: " + packedData.length + " commandCode: " + commandCode);
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.i("Bad TAG, padding, replay message , hacking  ? :" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Reached after a dispatched frame, or after a buffer that did not start with the marker.
        // The early returns above skip this line, which is how partial frames survive between
        // notifications.
        receiveBuffer.clear();
    }

    /**
     * Accepts a 48-byte payload with STATUS_OK in byte 0 and a known container id in byte 1. It
     * replaces that container's key with bytes 16..47 and saves the list through clearContainers.
     */
    private void onContainerKeyRenewed(byte[] packedData) {
        KeyContainer container;
        String output;
        if (packedData.length == 48 && packedData[0] == CommandCode.STATUS_OK.getLow()
                && (container = containers.findById(packedData[1])) != null) {
            byte[] key = Arrays.copyOfRange(packedData, 16, 48);
            if (key == null) {
                container.key = new byte[0];
                container.loaded = false;
                container.selected = false;
            } else {
                container.key = key;
            }
            clearContainers();
            output = "Container key renewed";
        } else {
            output = "An issue occur to obtain the status of container key renewed";
        }
        LogUtil.i(output);
    }

    public static boolean isHostInBootloaderMode() {
        return hostInBootloaderMode;
    }

    /**
     * Reports a folder from a storage listing as a KeyEntry of size 0 under selectedKey. With a
     * null name, the listener first receives a null entry and then an entry whose name is null.
     */
    private void addDirectoryEntry(String folderName) {
        containersUpToDate = false;
        if (folderName == null && listener != null) {
            listener.onFileAdded((KeyEntry) null);
        }
        if (listener != null) {
            listener.onFileAdded(new KeyEntry(true, folderName, 0, selectedKey));
        }
    }

    /**
     * Logs the timer value the device reports. Bytes 0-3 are big-endian seconds: for example, 0,
     * 0, 2, 88 give 600 s, logged as 10 min 0 s. Only a 16-byte payload is decoded.
     */
    private void onTimerValueProvided(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }

        String output = "An issue occur to obtain set the timer";
        if (packedData.length == 16) {

            int val = (in.get(0) << 24) + (in.get(1) << 16) + (in.get(2) << 8) + in.get(3);
            long minutes = val / 60;
            long seconds = val - (60 * minutes);
            output = " " + minutes + " min " + seconds + " s";
            LogUtil.i("Timer is set to" + output);
            return;

        }

        LogUtil.i(output);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    /**
     * Logs copy progression from bytes 0-1, high byte first; for example, 0 and 75 give 75. Any
     * other payload length logs the error text instead.
     */
    private void onCopyProgressProvided(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }

        String output = "An issue occur to obtain copy progression";
        if (packedData.length == 16) {
            output = "Copy progression " + ((in.get(0) << 8) + in.get(1));

        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }
        LogUtil.i(output);
    }

    /**
     * Folder entry of a listing. Bytes 0-3 are skipped and the name runs from byte 4 to the first
     * NUL. A payload of 4 bytes or less still reports an entry, with a null name.
     */
    private void onContentFolderReceived(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length > 4) {
            // Decoded with the platform default charset, whereas file names are decoded as Cp437.
            String byteString = new String(Arrays.copyOfRange(packedData, 4, packedData.length));
            String folderName = byteString.split("\0")[0]; // split with delimiter 0
            addDirectoryEntry(folderName);
            LogUtil.d("ContentFolder " + folderName);

            return;
        }
        addDirectoryEntry(null);
    }

    /**
     * File entry of a listing. Bytes 0-3 give the size big-endian (for example, 0, 1, 0, 0 give
     * 65536), and the Cp437 name runs from byte 4 to the first NUL. Shorter payloads add nothing.
     */
    private void onContentFileReceived(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length > 4) {
            // fileSize = first4bytes
            int fileSize = (in.get(0) << 24) + (in.get(1) << 16) + (in.get(2) << 8) + in.get(3);
            String byteString = new String(Arrays.copyOfRange(packedData, 4, packedData.length), Charset.forName("Cp437"));
            String fileName = byteString.split("\0")[0]; // split with delimiter 0
            containersUpToDate = false;

            if (listener != null) {
                listener.onFileAdded(new KeyEntry(false, fileName, fileSize, selectedKey));
            }
            LogUtil.d("ContentFile " + fileName);
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Stores the space available for containers from bytes 0-1 in MB; for example, 3 and 232 give
     * 1000 MB. On an act_2_Nav_Lokly screen waiting for this value, it then offers the
     * add-container dialog. A payload of any other length finishes the current activity.
     */
    private void onTotalSpaceReceived(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 16) {
            totalSpaceMB = (in.get(0) << 8) + in.get(1);
            LogUtil.d("Total space available on LOKLY to create containers " + totalSpaceMB + " MB");
            // show dialog to add coontainers
            if (context instanceof act_2_Nav_Lokly)
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        act_2_Nav_Lokly lok = ((act_2_Nav_Lokly) context);
                        // The dialog appears only while the screen has showContainerConfig set,
                        // shows infos_files and lists at most one container. The flag is cleared
                        // first, so later replies do not open the dialog again.
                        if (!lok.showContainerConfig || lok.findViewById(R.id.infos_files) == null
                                || lok.containers.size() != 1 && !lok.containers.isEmpty())
                            return;
                        lok.showContainerConfig  = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(lok);
                        builder.setTitle(R.string.please_select_settings_for_new_container);
                        builder.setCancelable(false);

                        View dialogView = lok.getLayoutInflater().inflate(R.layout.add_container, null);

                        builder.setView(dialogView);
                        final TextView editTextContainerLabel = dialogView.findViewById(R.id.editTextContainerLabel);
                        SeekBar seekBarSizeInMB = dialogView.findViewById(R.id.seekBarSizeInMB);
                        // The size slider's maximum is the screen's own getFreeSpaceMB value.
                        seekBarSizeInMB.setMax(lok.getFreeSpaceMB());
                        seekBarSizeInMB.getProgressDrawable().setColorFilter(lok.getColor(R.color.preferences_blue), PorterDuff.Mode.SRC_IN);

                        builder.setPositiveButton(lok.getString(R.string.add), new AddContainerClickListener(lok, seekBarSizeInMB, editTextContainerLabel));
                        builder.setNegativeButton(R.string.cancel, new DismissClickListener(lok));


                        AlertDialog dialog = builder.create();
                        TextView textViewSizeInMB = dialogView.findViewById(R.id.textViewSizeInMB);
                        seekBarSizeInMB.setOnSeekBarChangeListener(new SizeSeekBarListener(lok, textViewSizeInMB));
                        dialog.show();
                    }

                });
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Host reply about external storage, 48 bytes long: byte 0 status, 1-9 product id, 10-26 name,
     * 27-31 vendor, 32-35 block count, 36-37 block size. On success, the size in MB goes into
     * container 1's index; for example, 2000000 blocks of 512 bytes give 976. On failure container
     * 1 is reset, and other lengths are ignored.
     */
    private void onExternalStorageDetected(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 48) {
            if (in.get(0) == CommandCode.STATUS_OK.getLow()) {
                String productId = new String(Arrays.copyOfRange(packedData, 1, 10)).trim();
                String producName = new String(Arrays.copyOfRange(packedData, 10, 27)).trim();
                String vendor = new String(Arrays.copyOfRange(packedData, 27, 32)).trim();
                long nbBlocks = SessionCipher.bytesToNonce(Arrays.copyOfRange(packedData, 32, 36));
                int sizeBlock = SessionCipher.bytesToShort(Arrays.copyOfRange(packedData, 36, 38));
                KeyContainer container = containers.findById(1);
                container.index = (int) (((nbBlocks * sizeBlock / 1024) / 1024));
                if (listener != null) {
                    listener.onExternalDetected();
                }
            } else {
                containers.findById(1).reset();
                if (listener != null) {
                    listener.onExternalDetected();
                }
            }
        }
    }

    /**
     * Applies a container's state. Byte 0 is the id, byte 1 the mount status, bytes 3-6 lastSeen
     * and bytes 7-10 lastUsed, both big-endian, with lastUsed halved when stored. Mounted marks
     * the container loaded and selected, error only notifies, and any other status resets it as
     * dismounted. Skipped while containersDirty is set or when the id is unknown.
     */
    private void onContainerInformationReceived(final byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 16 && !containersDirty) {
            final KeyContainer container = containers.findById(packedData[0]);
            if (container == null) {
                return;
            }
            final long lastSeen = (in.get(3) << 24) + (in.get(4) << 16) + (in.get(5) << 8) + in.get(6);
            final long lastUsed = (in.get(7) << 24) + (in.get(8) << 16) + (in.get(9) << 8) + in.get(10);
            container.lastSeen = lastSeen;
            container.lastUsed = lastUsed / 2;
            if (packedData[1] == CommandCode.STATUS_CONTAINER_MOUNTED.getLow()) {
                if (container != null) {
                    container.loaded = true;
                    container.selected = true;
                    if (listener != null) {
                        listener.onMountStatus(container.id, CommandCode.STATUS_CONTAINER_MOUNTED.getLow());
                    }
                }
                LogUtil.i("STATUS_CONTAINER_MOUNTED ");
            } else if (packedData[1] == CommandCode.STATUS_CONTAINER_ERROR.getLow()) {
                if (listener != null) {
                    listener.onMountStatus(container.id, CommandCode.STATUS_CONTAINER_ERROR.getLow());
                }
            } else { // dismounted
                if (container != null) {
                    container.reset();
                    containersUpToDate = true;
                    if (listener != null) {
                        listener.onMountStatus(container.id, CommandCode.STATUS_CONTAINER_DISMOUNTED.getLow());
                    }
                }
                LogUtil.i("STATUS_CONTAINER_DISMOUNTED ");

            }
        }
    }

    /**
     * Device reply to ADD_NEW_CONTAINER, 48 bytes long: byte 0 status, 1-10 label, 11-12 offset in
     * MB, 13-14 size in MB, 15 protect flag, 16-47 key. The container is stored only when the
     * status is STATUS_OK, the key has at least one set bit, and ContainerManager.addContainer
     * accepts it. Every other path reports onContainerAdded(false).
     */
    private void onNewContainerAdded(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 48) {
            if (packedData[0] == CommandCode.STATUS_OK.getLow()) {
                String label = new String(Arrays.copyOfRange(packedData, 1, 11)).trim();
                int offset = (in.get(11) << 8) + in.get(12);
                int size = (in.get(13) << 8) + in.get(14);
                boolean protect = packedData[15] == 1;
                byte[] keyContainer = Arrays.copyOfRange(packedData, 16, 48);
                if (isAllZero(keyContainer)) {
                    if(listener != null) {
                        listener.onContainerAdded(false);
                    }
                    LogUtil.d("Container can't be added key is null sizeInMB : " + size + " offsetInMB : " + offset);
                    LogUtil.i(" Container added with empty key ?? an issue occur !");
                    return;
                }
                LogUtil.d("Container added sizeInMB : " + size + " offsetInMB : " + offset);
               if (containers.addContainer(label, protect, offset, size, keyContainer, bluetoothDevice.getName())) {
                    if (listener != null) {
                        listener.onContainerAdded(true);
                    }
                   refreshContainers();
                    LogUtil.i(" Container added");

               } else if (listener != null) {
                   listener.onContainerAdded(false);
               }
            } else {
                if(listener != null) {
                    listener.onContainerAdded(false);
                }
                LogUtil.i("Issue newContainerAdded");
            }
        } else {
            if(listener != null) {
                listener.onContainerAdded(false);
            }
            LogUtil.i("Issue newContainerAdded");
        }
    }

    /**
     * End of a host update. With STATUS_SIGNATURE_OK, the new versions from bytes 1-8 are stored.
     * In both cases a fresh online version check follows, so a pending device update can be
     * offered next.
     */
    private void onSignatureFirmwareHost(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 16) {
            if (in.get(0) == CommandCode.STATUS_SIGNATURE_OK.getLow()) {
                hostBootloaderVersion = "V" + in.get(1) + "." + in.get(2) + "." + in.get(3) + "." + in.get(4);
                hostAppVersion = "V" + in.get(5) + "." + in.get(6) + "." + in.get(7) + "." + in.get(8);
                hostAppVersionNumber = (long) (in.get(5) * Math.pow(256, 3) + in.get(6) * Math.pow(256, 2) + in.get(7) * 256 + in.get(8) * 1);
                LogUtil.i("Update finished  HASH RIGHT");
                notifyUpdateCheckDone();
                checkVersionOnline(context);
            } else {
                LogUtil.i("Update finished  HASH WRONG");
                notifyUpdateCheckDone();
                checkVersionOnline(context);
            }
        }
    }

    /**
     * End of a device update. With STATUS_SIGNATURE_OK, the new device versions are stored. The
     * listener hears onFotaFinished in both cases.
     */
    private void onSignatureFirmwareDevice(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 16) {
            if (in.get(0) == CommandCode.STATUS_SIGNATURE_OK.getLow()) {
                deviceBootloaderVersion = "V" + in.get(1) + "." + in.get(2) + "." + in.get(3) + "." + in.get(4);
                deviceAppVersion = "V" + in.get(5) + "." + in.get(6) + "." + in.get(7) + "." + in.get(8);
                deviceAppVersionNumber = (long) (in.get(5) * Math.pow(256, 3) + in.get(6) * Math.pow(256, 2) + in.get(7) * 256 + in.get(8) * 1);
                LogUtil.i("Update finished  HASH RIGHT");
                notifyUpdateCheckDone();
                if (listener != null) {
                    listener.onFotaFinished();
                }
            } else {
                LogUtil.i("Update finished  HASH WRONG");
                notifyUpdateCheckDone();
                if (listener != null) {
                    listener.onFotaFinished();
                }
            }
        }
    }

    /**
     * The link is up. The countdown notification is removed, and setup continues with service
     * discovery, or goes straight to onServicesDiscovered when LeService already holds the
     * services.
     */
    private void handleConnected() {
        List<GattService> data = service.gatt.getServices();
        LogUtil.d("onConnected");
        // Remove notification
        NotificationManager mNotifyMgr = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null)
            mNotifyMgr.cancel(NOTIFY_ID);
        if (data.size() == 0) {
            LogUtil.d("no services, do discovery");
            service.gatt.discoverServices();
        } else {
            onServicesDiscovered();
        }
    }

    /**
     * The host acknowledged a chunk; bytes 1-2 give its 1-based number. While that number is below
     * the chunk count, the next chunk goes out: a 41280-byte image has 10 chunks, so ack 3 sends
     * chunk 4 and ack 10 ends the push. A bad status, wrong length or misaligned image reports -1.
     */
    private void onPushFirmwareHostAck(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        boolean bSuccess = false;
        if (packedData.length == 16) {
            if (in.get(0) == CommandCode.STATUS_WRITE_OK.getLow()) {
                if (firmware.length % chunkSize == 0) {
                    int sizeArray = firmware.length / chunkSize;
                    int chunkNb = (in.get(1) << 8) + in.get(2);
                    if (chunkNb < sizeArray) {
                        pushFirmwareHostChunk(chunkNb + 1);
                    } else {
                        LogUtil.i("Update finished  HASH CHECKING IN PROGRESS");
                    }
                    bSuccess = true;
                } else {
                    LogUtil.i("Error firmware not aligned on chunck size");
                }
            } else {
                LogUtil.i("Error to push a firmware on Host");
            }
        }
        // erreur
        if (!bSuccess && listener != null) {
            listener.onFotaState(-1);
        }
    }

    /**
     * Drops queued writes and removes the notification. If service.ContainerManager.instance is
     * marked disconnecting, this manager is finalized and a replacement is built for the same
     * device, marked disconnecting and rebound. Otherwise the listener hears onDisconnected; with
     * no listener nothing else happens.
     */
    private void handleDisconnected() {
        LogUtil.d("transparent activity disconnected, do nothing");
        transport.clear();

        NotificationManager mNotifyMgr = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null)
            mNotifyMgr.cancel(NOTIFY_ID);

        if (listener != null) {
            if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance != null && tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting) {
                // The chips restart in another mode: this manager lets the service go to the new one.
                finalizeConnection();
                tordator.poc_lokly_appli_mobile.service.ContainerManager.instance = null;
                tordator.poc_lokly_appli_mobile.service.ContainerManager.getInstance(context.getApplicationContext(), bluetoothDevice);
                tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting = true;
                tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.connection.rebindService();
            } else
                listener.onDisconnected();
        }
    }

    /**
     * Device counterpart of onPushFirmwareHostAck, with the same ack layout and the same chunk
     * arithmetic.
     */
    private void onPushFirmwareDeviceAck(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        boolean bSuccess = false;
        if (packedData.length == 16) {
            LogUtil.i("ackPushFirmwareD payload : " + toHexString(packedData));
            if (in.get(0) == CommandCode.STATUS_WRITE_OK.getLow()) {
                if (firmware.length % chunkSize == 0) {
                    int sizeArray = firmware.length / chunkSize;
                    int chunkNb = (in.get(1) << 8) + in.get(2);
                    if (chunkNb < sizeArray) {
                        pushFirmwareDeviceChunk(chunkNb + 1);
                    } else {
                        LogUtil.i("Update finished  HASH CHECKING IN PROGRESS");
                    }
                    bSuccess = true;
                } else {
                    LogUtil.i("Error firmware not aligned on chunck size");
                }
            } else {
                LogUtil.i("Error to push a firmware on Device");
            }
        }
        if (!bSuccess && listener != null) {
            listener.onFotaState(-1);
        }
    }

    /**
     * The web server: the "server_url" setting, or serverUrl when it is not set.
     */
    final String serverUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", serverUrl);
    }

    /**
     * Returns the last constructed manager, or null before any exists. Each constructor overwrites
     * it.
     */
    public static LoklyDeviceManager getInstance() {
        return instance;
    }

    /**
     * Handles the device's 32-byte mode reply: byte 0 mode, 1-4 bootloader version, 5-8
     * application version, 16-31 UID. Any reply of this length stops the device query. Application
     * mode starts the session proper; bootloader mode only stores the versions so an update can
     * follow.
     */
    private void onBootloaderModeDevice(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 32) {
            sessionTimer.cancel();
            if (packedData[0] == CommandCode.APPLICATION_MODE.getLow()) {
                if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance != null)
                    tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting = false;
                LogUtil.i(" APPLICATION_MODE ON DEVICE");
                deviceBootloaderVersion = "V" + in.get(1) + "." + in.get(2) + "." + in.get(3) + "." + in.get(4);
                deviceAppVersion = "V" + in.get(5) + "." + in.get(6) + "." + in.get(7) + "." + in.get(8);
                deviceAppVersionNumber = (long) (in.get(5) * Math.pow(256, 3) + in.get(6) * Math.pow(256, 2) + in.get(7) * 256 + in.get(8));
                // BigInteger with signum 1 reads the 16 bytes as unsigned, and %032x pads to 32
                // hex digits, so a UID with leading zero bytes keeps its full length.
                deviceUid = String.format("%032x", new BigInteger(1, Arrays.copyOfRange(packedData, 16, 32)));
                deviceInBootloaderMode = false;
                LogUtil.d("DEVICE APP version Number " + deviceAppVersionNumber);
                LogUtil.d("DEVICE APP version" + deviceAppVersion);
                LogUtil.d("DEVICE BOOTLOADER version" + deviceBootloaderVersion);
                LogUtil.d("DEVICE UID " + deviceUid);
                notifyUpdateCheckDone();
                // Session start order: ask for total space, start the battery poll, query external
                // storage, push the stored disconnection delay, mark connected and no longer first
                // start, set the clock, then request every user container's information.
                byte[] data = new byte[]{};
                try {
                    writeData(crypto.encryptD(CommandCode.GET_TOTAL_USER_SPACE, data));
                    LogUtil.i("GET_TOTAL_USER_SPACE");
                } catch (Exception e) {
                    LogUtil.i("Bad TAG, padding ?");
                }
                // Polls battery level every 30 s, the first time after 1 s. The battery level is a
                // host command, so it is encrypted with the host keys.
                refreshTimer.cancel();
                refreshTimer = new Timer();
                TimerTask refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            writeData(crypto.encryptH(CommandCode.GET_BATTERY_LEVEL, new byte[]{}));
                        } catch (Exception e) {
                            LogUtil.i("Bad TAG, padding ?");
                        }
                    }
                };
                refreshTimer.scheduleAtFixedRate(refreshTask, 1000, 30000);
                checkExternalStorage();
                sendTimerValue(TimeUtils.getDisconnectionDelay(context));
                connected = true;
                saveFirstStart(false);
                // Clock payload: hour, minute, second, day, month (made 1-based from Calendar's
                // 0-based MONTH), two-digit year, and Calendar's weekday with Sunday as 1. The
                // remaining bytes of the 16 stay zero.
                byte[] dateTime = new byte[16];
                Calendar now = Calendar.getInstance();
                dateTime[0] = (byte) now.get(Calendar.HOUR_OF_DAY);
                dateTime[1] = (byte) now.get(Calendar.MINUTE);
                dateTime[2] = (byte) now.get(Calendar.SECOND);
                dateTime[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
                dateTime[4] = (byte) (now.get(Calendar.MONTH) + 1);
                dateTime[5] = (byte) (now.get(Calendar.YEAR) % 100);
                dateTime[6] = (byte) now.get(Calendar.DAY_OF_WEEK);
                try {
                    writeData(crypto.encryptD(CommandCode.SET_DATETIME, dateTime));
                    LogUtil.d("setDateTime");
                } catch (Exception e) {
                    LogUtil.i("Bad TAG, padding ?");
                }
                containersUpToDate = true;
                requestContainersInformation();
                return;
            }
            if (packedData[0] == CommandCode.BOOTLOADER_MODE.getLow()) {
                LogUtil.i(" BOOTLOADER_MODE ON DEVICE");
                deviceBootloaderVersion = "V" + in.get(1) + "." + in.get(2) + "." + in.get(3) + "." + in.get(4);
                deviceAppVersion = "V" + in.get(5) + "." + in.get(6) + "." + in.get(7) + "." + in.get(8);
                deviceAppVersionNumber = (long) (in.get(5) * Math.pow(256, 3) + in.get(6) * Math.pow(256, 2) + in.get(7) * 256 + in.get(8));
                deviceUid = String.format("%032x", new BigInteger(1, Arrays.copyOfRange(packedData, 16, 32)));
                deviceInBootloaderMode = true;
                LogUtil.d("DEVICE APP version Number" + deviceAppVersionNumber);
                LogUtil.d("DEVICE APP version" + deviceAppVersion);
                LogUtil.d("DEVICE BOOTLOADER version" + deviceBootloaderVersion);
                LogUtil.d("DEVICE UID " + deviceUid);
                notifyUpdateCheckDone();
                return;
            }
            LogUtil.i(" ERROR ");
            return;
        }
        LogUtil.d("WRONG LENGTH FOR provideBootloaderModeD");
    }

    /**
     * Handles the host's mode reply, which has the same 32-byte layout as the device's.
     * Application mode clears the switching flag; bootloader mode sets it, so a later disconnect
     * reconnects instead of being reported. Both modes then start querying the device mode.
     */
    private void onBootloaderModeHost(byte[] packedData) {
        List<Integer> in = new ArrayList<Integer>();
        for (byte aData : packedData) {
            in.add(aData & 0xff);
        }
        if (packedData.length == 32) {
            sessionTimer.cancel();
            if (packedData[0] == CommandCode.APPLICATION_MODE.getLow()) {
                if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance != null)
                    tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting = false;
                LogUtil.i(" APPLICATION_MODE ON HOST");
                hostBootloaderVersion = "V" + in.get(1) + "." + in.get(2) + "." + in.get(3) + "." + in.get(4);
                hostAppVersion = "V" + in.get(5) + "." + in.get(6) + "." + in.get(7) + "." + in.get(8);
                hostAppVersionNumber = (long) (in.get(5) * Math.pow(256, 3) + in.get(6) * Math.pow(256, 2) + in.get(7) * 256 + in.get(8));
                hostUid = String.format("%032x", new BigInteger(1, Arrays.copyOfRange(packedData, 16, 32)));
                hostInBootloaderMode = false;
                LogUtil.d("HOST APP version Number" + hostAppVersionNumber);
                LogUtil.d("HOST APP version " + hostAppVersion);
                LogUtil.d("HOST BOOTLOADER version " + hostBootloaderVersion);
                LogUtil.d("HOST UID " + hostUid);
                startDeviceKeepAlive();
                return;
            }
            if (packedData[0] == CommandCode.BOOTLOADER_MODE.getLow()) {
                if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance != null)
                    tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting = true;
                hostBootloaderVersion = "V" + in.get(1) + "." + in.get(2) + "." + in.get(3) + "." + in.get(4);
                hostAppVersion = "V" + in.get(5) + "." + in.get(6) + "." + in.get(7) + "." + in.get(8);
                hostAppVersionNumber = (long) (in.get(5) * Math.pow(256, 3) + in.get(6) * Math.pow(256, 2) + in.get(7) * 256 + in.get(8));
                hostUid = String.format("%032x", new BigInteger(1, Arrays.copyOfRange(packedData, 16, 32)));
                hostInBootloaderMode = true;
                LogUtil.d("HOST APP version Number" + hostAppVersionNumber);
                LogUtil.d("HOST APP version " + hostAppVersion);
                LogUtil.d("HOST BOOTLOADER version " + hostBootloaderVersion);
                LogUtil.d("HOST UID " + hostUid);
                startDeviceKeepAlive();
                return;
            }
            LogUtil.i(" ERROR ");
            return;
        }
        LogUtil.d("WRONG LENGTH FOR provideBootloaderModeH");
    }

    /**
     * Opens the 256-byte RSA block with the private key and expects 64 bytes: 0-15 the AES key for
     * sending, 16-27 its 12-byte IV, 32-47 the AES key for receiving, 48-59 its IV. Bytes 28-31
     * and 60-63 are not used. Returns false and keeps the old keys when the size is wrong or
     * either key has no set bit.
     */
    private boolean storeHostSessionKeys(byte[] encryptedKeys) {
        byte[] keys;
        String output;
        if (encryptedKeys.length == 256 && (keys = crypto.decryptRsa(encryptedKeys)).length == 64) {
            SessionCipher cipher = crypto;
            boolean stored;
            if (SessionCipher.isAllZero(Arrays.copyOfRange(keys, 0, 16)) || SessionCipher.isAllZero(Arrays.copyOfRange(keys, 32, 48))) {
                stored = false;
            } else {
                cipher.encryptKeyH = new SecretKeySpec(Arrays.copyOfRange(keys, 0, 16), "AES");
                cipher.encryptIvH = Arrays.copyOfRange(keys, 16, 28);
                cipher.decryptKeyH = new SecretKeySpec(Arrays.copyOfRange(keys, 32, 48), "AES");
                cipher.decryptIvH = Arrays.copyOfRange(keys, 48, 60);
                stored = true;
            }
            if (stored) {
                LogUtil.d("SESSION KEY FROM HOST ARE STORED, GREAT !");
                return true;
            }
            output = "Wrong host SessionKeys, key is null";
        } else {
            output = "Wrong host SessionKeys";
        }
        LogUtil.d(output);
        return false;
    }

    /**
     * Same layout and checks as storeHostSessionKeys, but fills the device (D) keys.
     */
    private boolean storeDeviceSessionKeys(byte[] encryptedKeys) {
        byte[] keys;
        String output;
        if (encryptedKeys.length == 256 && (keys = crypto.decryptRsa(encryptedKeys)).length == 64) {
            SessionCipher cipher = crypto;
            boolean stored;
            if (SessionCipher.isAllZero(Arrays.copyOfRange(keys, 0, 16)) || SessionCipher.isAllZero(Arrays.copyOfRange(keys, 32, 48))) {
                stored = false;
            } else {
                cipher.encryptKeyD = new SecretKeySpec(Arrays.copyOfRange(keys, 0, 16), "AES");
                cipher.encryptIvD = Arrays.copyOfRange(keys, 16, 28);
                cipher.decryptKeyD = new SecretKeySpec(Arrays.copyOfRange(keys, 32, 48), "AES");
                cipher.decryptIvD = Arrays.copyOfRange(keys, 48, 60);
                stored = true;
            }
            if (stored) {
                LogUtil.d("SESSION KEY FROM DEVICE ARE STORED, GREAT !");
                return true;
            }
            output = "Wrong device SessionKeys, key is null";
        } else {
            output = "Wrong device SessionKeys";
        }
        LogUtil.d(output);
        return false;
    }

    /**
     * Starts the key exchange once the burst setup is done. Notification is enabled on the RX
     * characteristic, then GET_NEW_SESSION_KEYS_H is sent immediately and every pollIntervalMs
     * until processReceivedBuffer stops it on a valid host reply. Each round generates a new
     * 2048-bit RSA pair and sends its modulus, in the same framing as sendRsaPublicKey.
     */
    private void startPolling() {
        LogUtil.d("calling mService.setCharacteristicNotification");
        boolean notificationSet;
        if (service.gatt != null && characteristicRx != null) {
            LogUtil.d("mGatt.setCharacteristicNotification : LeService");
            notificationSet = service.gatt.setCharacteristicNotification(characteristicRx);
        } else {
            notificationSet = false;
        }
        LogUtil.d("set notification:" + notificationSet);
        // The CCC descriptor is written directly and also queued as a GattTransaction.
        // characteristicRx must be non-null here, even when the notification call above was
        // skipped.
        GattDescriptor descriptor = characteristicRx.getDescriptor(GattUuids.CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(descriptor.getConstantValue(GattDescriptor.ENABLE_NOTIFICATION));
        service.writeDescriptor(descriptor);
        GattTransaction task = new GattTransaction(descriptor, descriptor.getConstantValue(GattDescriptor.ENABLE_NOTIFICATION));
        transport.add(task);
        if (listener != null && disconnectTimer != null) {
            TimeUtils.getDisconnectionDelay(context);
        }
        sessionTimer.cancel();
        sessionTimer = new Timer();
        TimerTask sessionTask = new TimerTask() {
            public final void run() {
                crypto.rsaKeyPairGenerator.initialize(2048);
                crypto.rsaKeyPair = crypto.rsaKeyPairGenerator.generateKeyPair();
                byte[] pubKeyRaw = ((RSAPublicKey) crypto.rsaKeyPair.getPublic()).getModulus().toByteArray();
                byte[] pubKeyModulus = new byte[256];
                for (int i = 0, cpt = 1; i < pubKeyModulus.length; i++, cpt++) {
                    pubKeyModulus[i] = pubKeyRaw[cpt];
                }
                byte[] dataNew = new byte[272];
                dataNew[0] = (byte) 0xAA;
                dataNew[1] = (byte) 0xAA;
                dataNew[2] = CommandCode.GET_NEW_SESSION_KEYS_H.getHigh();
                dataNew[3] = CommandCode.GET_NEW_SESSION_KEYS_H.getLow();
                dataNew[14] = 1;
                dataNew[15] = 0;
                for (int i = 0, cpt = 16; i < pubKeyModulus.length; i++, cpt++) {
                    dataNew[cpt] = pubKeyModulus[i];
                }
                writeData(dataNew);
            }
        };
        sessionTimer.scheduleAtFixedRate(sessionTask, 0, pollIntervalMs);
    }

    /**
     * A delete finished. The list and listener are refreshed, and the current listing is requested
     * again for any container that is loaded but not selected and whose label appears in
     * selectedKey.
     */
    private void onDeleteStatus(byte[] packedData) {
        refreshContainers();
        if (listener != null) {
            listener.onDeleteFileStatus();
        }
        if (packedData.length == 16 && packedData[0] == CommandCode.STATUS_OK.getLow()) {
            LogUtil.i("Delete finished");
        }
        for (KeyContainer container : containers.containers) {
            if (!container.selected && container.loaded && selectedKey.contains(container.getLabel())) {
                requestStorageContent(selectedKey);
            }
        }
    }

    /**
     * Advances the queue after a completed write. When nothing is left and lastActivity is set,
     * the byte counters are zeroed 3 s later on the write thread.
     */
    private void onWriteComplete() {
        LogUtil.d("didGetData");
        synchronized (transport) {
            transport.onConsumed();
            if (transport.size() == 0 && lastActivity != null) {
                writeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeTotalCount = 0;
                        writeSuccessCount = 0;
                        writeFailCount = 0;
                    }
                }, 3000);
            }
        }
    }

    private static void onVersionCheckFailed() {
    }

    /**
     * Container 1 stands for the external storage, and it is reset when the host reports none.
     */
    private void onExternalStorageNotPresent() {
        containers.findById(1).reset();
        if (listener != null) {
            listener.onExternalRemoved();
        }
    }

    /**
     * Total space minus the index of every container not named EXTERNAL USB, floored at 0. For
     * example, 1000 MB total with containers of 300 and 200 gives 500; -1 means the total is not
     * known yet.
     */
    public final int getFreeSpaceMB() {
        if (totalSpaceMB == -1)
            return -1;
        int availableSpaceMB = totalSpaceMB;
        ContainerManager mgr = containers;
        int nbUsedSpace = 0;
        for (KeyContainer container : mgr.containers.subList(0, mgr.containers.size())) {
            if (!container.name.equals("EXTERNAL USB"))
                nbUsedSpace += container.index;
        }
        availableSpaceMB -= nbUsedSpace;
        if ((availableSpaceMB >= 0))
            return availableSpaceMB;
        else
            return 0;
    }

    /**
     * Requires a connected service.ContainerManager. If the device is in bootloader mode, the
     * image is downloaded on a background thread and pushed from chunk 1. Otherwise the user is
     * asked to switch to bootloader mode, and answering YES sends that request through setMode.
     */
    public final void startUpgradeDevice() {
        if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance == null) return;
        if (!tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.connected) return;
        if (this.deviceInBootloaderMode) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        LogUtil.d("Start of downloadAndStartUpdateD");
                        try {
                            final String myURL = serverUrl() + "/index.php?type=d&uid=" + deviceUid;
                            LogUtil.d("myURL : " + myURL);
                            List<Integer> in = download(new URL(myURL));
                            // The image must be at least 1 byte and under 10485760 bytes; any
                            // other size shows a toast and stops. onFotaStart receives the chunk
                            // count, for example 10 for 41280 bytes.
                            if (in.size() < 10 * 1024 * 1024 && in.size() > 0) {
                                LogUtil.d("File downloaded with size of " + in.size());
                                firmware = toByteArray(in);
                                if (listener != null) {
                                    listener.onFotaStart(in.size() / chunkSize);
                                }
                                pushFirmwareDeviceChunk(1);
                            } else {
                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(context, context.getString(R.string.update_cant_be_downloader), Toast.LENGTH_SHORT).show();
                                        notifyUpdateCheckDone();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(context, context.getString(R.string.update_cant_be_downloader), Toast.LENGTH_SHORT).show();
                                    notifyUpdateCheckDone();
                                    if (listener != null) {
                                        listener.onFotaFinished();
                                    }

                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } else {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public final void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.do_you_want_to_start_upgrading_program);
                    builder.setMessage(R.string.are_you_sure);
                    builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            LoklyDeviceManager.this.setMode(CommandCode.BOOTLOADER_MODE);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Host counterpart of startUpgradeDevice. With the host in application mode, the confirmation
     * dialog is shown only until the user has answered YES once, which updateConfirmed records;
     * after that, this call does nothing in that mode.
     */
    public final void startUpgradeHost() {
        if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance == null) return;
        if (!tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.connected) return;
        if (hostInBootloaderMode) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        LogUtil.d("Start of downloadAndStartUpdateH");
                        try {
                            final String myURL = serverUrl() + "/index.php?type=h&uid=" + hostUid;
                            LogUtil.d("myURL : " + myURL);
                            List<Integer> in = download(new URL(myURL));
                            if (in.size() < 10 * 1024 * 1024 && in.size() > 0) {
                                LogUtil.d("File downloaded with size of " + in.size());
                                firmware = toByteArray(in);
                                if (listener != null) {
                                    listener.onFotaStart(in.size() / chunkSize);
                                }
                                pushFirmwareHostChunk(1);
                            } else {
                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                    public final void run() {
                                        Toast.makeText(context, context.getString(R.string.update_cant_be_downloader), Toast.LENGTH_SHORT).show();
                                        notifyUpdateCheckDone();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                public final void run() {
                                    Toast.makeText(context, context.getString(R.string.update_cant_be_downloader), Toast.LENGTH_SHORT).show();
                                    notifyUpdateCheckDone();
                                    if (listener != null) {
                                        listener.onFotaFinished();
                                    }

                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } else {
            if (!updateConfirmed)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public final void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.do_you_want_to_start_upgrading_program);
                        builder.setMessage(R.string.are_you_sure);
                        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                updateConfirmed = true;
                                LoklyDeviceManager.this.setMode(CommandCode.BOOTLOADER_MODE);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                        builder.create().show();
                    }
                });
        }
    }

    /**
     * Passes the live container list to the listener, not a copy.
     */
    public final void refreshContainers() {
        if (listener != null) {
            List<KeyContainer> containers = this.containers.containers;
            listener.onContainerList(containers);
        }
    }

    /**
     * Calls listener.onConnected and pushes the container list. processReceivedBuffer runs it once
     * both sides answer the key exchange in application mode.
     */
    final void onDisconnect() {
        if (listener != null) {
            listener.onConnected();
        }

        refreshContainers();
    }

    /**
     * Fetches the latest version range on a worker thread, decoding with the response's charset or
     * ISO-8859-1, and accepts 1 to 127 characters. The first number is the newest host version and
     * the second the newest device version. If either is above the connected side's own version, a
     * dialog offers the update, host first.
     */
    public final void checkVersionOnline(final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("Start check version");
                try {
                    final String myURL = serverUrl() + "/checkNewVersion.php";

                    final URL url = new URL(myURL);
                    final URLConnection urlConnection = url.openConnection();

                    String encoding = "ISO-8859-1";

                    final String contentType = urlConnection.getContentType();

                    if (contentType != null) {
                        final int indexCharset = contentType.indexOf("charset=");

                        if (indexCharset != -1) {
                            final int indexEncoding = indexCharset + 8;

                            encoding = contentType.substring(indexEncoding);
                        }
                    }

                    final BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), encoding));
                    String ligne = "";
                    String texte = "";
                    while ((ligne = reader.readLine()) != null) {
                        texte += ligne;
                    }
                    reader.close();
                    if (texte.length() < 128 && texte.length() > 0) {
                        LogUtil.i("Version  : " + texte);
                        long[] versions = parseVersionRange(texte);
                        final long hostVersion = versions[0];
                        final long deviceVersion = versions[1];
                        if (hostVersion != 0 && deviceVersion != 0) {

                            if (hostVersion > hostAppVersionNumber || deviceVersion > deviceAppVersionNumber) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                        builder.setMessage(R.string.software_update_available)
                                                .setTitle(R.string.new_update_available)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.continue_action, null)
                                                .setNegativeButton(R.string.cancel, null);
                                        final AlertDialog dialog = builder.create();
                                        dialog.show();
                                        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        // This listener is set after show(), so it replaces the
                                        // default button handling. It dismisses the dialog itself
                                        // and then starts only one upgrade, with the host taking
                                        // precedence.
                                        positiveButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Dismiss or hide the dialog
                                                dialog.dismiss();
                                                if (hostVersion > hostAppVersionNumber) {
                                                    startUpgradeHost();
                                                } else if (deviceVersion > deviceAppVersionNumber) {
                                                    startUpgradeDevice();
                                                }
                                            }
                                        });
                                    }
                                });

                            } else {
                                LogUtil.i("Nothing to update");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.nothing_to_update), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        } else {
                            LogUtil.i("Version  : error");
                            onVersionCheckFailed();
                        }
                    } else {
                        LogUtil.i("Version  : error");
                        onVersionCheckFailed();
                    }
                } catch (Exception e) {
                    onVersionCheckFailed();
                }
            }
        }).start();
    }

    /**
     * Sends the disconnection delay in seconds as 4 big-endian bytes of a 16-byte payload; for
     * example, 600 gives 0x00 0x00 0x02 0x58.
     */
    public final void sendTimerValue(int timeout) {
        byte[] data = new byte[16];
        data[0] = (byte) ((timeout & 0xFF000000) >> 24);
        data[1] = (byte) ((timeout & 0x00FF0000) >> 16);
        data[2] = (byte) ((timeout & 0x0000FF00) >> 8);
        data[3] = (byte) ((timeout & 0x000000FF) >> 0);
        byte[] packedData;
        try {
            packedData = crypto.encryptD(CommandCode.PROVIDE_TIMER_VALUE, data);
            writeData(packedData);
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    /**
     * The change-timer dialog: the new delay is saved, sent to the device and the countdown
     * restarts with it.
     */
    public final void onAlarmTriggered() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.change_the_temporary_timer);
                builder.setCancelable(false);
                final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.modify_timer, null);
                builder.setView(view);
                final SeekBar bar = (SeekBar) view.findViewById(R.id.seekBarTimerValue);
                // Progress is set while the maximum is still the default 100. setMax(24) then
                // clamps any larger stored value to 24 minutes.
                bar.setProgress(TimeUtils.getDisconnectionDelay(context) / 60);
                bar.setMax(24);
                final TextView timerText = (TextView) view.findViewById(R.id.textViewTimerValue);
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        timerText.setText(String.valueOf(progress) + context.getString(R.string.minute));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Both buttons get null handlers here and their real handlers after show(). As a
                // result, tapping change with the slider at 0 leaves the dialog open.
                builder.setPositiveButton(R.string.change, null);
                builder.setNegativeButton(R.string.cancel, null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        stopAlarm();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // The preference stores the slider's minutes, while the device receives
                        // seconds.
                        editor.putInt("settings_disconnection_delay", bar.getProgress());
                        editor.apply();
                        editor.commit();
                        if (bar.getProgress() > 0) {
                            sendTimerValue(bar.getProgress() * 60);
                            dialog.dismiss();
                            disconnectTimer.cancel();
                            // The replacement countdown starts from the new minutes. Unlike the
                            // countdown from startDisconnectCountdown, it posts no background
                            // notification and leaves service.ContainerManager.instance untouched
                            // on expiry.
                            disconnectTimer = new CountDownTimer((long) (bar.getProgress() * 60 * 1000), 1000L) {
                                @Override
                                public final void onFinish() {
                                    try {
                                        alarmPlaying = false;
                                        shutdownLokly();
                                        finalizeConnection();
                                        if (listener != null) {
                                            listener.onTick("");
                                        }
                                        saveFirstStart(true);
                                        if (context instanceof Activity) {
                                            ((Activity) context).finish();
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    LogUtil.i("Too late");
                                }

                                @Override
                                public final void onTick(long millisUntilFinished) {
                                    long seconds = millisUntilFinished / 1000L;
                                    long[] parts = TimeUtils.splitDuration(seconds);
                                    if (parts[0] == 0L && parts[1] == 0L && parts[2] == 30L) {
                                        stopAlarm();
                                        playClosingAlarm();
                                    }
                                    if (listener != null) {
                                        remainingTime = String.format(context.getString(R.string.timer_format), parts[0], parts[1], parts[2]);
                                        listener.onTick(remainingTime);
                                    }
                                    LogUtil.i("seconds remaining: " + seconds);
                                }
                            };
                            disconnectTimer.start();
                        } else {
                            LogUtil.i("Timer need to be greater than 1 min");
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Sets the target device. Reuses the shared ContainerManager when one exists, and otherwise
     * builds one keyed by the device name.
     */
    public final void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        if (ContainerManager.getInstance() == null) {
            containers = new ContainerManager(bluetoothDevice.getName());
        } else {
            containers = ContainerManager.getInstance();
        }
    }

    /**
     * Called by TransactionQueue for each queued transaction. Descriptor transactions are written
     * as they are. Characteristic transactions get their value set and are written without
     * response when noResponse is set, and with response otherwise.
     */
    @Override
    public final void onTransact(TransactionQueue.Transaction t) {
        GattTransaction transaction = (GattTransaction) t;
        LogUtil.d("onTransact Activity transperant ");
        boolean isForDescriptor = transaction.descriptor != null;
        boolean r = false;
        if (isForDescriptor) {
            GattDescriptor desc = transaction.descriptor;
            r = service.writeDescriptor(desc);
            LogUtil.d("writing " + desc.getCharacteristic().getUuid().toString() + " descriptor:" + r);
        } else {
            LogUtil.d("onTransact t.isForDescriptor() false");
            transaction.characteristic.setValue(transaction.value);
            String data = new String(transaction.value);

            boolean processThis = transaction.noResponse;

            if (processThis) {
                LogUtil.d("GattCharacteristic.WRITE_TYPE_DEFAULT2");
                LogUtil.d("GattCharacteristic.WRITE_TYPE_NO_RESPONSE1");
                transaction.characteristic.setWriteWithoutResponse();
                LogUtil.d("!t.chr.getUuid().equals(Bluebit.CHR_AIR_PATCH)" + !transaction.characteristic.getUuid().equals(GattUuids.AIR_PATCH_CHARACTERISTIC));
                if (service != null && transaction.characteristic != null) {
                    service.writeWithoutResponse(transaction.characteristic);
                }
            } else {
                if (service != null && transaction.characteristic != null) {
                    service.writeCharacteristic(transaction.characteristic);
                }
            }
        }
    }

    /**
     * Asks the host to switch mode, putting the code's low byte in payload byte 0.
     * service.ContainerManager is marked switching first, so the coming disconnect reconnects
     * instead of being reported. The calling thread then sleeps 2 s; unless the mode is
     * APPLICATION_MODE, startUpgradeHost runs afterwards.
     */
    public final void setMode(CommandCode bootloaderModeDR) {
        byte[] data = new byte[16];
		data[0] = bootloaderModeDR.getLow();
        byte[] packedData;
        try {
            if (tordator.poc_lokly_appli_mobile.service.ContainerManager.instance != null)
                tordator.poc_lokly_appli_mobile.service.ContainerManager.instance.disconnecting=true;
            packedData = crypto.encryptH(CommandCode.SET_BOOTLOADER_MODE_H, data);
            writeData(packedData);
            Thread.sleep(2000);
            LogUtil.d("SET " + bootloaderModeDR.name() + " ON HOST");
            if (bootloaderModeDR != CommandCode.APPLICATION_MODE)
                startUpgradeHost();
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    /**
     * The firstStart flag gates startDisconnectCountdown. It is set false once a device reaches
     * application mode and true again when a countdown expires.
     */
    public final void saveFirstStart(boolean val) {
        SharedPreferences prefs = context.getSharedPreferences("firstStart", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstStart", val);
        editor.apply();
        editor.commit();
    }

    /**
     * Requests a copy on the device. Byte 0 is 1 for a folder; bytes 1-2 and 3-4 give the source
     * and destination lengths including their NUL, high byte first, followed by the Cp437 names.
     * For example, copying "a" to "b" gives length fields 0,2 and 0,2. Empty names, or names of
     * 2048 characters or more, send nothing.
     */
    public final void copyFileDirectory(boolean isDir, String source, String dest) {
        byte[] data = new byte[2 + 1 + 2 + source.length() + 1 + dest.length() + 1];
        byte[] packedData;
        try {
            if (isDir) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }
            if (source.length() == 0 || dest.length() == 0 || source.length() >= 2048 || dest.length() >= 2048) {
                return;
            }
            data[1] = (byte) (((source.length() + 1) & 0xFF00) >> 8);
            data[2] = (byte) (((source.length() + 1) & 0x00FF) >> 0);
            data[3] = (byte) (((dest.length() + 1) & 0xFF00) >> 8);
            data[4] = (byte) (((dest.length() + 1) & 0x00FF) >> 0);

            System.arraycopy(source.getBytes(Charset.forName("Cp437")), 0, data, 5, source.length());
            data[5 + source.length() + 1] = 0;
            System.arraycopy(dest.getBytes(Charset.forName("Cp437")), 0, data, 5 + source.length() + 1, dest.length());
            data[5 + source.length() + dest.length() + 1] = 0;
            packedData = crypto.encryptD(CommandCode.COPY_FILE_DIRECTORY, data);
            writeData(packedData);
            LogUtil.d("COPY_FILE_DIRECTORY");
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
            e.printStackTrace();
        }


    }

    /**
     * Asks the device to delete a file or, with isDir, a folder; PROVIDE_DELETE_STATUS answers.
     */
    public final void deleteFileDirectory(boolean isDir, String path) {
        // For example, a 6-character path makes a 10-byte payload with 0, 7 in bytes 1-2. The
        // final byte stays 0 and serves as the terminator.
        if (path.length() == 0 || path.length() >= 2048) {
            return;
        }
        byte[] data = new byte[3 + path.length() + 1];
        data[0] = (byte) (isDir ? 1 : 0);
        data[1] = (byte) (((path.length() + 1) & 0xFF00) >> 8);
        data[2] = (byte) ((path.length() + 1) & 0x00FF);
        System.arraycopy(path.getBytes(Charset.forName("Cp437")), 0, data, 3, path.length());
        try {
            writeData(crypto.encryptD(CommandCode.DELETE_FILE_DIRECTORY, data));
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    /**
     * Starts device authentication with a 32-byte payload left at zero; PROVIDE_RESPONSE_TOKEN_D
     * carries the answer. Returns false only when encryption fails, not when a later write fails.
     */
    public final boolean requestDeviceAuthToken() {
        byte[] data = new byte[32];
        byte[] packedData;
        try {
            packedData = crypto.encryptD(CommandCode.GET_AUTH_TOKEN_D, data);
            writeData(packedData);
            return true;
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
            return false;
        }
    }

    /**
     * Requests a new container with the next id (list size plus one), a label of at most 10 bytes,
     * and offset and size in MB as two big-endian bytes each. With two or more entries, the offset
     * is the last container's type plus its index; for example, type 100 and index 200 give 300.
     * Otherwise the offset is 0. Sizes above 65535 MB lose their upper bits.
     */
    public final boolean addContainer(String label, int sizeInMB) {
        if (label.getBytes().length > 10) {
            LogUtil.i("Label string lenght > 10 ");
            if (pendingDialog != null) {
                pendingDialog.cancel();
            }
            return false;
        }
        byte[] data = new byte[16];
        data[0] = (byte) (containers.containers.size() + 1);
        System.arraycopy(label.getBytes(), 0, data, 1, label.length());
        int offsetInMB = 0;
        if (containers.containers.size() >= 2)
            offsetInMB = containers.containers.get(containers.containers.size() - 1).type + containers.containers.get(containers.containers.size() - 1).index;

        data[11] = (byte) ((offsetInMB & 0xFF00) >> 8);
        data[12] = (byte) ((offsetInMB & 0x00FF) >> 0);

        data[13] = (byte) ((sizeInMB & 0xFF00) >> 8);
        data[14] = (byte) ((sizeInMB & 0x00FF) >> 0);
        data[15] = 0;

        byte[] packedData;
        try {
            packedData = crypto.encryptD(CommandCode.ADD_NEW_CONTAINER, data);
            writeData(packedData);
            LogUtil.i("WRITE CMD NEW CONTAINER");
            return true;
        } catch (Exception e) {
        }
        LogUtil.i("Bad TAG, padding ?");
        if (pendingDialog != null) {
            pendingDialog.cancel();
        }
        return false;
    }

    /**
     * Sends the 48-byte container descriptor that rename and open also use: byte 0 id, 1-2 type,
     * 3-4 index, 5 active flag, 6-15 the name when it has at most 10 characters, 16-47 the 32-byte
     * key. Returns false when encryption or the key copy fails, for example with a key shorter
     * than 32 bytes.
     */
    public final boolean eraseContainerContent(KeyContainer container) {
        byte[] data = new byte[48];
        byte[] packedData;
        try {
            data[0] = (byte) container.id;
            data[1] = (byte) ((container.type & 0xFF00) >> 8);
            data[2] = (byte) ((container.type & 0x00FF) >> 0);

            data[3] = (byte) ((container.index & 0xFF00) >> 8);
            data[4] = (byte) ((container.index & 0x00FF) >> 0);

            if (container.active) {
                data[5] = 1;
            } else {
                data[5] = 0;
            }
            if (container.name.length() <= 10) {
                System.arraycopy(container.name.getBytes(), 0, data, 6, container.name.length());
            }
            System.arraycopy(container.key, 0, data, 16, 32);

            packedData = crypto.encryptD(CommandCode.ERASE_CONTAINER_CONTENT, data);
            writeData(packedData);
            return true;
        } catch (Exception e) {
        }

        LogUtil.i("Bad TAG, padding ?");
        return false;
    }

    /**
     * Renames locally and saves before sending, so the stored name changes even if the request
     * then fails. loaded is cleared once the request is posted, and CONTAINER_RENAMED refreshes
     * the list.
     */
    public final boolean renameContainer(KeyContainer container, String newLabel) {
        if (newLabel.getBytes().length > 10) {
            LogUtil.i("Label string lenght > 10 ");
            return false;
        }
        byte[] data = new byte[48];
        byte[] packedData;
        try {
            data[0] = (byte) container.id;

            // first name in command
            System.arraycopy(newLabel.getBytes(Charset.forName("Cp437")), 0, data, 1, newLabel.length());

            if (newLabel == null) {
                newLabel = "";
            }
            container.name = newLabel;
            containers.save();

            data[0] = (byte) container.id;
            data[1] = (byte) ((container.type & 0xFF00) >> 8);
            data[2] = (byte) ((container.type & 0x00FF) >> 0);

            data[3] = (byte) ((container.index & 0xFF00) >> 8);
            data[4] = (byte) ((container.index & 0x00FF) >> 0);

            if (container.active) {
                data[5] = 1;
            } else {
                data[5] = 0;
            }
            if (container.name.length() <= 10) {
                System.arraycopy(container.name.getBytes(), 0, data, 6, container.name.length());
            }
            System.arraycopy(container.key, 0, data, 16, 32);
            packedData = crypto.encryptD(CommandCode.RENAME_CONTAINER, data);
            writeData(packedData);
            container.loaded = false;
            return true;
        } catch (Exception e) {
        }

        LogUtil.i("Bad TAG, padding ?");
        return false;
    }

    /**
     * Sends chunk n (the 1-based parameter) encrypted for the host and reports n to onFotaState.
     * onPushFirmwareHostAck sends the next chunk. A misaligned image reports -1 and sends nothing.
     */
    public final void pushFirmwareHostChunk(int chunkSize) {
        byte[] packedData;
        if (firmware.length % this.chunkSize == 0) {
            byte[] chunk = Arrays.copyOfRange(firmware, this.chunkSize * (chunkSize - 1), (this.chunkSize * (chunkSize - 1))
                    + this.chunkSize);
            try {
                packedData = crypto.encryptH(CommandCode.PUSH_FIRMWARE_H, chunk);
                writeData(packedData);
            } catch (Exception e) {
                LogUtil.i("Bad TAG, padding ?");
            }
            if (listener != null) {
                listener.onFotaState(chunkSize);
            }
        } else {
            if (listener != null) {
                listener.onFotaState(-1);
            }
        }
        LogUtil.i("upgradeLOKLY Size of " + firmware.length);
    }

    /**
     * Posts the frame to the write thread, which cuts it into pieces of at most burstSize bytes
     * and queues one GattTransaction per piece on TX. For example, 272 bytes with burstSize 20
     * give 13 pieces of 20 and one of 12. Holding the queue monitor across the whole frame keeps
     * pieces of different frames apart. Posts made after finalizeConnection has quit the thread
     * are dropped.
     */
    public final void writeData(final byte[] buf) {
        LogUtil.d(" write before writeThread.post");
        writeHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (transport) {
                    LogUtil.d(" write inside thread run");
                    LogUtil.d(" buf size = " + buf.length);
                    ByteBuffer buffer = ByteBuffer.allocate(buf.length);
                    buffer.put(buf);
                    buffer.position(0);
                    while (buffer.remaining() != 0) {
                        int chunkSize = 0;

                        if (buffer.remaining() > burstTransmitter.burstSize) {
                            chunkSize = burstTransmitter.burstSize;
                        } else {
                            chunkSize = buffer.remaining();
                        }
                        byte[] data = new byte[chunkSize];
                        buffer.get(data, 0, chunkSize);
                        GattTransaction task = new GattTransaction(characteristicTx, data);
                        transport.add(task);
                        LogUtil.v("size" + transport.size());

                        // The queue is started only when this piece makes it one long, meaning it
                        // was idle. Otherwise it is already being worked through, and later pieces
                        // wait their turn.
                        if (transport.size() == 1) {
                            transport.process();
                        }
                    }
                }
            }
        });
    }

    /**
     * Host counterpart of requestDeviceAuthToken; PROVIDE_RESPONSE_TOKEN_H carries the answer.
     */
    public final boolean requestHostAuthToken() {
        byte[] data = new byte[32];
        byte[] packedData;
        try {
            packedData = crypto.encryptH(CommandCode.GET_AUTH_TOKEN_H, data);
            writeData(packedData);
            return true;
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
            return false;
        }
    }

    /**
     * Device counterpart of pushFirmwareHostChunk. On a misaligned image it also tells the
     * listener that the versions may have changed.
     */
    public final void pushFirmwareDeviceChunk(int chunkSize) {
        byte[] packedData;
        if (firmware.length % this.chunkSize == 0) {
            byte[] chunk = Arrays.copyOfRange(firmware, this.chunkSize * (chunkSize - 1), (this.chunkSize * (chunkSize - 1))
                    + this.chunkSize);
            try {
                packedData = crypto.encryptD(CommandCode.PUSH_FIRMWARE_D, chunk);
                writeData(packedData);
            } catch (Exception e) {
                LogUtil.i("Bad TAG, padding ?");
            }
            if (listener != null) {
                listener.onFotaState(chunkSize);
            }
        } else {
            if (listener != null) {
                listener.onFotaState(-1);
            }
            notifyUpdateCheckDone();
        }
        LogUtil.i("upgradeLOKLY Size of " + firmware.length);
    }

    /**
     * Asks the device to list a path, sent as UTF-8. Replies come as folder and file entries and
     * end with STORAGE_CONTENT_END.
     */
    public final void requestStorageContent(String path) {
        byte[] data = path.getBytes(Charset.forName("UTF-8"));
        byte[] packedData;
        try {
            packedData = crypto.encryptD(CommandCode.GET_STORAGE_CONTENT, data);
            writeData(packedData);
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    public final boolean hasMoreContainers() {
        if (containers.containers.size() > (ContainerManager.maxContainers + 1)) {
            return true;
        }
        return false;
    }

    public final void clearContainers() {
        containers.save();
    }

    /**
     * Mounts a container. Container 1 is sent only when loaded, with offset 0 and no key;
     * otherwise external storage is queried again and a toast is shown. Other containers need a
     * name of at most 10 bytes and carry the full descriptor with its key. findById must know the
     * id.
     */
    public final boolean openContainer(int id) {
        byte[] data = new byte[48];
        byte[] packedData;
        KeyContainer container = containers.findById(id);

        if (container.id == 1) {
            if (container.loaded) {
                data[0] = (byte) container.id;

                data[1] = 0;
                data[2] = 0;

                data[3] = (byte) ((container.index & 0xFF00) >> 8);
                data[4] = (byte) ((container.index & 0x00FF) >> 0);

                if (container.active) {
                    data[5] = 1;
                } else {
                    data[5] = 0;
                }
                try {
                    packedData = crypto.encryptD(CommandCode.OPEN_CONTAINER, data);
                    writeData(packedData);
                    LogUtil.d("send openContainerCommand ! : ");
                } catch (Exception e) {
                    LogUtil.i("Bad TAG, padding ?");
                    return false;
                }
            } else {
                checkExternalStorage();
                Toast.makeText(context, "External drive on lokly not found, please connect one.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (container.name.getBytes().length <= 10) {
            data[0] = (byte) container.id;

            data[1] = (byte) ((container.type & 0xFF00) >> 8);
            data[2] = (byte) ((container.type & 0x00FF) >> 0);

            data[3] = (byte) ((container.index & 0xFF00) >> 8);
            data[4] = (byte) ((container.index & 0x00FF) >> 0);
            TimeUtils.logPayload(data);
            if (container.active) {
                data[5] = 1;
            } else {
                data[5] = 0;
            }
            System.arraycopy(container.key, 0, data, 16, 32);
            LogUtil.d("Mount container " + id + "sizeInMB : " + container.index + " offsetInMB : " + container.type);
            try {
                packedData = crypto.encryptD(CommandCode.OPEN_CONTAINER, data);
                writeData(packedData);
                LogUtil.d("send openContainerCommand ! : ");
            } catch (Exception e) {
                LogUtil.i("Bad TAG, padding ?");
                return false;
            }
            return true;
        } else {
            LogUtil.i("Label string lenght > 10 ");
            return false;
        }
        return true;
    }

    /**
     * Sends only the id, in byte 0 of a 16-byte payload.
     */
    public final void closeContainer(int id) {
        byte[] data = new byte[16];
        byte[] packedData;
        data[0] = (byte) id;
        try {
            packedData = crypto.encryptD(CommandCode.CLOSE_CONTAINER, data);
            writeData(packedData);
            LogUtil.d("closeContainer ! : ");
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    /**
     * Empty SHUTDOWN request. The ACK_SHUTDOWN frame handled in processReceivedBuffer then calls
     * listener.onShutdown.
     */
    public final void shutdownLokly() {
        byte[] data = new byte[]{};
        byte[] packedData;
        try {
            packedData = crypto.encryptD(CommandCode.SHUTDOWN, data);
            writeData(packedData);
            LogUtil.d("shutdownLokly");
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    /**
     * Encrypted with the host keys, which matches the host-key decryption of both external-storage
     * replies.
     */
    public final void checkExternalStorage() {
        byte[] data = new byte[]{};
        byte[] packedData;
        try {
            packedData = crypto.encryptH(CommandCode.EXTERNAL_STORAGE_IS_AVAILABLE, data);
            writeData(packedData);
            LogUtil.d("externalStorageIsAvailable");
        } catch (Exception e) {
            LogUtil.i("Bad TAG, padding ?");
        }
    }

    /**
     * Sends one GET_CONTAINER_INFORMATION per user container, for ids 2 up to
     * countUserContainers()+1, because id 1 is the external storage. For example, three user
     * containers query ids 2, 3 and 4.
     */
    public final void requestContainersInformation() {
        for (int i = 2; i < containers.countUserContainers() + 2; i++) {
            byte[] data = new byte[16];
            data[0] = (byte) i;
            LogUtil.i(String.valueOf(i));
            try {
                writeData(crypto.encryptD(CommandCode.GET_CONTAINER_INFORMATION, data));
            } catch (Exception e) {
                LogUtil.i("Bad TAG, padding ?");
            }
        }
    }

    /**
     * Drops any existing connection first, then opens a new GATT client through LeService's
     * connector with LeService's callback and keeps it in both service.gatt and gatt. Errors are
     * only printed.
     */
    public final void connectToDevice() {

        LogUtil.d("Try to connect to device");
        try {
            if (service.gatt != null) {
                service.disconnect();
            }
            service.gatt = service.connector.connectGatt(context, service.callback, bluetoothDevice);
            gatt = service.gatt;
            service.gatt.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds through the application context with flag 0, so it only connects while LeService is
     * running. onServiceConnected then resumes the setup.
     */
    public final void rebindService() {
        context.getApplicationContext().bindService(new Intent(context,
                LeService.class), connection, 0);
    }

    /**
     * Tears everything down in this order: countdown and alerts, both timers, the service
     * listener, then disconnect, queued writes, the binding, and finally the write thread. The
     * listener is removed before disconnecting so teardown callbacks no longer reach this manager.
     * A failed unbind is recorded in unbindFailed and retried at the next onServiceConnected.
     */
    public final void finalizeConnection() {

        LogUtil.d("finalize is called");
        cancelCountdown();
        LoklyApplication.stopAlerts();
        vibrating = false;
        refreshTimer.cancel();
        sessionTimer.cancel();

        if (service != null) {
            service.removeListener(protocolCallback);
            try {
                service.disconnect();
                service.close();
            } catch (Exception e) {
            }
            transport.clear();
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                unbindFailed = true;
            }
            service = null;
        }
        writeThread.quitSafely();
    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Defaults to true when the flag was never saved, so a first run has no countdown.
     */
    public final boolean isFirstStart() {
        SharedPreferences prefs = context.getSharedPreferences("firstStart", Context.MODE_PRIVATE);
        return prefs.getBoolean("firstStart", true);
    }

    /**
     * Stops the shared player. vibrator is null until an alarm has run; the exception that causes
     * here is swallowed.
     */
    public final void stopAlarm() {
        LoklyApplication.getMediaPlayer().stop();
        try {
            vibrator.cancel();
        } catch (Exception e) {
        }
        vibrating = false;
        ringtone = null;
    }

    /**
     * Stops the alarm only when a countdown existed. Clearing disconnectTimer lets
     * startDisconnectCountdown create a new countdown later.
     */
    public final void cancelCountdown() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
            stopAlarm();
        }
    }

    /**
     * Devices found by LeService's scan, or an empty list before binding.
     */
    public final List<BluetoothDevice> getDevices() {
        if (service == null) {
            return new ArrayList<>();
        }
        return service.foundDevices;
    }

    /**
     * Sends CLOSE_CONTAINER for every id above 1 through the static instance, leaving the external
     * storage alone.
     */
    public final void sendEraseAllContainers() {
        for (KeyContainer container : containers.containers) {
            if (container.id > 1)
                instance.closeContainer(container.id);
        }
    }

    /**
     * Runs one authenticity check against the server on its own thread and reports the outcome
     * through the listener as a toast string.
     */
    private final class AuthenticityRequest implements Runnable {
        private final String url;
        private final String uid;
        private final int authentic;
        private final int notAuthentic;

        AuthenticityRequest(String url, String uid, int authentic, int notAuthentic) {
            this.url = url;
            this.uid = uid;
            this.authentic = authentic;
            this.notAuthentic = notAuthentic;
        }

        /**
         * The server answers with the chip's UID when the token is genuine.
         */
        @Override
        public void run() {
            // Keeps the retry message when a network error occurs or the reply is not 1 to 128
            // characters long.
            int result = R.string.an_error_occur_authenticity_process_retry;
            try {
                URLConnection connection = new URL(url).openConnection();
                String charset = "ISO-8859-1";
                String contentType = connection.getContentType();
                if (contentType != null && contentType.indexOf("charset=") != -1) {
                    charset = contentType.substring(contentType.indexOf("charset=") + 8);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
                String content = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    content += line;
                }
                reader.close();
                LogUtil.d("Authenticity response : " + content);
                if (content.length() <= 128 && content.length() > 0) {
                    // Case is ignored because uid is lowercase hex.
                    result = uid.toUpperCase().equals(content.toUpperCase()) ? authentic : notAuthentic;
                }
            } catch (Exception e) {
                LogUtil.i("Authenticity request failed");
            }
            if (listener != null) {
                listener.showToast(result);
            }
        }
    }

    public final class BleServiceConnection implements ServiceConnection {
        BleServiceConnection() {
        }

        /**
         * Completes a previously failed unbind first, then registers protocolCallback under
         * listenersLock. With a known device it connects when the device is disconnected and
         * resumes the setup when it is already connected. Without a device it starts a scan so
         * getDevices can list candidates.
         */
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            if (unbindFailed) {
                context.unbindService(connection);
                unbindFailed = false;
            }
            service = ((LeService.LocalBinder) binder).getService();
            synchronized (service.listenersLock) {
                service.listeners.add(protocolCallback);
            }

            if (bluetoothDevice != null) {
                int r = service.connector.getConnectionState(bluetoothDevice);

                if (r == BluetoothProfile.STATE_DISCONNECTED) {
                    connectToDevice();
                } else {
                    LogUtil.d("already connected");
                    handleConnected();
                }
            } else {
                service.startScan();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            LogUtil.w("Gatt Service disconnected");
        }
    }

    /**
     * Receives LeService's GATT events and routes them to this manager.
     */
    public final class GattCallbacks extends Gatt.NamedListener {
        GattCallbacks() {
            super("BluetoothProtocol");
        }

        @Override
        public final void onServicesDiscovered(Gatt gatt, int status) {
            LoklyDeviceManager.this.onServicesDiscovered();
        }

        @Override
        // gatt state changed
        public final void onConnectionStateChange(Gatt gatt, int status, int state) {
            // A manager with no device adopts the first device that reports a state change. Events
            // from other devices are ignored by comparing addresses.
            LogUtil.d("onConnectionStateChange: DATA TRANSFER ");
            if (bluetoothDevice == null) {
                bluetoothDevice = gatt.getDevice();
                containers = new ContainerManager(bluetoothDevice.getName());
            }
            if (!bluetoothDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                return;
            }
            // After a bonding failure, a disconnect reconnects. Any other state rebuilds the burst
            // transmitter, so setUp is false again and the whole setup is redone.
            if (discoveryPending) {
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    connectToDevice();
                } else {
                    burstTransmitter = null;
                    burstTransmitter = new AirPatchTransmitter();
                    burstTransmitter.listener = burstCallback;
                    handleConnected();
                    discoveryPending = false;
                }
                return;
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                handleConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                handleDisconnected();
            }
        }

        /**
         * RX pieces go to frame reassembly. Notifications on the burst characteristic answer the
         * setup command 20.
         */
        @Override
        public final void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(GattUuids.TRANSPARENT_RX)) {
                byte[] data = characteristic.getValue();
                processReceivedBuffer(data);
            }
            if (characteristic.getUuid().equals(GattUuids.AIR_PATCH_CHARACTERISTIC)) {
                byte[] data = characteristic.getValue();
                AirPatchTransmitter t = burstTransmitter;

                synchronized (t) {
                    // Only a reply starting with 0, 20 is used.
                    if (data[0] != 0) return;
                    if (data[1] != (byte) 20) return;

                    ByteBuffer buf = ByteBuffer.wrap(data);
                    buf.order(ByteOrder.BIG_ENDIAN);
                    // Burst size is the big-endian short at bytes 2-3 minus 3; for example, 0x00
                    // 0x17 gives 20. On the first reply, detected by credits still holding
                    // Integer.MAX_VALUE, the credits restart from byte 4; each later reply adds
                    // byte 4 again.
                    t.burstSize = buf.getShort(2) - 3;

                    if (t.credits == Integer.MAX_VALUE) {
                        t.credits = 0;
                        t.initialCredits = buf.get(4);
                    }

                    t.credits += buf.get(4);

                    if (!t.answered) {
                        t.answered = true;
                    }
                }
            }
        }

        @Override
        public final void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic,
                            int status) {
            synchronized (transport) {
                transport.onConsumed();
            }
        }

        /**
         * Broadcasts GATT_SUCCESS for every successful write and clears discoveryPending. Writes
         * that burstTransmitter.onWritten claims are counted and, once the transmitter is idle
         * after the burst setup, start the key exchange via startPolling. Other writes free the
         * queue, are counted, and end in onWriteComplete.
         */
        @Override
        public final void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic,
                            int status) {
            LogUtil.d("onCharacteristicWrite");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent broadcast = new Intent("GATT_SUCCESS");
                broadcast.putExtra("BLESTATE", "GATT_SUCCESS");
                context.sendBroadcast(broadcast);
                discoveryPending = false;
            }

            BluetoothGattCharacteristic chr = characteristic.getCharacteristic();

            if (burstTransmitter.onWritten(chr)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        writeSuccessCount += characteristic.getValue().length;
                    else
                        writeFailCount += characteristic.getValue().length;

                    writeTotalCount += characteristic.getValue().length;

                    LogUtil.d("onCharacteristicWrite isReliableBurstTransmit success transmit.isBusy() " + burstTransmitter.isBusy());
                    if (!burstTransmitter.isBusy()) {
                        if (characteristic.getUuid().equals(GattUuids.AIR_PATCH_CHARACTERISTIC)) {
                            startPolling();
                        }
                    }
                }
                return;
            } else {
                synchronized (transport) {
                    transport.onConsumed();
                }
                if (characteristic.getUuid().equals(GattUuids.AIR_PATCH_CHARACTERISTIC)) {
                    LogUtil.v("Write AirPatch Characteristic:" + status);
                    return;
                }
            }

            LogUtil.d("---------------");
            if (status == BluetoothGatt.GATT_SUCCESS)
                writeSuccessCount += characteristic.getValue().length;
            else
                writeFailCount += characteristic.getValue().length;
            writeTotalCount += characteristic.getValue().length;
            String.format("%d bytes , success= %d, fail= %d, pending= %d, TOTAL=%d",
                    characteristic.getValue().length, writeSuccessCount, writeFailCount, transport.size(), writeTotalCount);

            onWriteComplete();
        }

        /**
         * Insufficient authentication marks discoveryPending and waits for the next state change.
         * Once the transmitter is idle, descriptor writes it claims either continue the queue or
         * start polling. Any other descriptor write only frees the queue.
         */
        @Override
        public final void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic chr = descriptor.getCharacteristic().getCharacteristic();

            LogUtil.d("onDescriptorWrite");
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                discoveryPending = true;
                return;
            }

            if (discoveryPending && status == (/*GATT_ERROR*/0x85)) {
                service.close();
                return;
            }
            if (burstTransmitter.onWritten(chr)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (!burstTransmitter.isBusy()) {
                        if (transport.size() > 0) {
                            transport.process();
                        } else {
                            startPolling();
                        }
                    }
                }
                return;
            } else {
                byte[] value;

                transport.onConsumed();
                if (descriptor.getCharacteristic().getUuid().equals(GattUuids.AIR_PATCH_CHARACTERISTIC)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        LogUtil.v("Write AirPatch Descriptor Success");
                    }
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Success!
                    value = descriptor.getValue();
                    if (!Arrays.equals(value, descriptor.getConstantValue(GattDescriptor.ENABLE_NOTIFICATION))) {
                        Arrays.equals(value, descriptor.getConstantValue(GattDescriptor.ENABLE_INDICATION));
                    }
                }
            }
        }
    }
}
