/*
 * Clients register by sending a Messenger in replyTo. IncomingHandler on the main looper maps
 * message codes to actions, and each GATT callback is reposted to that same looper, so connection,
 * queue and recording state change on one thread. Connecting runs service discovery, enables ECG
 * notifications, then queues the XOR code, the configuration and the serial-number read through a
 * one-at-a-time operation queue. Each notification is checked for lost packets, decoded,
 * optionally descrambled and converted to millivolts. The result then feeds the realtime frame,
 * the heart-rate window, the loss statistics and the pocket recorder, which arms, waits for a
 * stable signal, records and stores a strip.
 */
package com.dallatec.ecgproject.services;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.Notification;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgproject.utility.PacketFunctions;
import com.dallatec.ecgproject.utility.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.ECGDataVerifier;
import com.kc.heartlogic.FWConfigData;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.PanTompkins.ResultInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Owns the BLE link to the pocket ECG device: connects over GATT, decodes the ECG notifications
 * into samples, hands realtime frames and the heart rate to the bound client (MainActivity),
 * records pocket strips and stores them, and runs the upload (SyncManager). Runs in the
 * foreground. Clients talk to it through Messengers; device information goes out as broadcasts.
 */
public class MessengerService extends Service {
    private static final String TAG = MessengerService.class.getSimpleName();

    // GATT layout of the device
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID ECG_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * Read on request (message 30); the parsed result decides whether incoming samples are
     * descrambled.
     */
    public static final UUID FIRMWARE_CONFIG = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_MV = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * The notification-enable descriptor, written once per connection in onServicesDiscovered.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // control point frames (a single byte is a command of services/Constants)
    public static final byte OP_XOR_CODE = (byte) 0xA0;
    /**
     * Opcodes that start the two multi-byte control point frames built in writeXorCode and
     * writeConfiguration.
     */
    public static final byte OP_CONFIGURATION = (byte) 0xA1;

    /**
     * Intents sent through broadcast(), which limits them to this app's package.
     */
    public static final String ACTION_GATT_CONNECTED = "com.dallatec.ecgproject.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.dallatec.ecgproject.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_BATTERY_VALUE = "com.dallatec.ecgproject.ACTION_BATTERY_VALUE";
    public static final String ACTION_FIRMWARE_REV_VALUE = "com.dallatec.ecgproject.ACTION_FIRMWARE_REV_VALUE";
    public static final String ACTION_FIRMWARE_CONFIG_VALUE = "com.dallatec.ecgproject.ACTION_FIRMWARE_CONFIG_VALUE";
    public static final String ACTION_PCB_VERSION_VALUE = "com.dallatec.ecgproject.ACTION_PCB_VERSION_VALUE";
    public static final String ACTION_INTERNAL_MACADD_VALUE = "com.dallatec.ecgproject.ACTION_INTERNAL_MACADD_VALUE";
    public static final String ACTION_TAG_PUSHED_VALUE = "com.dallatec.ecgproject.ACTION_TAG_PUSHED_VALUE";
    /**
     * Sent from inside the app to ask for an immediate sync; the receiver handles it like a
     * connectivity change.
     */
    public static final String ACTION_MANULAY_CONNECTIVITY_ACTION = "com.dallatec.ecgproject.ACTION_MANULAY_CONNECTIVITY_ACTION";

    /**
     * Samples per second. Every duration and rate below goes through it, so 40 seconds is 8000
     * samples.
     */
    static final int SAMPLE_RATE = 200;
    /** A strip is what MainActivity's 40-second pocket timer shows. */
    static final int STRIP_SAMPLES = 40 * SAMPLE_RATE;
    /** The signal has to stay in range this long before a strip starts. */
    static final int STABLE_SAMPLES = 3 * SAMPLE_RATE;
    /**
     * The last 8 seconds, 1600 samples, handed to the heart-rate thread.
     */
    static final int HR_WINDOW_SAMPLES = 8 * SAMPLE_RATE;
    /**
     * Wait after an unrequested drop before reconnecting.
     */
    static final int RECONNECT_DELAY_MS = 3000;
    /**
     * Battery is polled once a minute while connected.
     */
    static final int BATTERY_READ_INTERVAL_MS = 60000;

    /**
     * IDLE ignores samples, ARMED waits for the signal to stay in range, and RECORDING collects
     * samples into strip.
     */
    private enum PocketState {IDLE, ARMED, RECORDING}

    /**
     * Last heart rate given to sendHR; each realtime frame and stored strip carries it.
     */
    public int HR = 0;
    public ResultInfo lastPantompkinsRes;

    /**
     * The binder that clients get from onBind. Its handler runs on the main looper, like the
     * reposted GATT callbacks below.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * One client at a time: each register message, or a configuration or ready message with
     * replyTo, replaces it.
     */
    private Messenger mClient;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private String address;
    /**
     * True until a client asks to connect, and again after it asks to disconnect. While false,
     * link drops and Bluetooth turning on both lead to reconnects.
     */
    private boolean userDisconnected = true;
    /**
     * Pending GATT reads and writes. gattBusy is true while one has been started and its callback
     * hasn't come yet.
     */
    private final ArrayDeque<Runnable> gattOps = new ArrayDeque<>();
    private boolean gattBusy = false;

    // settings from the client
    private String xorCode = "";
    /**
     * Starts at the minimum until a configuration message sets it.
     */
    private byte gain = Constants.GAIN_MIN;
    private boolean notification = true;
    private boolean makeSmooth, makeMedian;
    private String userId = "";

    // what the device reported
    private int batteryMv = 0;
    private String firmware = "", internalMac = "";
    private FWConfigData fwConfig;

    // live signal
    private int expectedSeq = -1;
    /**
     * Totals since the service started, plus the current second's counts, which lossRate reports
     * and resets.
     */
    private long receivedPackets, lostPackets, secondReceived, secondLost, samplesInSecond;
    /**
     * Per-second loss percentages: smallest, largest, and the running sum used for the average.
     */
    private float lossMin = Float.MAX_VALUE, lossMax = 0, lossSum = 0;
    private int lossSeconds = 0;
    /**
     * Millivolt samples for the heart-rate calculation, trimmed to the newest HR_WINDOW_SAMPLES.
     */
    private final ArrayDeque<Float> hrWindow = new ArrayDeque<>();
    private int samplesSinceHR = 0;
    /**
     * Tag presses since the service started; the broadcast carries this running count.
     */
    private int tagCount = 0;

    // pocket recording
    private PocketState pocketState = PocketState.IDLE;
    /**
     * While armed, stableCount counts in-range samples in a row and poorSamples counts
     * out-of-range ones, which also paces the poor-signal message.
     */
    private int stableCount = 0, poorSamples = 0;
    /**
     * Raw ADC samples of the strip being recorded, not millivolts.
     */
    private final ArrayList<Integer> strip = new ArrayList<>();
    /**
     * Positions in strip where the tag button was pressed.
     */
    private final ArrayList<Integer> stripTags = new ArrayList<>();

    /**
     * Names message codes for log lines; a code without a name prints as MSG_ plus its number.
     */
    public static String MSGtoStr(int what) {
        switch (what) {
            case 1: return "MSG_REGISTER_CLIENT";
            case 2: return "MSG_UNREGISTER_CLIENT";
            case 4: return "MSG_WRITE_COMMAND";
            case 6: return "MSG_DISCONNECT_BLE";
            case 7: return "MSG_CONNECT_BLE";
            case 8: return "MSG_STATE_OR_INITIAL_CONFIG";
            case 9: return "MSG_REALTIME_SIGNAL";
            case 10: return "MSG_HR";
            case 11: return "MSG_WRITE_NOTE";
            case 13: return "MSG_ACTIVITY_RECEIVED";
            case 14: return "MSG_AUTO_RECONNECT";
            case 15: return "MSG_READ_FIRMWARE_REV";
            case 17: return "MSG_POCKET_START_RECORD";
            case 18: return "MSG_POCKET_STOP_RECORD";
            case 19: return "MSG_POCKET_RESET_TIMER";
            case 20: return "MSG_POOR_SIGNAL";
            case 21: return "MSG_REOPEN_SAVE_DIALOG";
            case 22: return "MSG_BLUETOOTH_STATE";
            case 23: return "MSG_POCKET_READY_TO_RECORD";
            case 24: return "MSG_POCKET_WAIT_TIME";
            case 25: return "MSG_LOSS_RATE";
            case 26: return "MSG_CLOUD_SYNCED";
            case 29: return "MSG_READ_PCB_VERSION";
            case 30: return "MSG_READ_FIRMWARE_CONFIG";
            case 31: return "MSG_RECORDING_PERCENT";
            default: return "MSG_" + what;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.checkChannelIsExists(this);
        // The notification names a channel, and the channel check above runs first.
        android.app.Notification foreground = new android.app.Notification.Builder(this, "com.dallatec.ecgproject")
                .setSmallIcon(R.drawable.logo_zivatec)
                .setContentTitle(getString(R.string.appName))
                .setContentText(getString(R.string.noDeviceConnected))
                .build();
        // Foreground status is taken in onCreate itself, before any client binds.
        startForeground(Notification.NOTIF_ID.BringServiceToForeground.Val(), foreground);

        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Gets the HRCalcThread instance up front; heartRate later hands windows to the same
        // instance.
        HRCalcThread.getInstance(this);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_MANULAY_CONNECTIVITY_ACTION);
        // Listens for Bluetooth on/off, network changes and the app's own sync request until
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // A sync starts as soon as the service exists, and again on each network change or sync
        // request.
        SyncManager.getInstance(this).start(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Shutdown order: stop syncing, stop listening, drop pending timers, then close the link
        // with userDisconnected set so nothing reconnects.
        SyncManager.getInstance(this).stop();
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        userDisconnected = true;
        closeGatt();
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // The client hears only about the settled states, on and off, not the transitions
                // between them.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)
                    sendMsgToUI(22, null);
                // Turning Bluetooth back on resumes the last connection, unless the user
                // disconnected or a GATT object still exists.
                if (state == BluetoothAdapter.STATE_ON && !userDisconnected && gatt == null)
                    connect(address);
            } else {
                // a network came back, or the app asks for a sync now
                SyncManager.getInstance(MessengerService.this).start(MessengerService.this, MessengerService.this);
            }
        }
    };

    class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The payload is a Bundle in obj; any other obj counts as none, and a case that needs
            // it then throws into the catch below.
            Bundle b = msg.obj instanceof Bundle ? (Bundle) msg.obj : null;
            try {
                switch (msg.what) {
                    case 1:
                        // Registering replaces any earlier client and immediately tells it the
                        // connection state.
                        mClient = msg.replyTo;
                        sendState();
                        break;
                    case 2:
                        mClient = null;
                        break;
                    case 4:
                        // A single-byte frame carrying the client's command code.
                        writeControlPoint(new byte[]{b.getByte("code")});
                        break;
                    case 6:
                        // Set before closing so neither the drop handling nor the Bluetooth
                        // receiver reconnects; a reconnect already scheduled is cancelled.
                        userDisconnected = true;
                        handler.removeCallbacks(reconnectRunnable);
                        closeGatt();
                        sendState();
                        // closeGatt clears gatt, so the stack's own disconnect callback is
                        // ignored; the broadcast and state go out here instead.
                        broadcast(new Intent(ACTION_GATT_DISCONNECTED));
                        break;
                    case 7:
                        // The XOR code is set before connecting because it is written to the
                        // device as soon as services are found.
                        xorCode = b.getString("xor_code", "");
                        userDisconnected = false;
                        connect(b.getString("address"));
                        break;
                    case 8:
                    // Both messages carry configuration. The bundle's values are merged into the
                    // current settings and written to the device at once, which does nothing while
                    // not connected.
                    case 11:
                        if (msg.replyTo != null)
                            mClient = msg.replyTo;
                        readConfiguration(b);
                        writeConfiguration();
                        break;
                    case 13:
                        // Accepted and ignored.
                        break;
                    case 15:
                        read(DEVICE_INFO_SERVICE, FIRMWARE_REVISION);
                        break;
                    case 29:
                        read(DEVICE_INFO_SERVICE, HARDWARE_REVISION);
                        break;
                    case 30:
                        read(DEVICE_INFO_SERVICE, FIRMWARE_CONFIG);
                        break;
                    // Starts recording at once, skipping the armed state's wait for a stable
                    // signal.
                    case 17:
                        startStrip();
                        break;
                    case 18:
                        // Stopping discards whatever was recorded; nothing is stored.
                        pocketState = PocketState.IDLE;
                        strip.clear();
                        stripTags.clear();
                        break;
                    case 23:
                        if (msg.replyTo != null)
                            mClient = msg.replyTo;
                        // Arming resets both counters, so the stable and poor-signal timing starts
                        // fresh.
                        pocketState = PocketState.ARMED;
                        stableCount = 0;
                        poorSamples = 0;
                        Bundle ready = new Bundle();
                        // Ready means a GATT object exists, which includes a connection still
                        // being set up.
                        ready.putBoolean("readyToRecord", gatt != null);
                        sendMsgToUI(23, ready);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                // An exception from any case is logged with the message name and reported, and the
                // handler keeps running.
                Log.e(TAG, "message " + MSGtoStr(msg.what), e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void readConfiguration(Bundle b) {
        if (b == null) return;
        // Each key absent from the bundle keeps the current value.
        userId = b.getString("id", userId);
        gain = b.getByte("gain", gain);
        notification = b.getBoolean("notification", notification);
        makeSmooth = b.getBoolean("make_smooth", makeSmooth);
        makeMedian = b.getBoolean("make_median", makeMedian);
        // xor_code changes only when the bundle has the key, so a configuration message without it
        // keeps the code from the connect message.
        if (b.containsKey("xor_code"))
            xorCode = b.getString("xor_code", xorCode);
    }

    /**
     * Sends one message to the registered client; nothing without one.
     */
    public void sendMsgToUI(int what, Bundle bundle) {
        // Messages produced before a client registers, or after it unregisters, are dropped.
        if (mClient == null) return;
        try {
            mClient.send(Message.obtain(null, what, bundle));
        } catch (RemoteException e) {
            // A client whose process is gone is forgotten, so later sends skip it.
            mClient = null;
        }
    }

    public void sendHR(int hr) {
        // Stored so later realtime frames and stored strips carry this rate.
        HR = hr;
        Bundle b = new Bundle();
        b.putInt("HEART_RATE", hr);
        sendMsgToUI(10, b);
    }

    private void sendState() {
        Bundle b = new Bundle();
        // A GATT object that isn't connected yet reports as connecting; no GATT object reports as
        // disconnected.
        b.putInt("state", connected ? BluetoothProfile.STATE_CONNECTED
                : gatt != null ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTED);
        b.putBoolean("auto_reconnect", !userDisconnected);
        // The address is reported only while connected.
        b.putString("address", connected ? address : "");
        sendMsgToUI(8, b);
    }

    private void broadcast(Intent intent) {
        // Limiting the intent to this package keeps the device data inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---- GATT ----

    private boolean connected = false;

    private void connect(String address) {
        // Nothing happens without an address or with Bluetooth off; the Bluetooth receiver retries
        // when the adapter turns on.
        if (address == null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        // Any previous link is closed first, which also resets the packet counter and ends an
        // armed or running recording.
        closeGatt();
        this.address = address;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection; the service does its own retrying after
        // drops.
        gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        sendState();
    }

    private void closeGatt() {
        // connected is true only from service discovery until here; read, control-point writes and
        // the battery poll all check it.
        connected = false;
        // Queued operations belong to the old GATT object, so they are dropped with it.
        gattOps.clear();
        gattBusy = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // The next link's first packet starts a new sequence instead of counting as lost packets.
        expectedSeq = -1;
        // An armed or running recording ends with the link; startStrip clears the partial samples
        // when the next one begins.
        pocketState = PocketState.IDLE;
    }

    /**
     * Runs RECONNECT_DELAY_MS after a drop. It gives up if the user disconnected in the meantime
     * or a link already exists, and falls back to the stored MAC address when none was kept.
     */
    private final Runnable reconnectRunnable = () -> {
        if (!userDisconnected && gatt == null)
            connect(address != null ? address : Storage.getMacAddress(this));
    };

    private final Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            // The timer stops itself once the link is gone; service discovery starts it again.
            if (!connected) return;
            read(BATTERY_SERVICE, BATTERY_MV);
            handler.postDelayed(this, BATTERY_READ_INTERVAL_MS);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // GATT callbacks arrive off the main thread; reposting them keeps state changes on the
            // main looper.
            handler.post(() -> {
                // Callbacks from a GATT object that has since been closed or replaced are ignored.
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A link-level connection is not yet usable; connected becomes true only after
                    // discovery.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before closeGatt clears it, so the disconnect broadcast goes out only
                    // for a link that had been fully set up.
                    boolean wasConnected = connected;
                    closeGatt();
                    if (wasConnected)
                        broadcast(new Intent(ACTION_GATT_DISCONNECTED));
                    sendState();
                    if (!userDisconnected) {
                        // the link dropped: keep trying the stored device
                        Bundle b = new Bundle();
                        b.putBoolean("auto_reconnect", true);
                        sendMsgToUI(14, b);
                        handler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                BluetoothGattService service = g.getService(HEART_RATE_SERVICE);
                // A device without the ECG characteristic stays linked but never becomes
                // connected.
                if (service == null || service.getCharacteristic(ECG_MEASUREMENT) == null) {
                    Log.e(TAG, "no ECG service on " + address);
                    return;
                }
                BluetoothGattCharacteristic ecg = service.getCharacteristic(ECG_MEASUREMENT);
                // Notifications need both the local switch and the descriptor write to the device;
                // the write goes through the queue.
                g.setCharacteristicNotification(ecg, true);
                BluetoothGattDescriptor cccd = ecg.getDescriptor(CCCD);
                if (cccd != null)
                    enqueue(() -> g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                // Set before the writes below, which return early while not connected.
                connected = true;
                expectedSeq = -1;
                // Queued behind the descriptor write in this order: XOR code, configuration, then
                // the serial-number read whose text is later used to descramble samples.
                writeXorCode();
                writeConfiguration();
                read(DEVICE_INFO_SERVICE, SERIAL_NUMBER);
                handler.post(batteryRunnable);
                sendState();
                broadcast(new Intent(ACTION_GATT_CONNECTED));
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> {
                // A failed read is skipped but still releases the queue.
                if (status == BluetoothGatt.GATT_SUCCESS)
                    valueRead(c.getUuid(), value);
                nextOp();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Write completions only release the queue; their status is not checked.
            handler.post(MessengerService.this::nextOp);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(MessengerService.this::nextOp);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (ECG_MEASUREMENT.equals(c.getUuid())) {
                // The handler works on its own copy of the bytes, taken before the callback
                // returns.
                byte[] copy = value.clone();
                handler.post(() -> ecgPacketReceived(copy));
            }
        }
    };

    /** GATT allows one operation at a time: they wait here for the previous one's callback. */
    private void enqueue(Runnable op) {
        // If nothing is in flight, the new operation starts right away; otherwise the next
        // completion callback starts it. The descriptor write, XOR write and configuration write
        // queued at discovery run one after another this way.
        gattOps.add(op);
        if (!gattBusy) nextOp();
    }

    private void nextOp() {
        Runnable op = gattOps.poll();
        // gattBusy clears only when the queue is found empty.
        gattBusy = op != null;
        if (op != null) op.run();
    }

    private void read(UUID service, UUID characteristic) {
        // Operations are queued only on a fully set-up link; a missing service or characteristic
        // is skipped silently.
        if (gatt == null || !connected) return;
        // The queued lambda captures this GATT object.
        BluetoothGatt g = gatt;
        BluetoothGattService s = g.getService(service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(characteristic);
        if (c != null)
            enqueue(() -> {
                // If the read can't be started no callback will come, so the queue moves on at
                // once.
                if (!g.readCharacteristic(c)) nextOp();
            });
    }

    private void writeControlPoint(byte[] frame) {
        if (gatt == null || !connected) return;
        BluetoothGatt g = gatt;
        BluetoothGattService s = g.getService(HEART_RATE_SERVICE);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(CONTROL_POINT);
        if (c != null)
            enqueue(() -> {
                // Anything but success from the write call means no callback is coming, so the
                // queue moves on.
                if (g.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS)
                    nextOp();
            });
    }

    private void writeXorCode() {
        // The code's ASCII bytes fill bytes 1 to 4 after the opcode. A shorter code leaves the
        // rest zero, and a longer one is cut to its first four bytes.
        byte[] code = xorCode.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[5];
        frame[0] = OP_XOR_CODE;
        System.arraycopy(code, 0, frame, 1, Math.min(4, code.length));
        writeControlPoint(frame);
    }

    private void writeConfiguration() {
        // Five bytes: opcode, gain, then notification, smoothing and median as 0 or 1.
        writeControlPoint(new byte[]{OP_CONFIGURATION, gain, (byte) (notification ? 1 : 0),
                (byte) (makeSmooth ? 1 : 0), (byte) (makeMedian ? 1 : 0)});
    }

    private void valueRead(UUID uuid, byte[] value) {
        if (BATTERY_MV.equals(uuid) && value.length >= 2) {
            // Two bytes, low byte first: 0x10 then 0x0E give 0x0E10, or 3600 mV. Shorter values
            // are ignored.
            batteryMv = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            broadcast(new Intent(ACTION_BATTERY_VALUE).putExtra("BATTERY_VALUE", batteryMv));
        } else if (FIRMWARE_REVISION.equals(uuid)) {
            firmware = new String(value, StandardCharsets.US_ASCII).trim();
            broadcast(new Intent(ACTION_FIRMWARE_REV_VALUE).putExtra("FIRMWARE_VALUE", firmware));
        } else if (HARDWARE_REVISION.equals(uuid)) {
            String pcbVersionStr = new String(value, StandardCharsets.US_ASCII).trim();
            // The PCB type is stored globally in LibConfig, which the millivolt conversion and the
            // out-of-range check then use.
            LibConfig.setPCBVersion(LibConfig.convertPCBstrToType(pcbVersionStr));
            broadcast(new Intent(ACTION_PCB_VERSION_VALUE).putExtra("PCB_VERSION_VALUE", pcbVersionStr));
        } else if (FIRMWARE_CONFIG.equals(uuid)) {
            // The parsed config decides descrambling in ecgPacketReceived; the raw bytes are
            // broadcast.
            fwConfig = FWConfigData.extractConfig(value);
            broadcast(new Intent(ACTION_FIRMWARE_CONFIG_VALUE).putExtra("FIRMWARE_CONFIG_VALUE", value));
        } else if (SERIAL_NUMBER.equals(uuid)) {
            // This text is the descrambling key; until it arrives, samples pass through as
            // received.
            internalMac = new String(value, StandardCharsets.US_ASCII).trim();
            broadcast(new Intent(ACTION_INTERNAL_MACADD_VALUE).putExtra("INTERNAL_MACADD_VALUE", internalMac));
        }
    }

    // ---- live signal ----

    /**
     * One notification: byte 0 is the packet counter (0..255), byte 1 the events (bit 0: the tag
     * button was pressed), then 12 samples of 12 bits, two in every three bytes. A gap in the
     * counter stands for lost packets, which become filler samples (40).
     */
    void ecgPacketReceived(byte[] value) {
        // Too short to hold counter and events, so it is ignored without touching the counter.
        if (value.length < 2) return;
        int seq = value[0] & 0xFF;
        int perPacket = HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT;
        if (expectedSeq >= 0 && seq != expectedSeq) {
            // The gap wraps at 256: expecting 250 and getting 3 means 9 packets were lost, 250 to
            // 255 and 0 to 2.
            int lost = (seq - expectedSeq) & 0xFF;
            lostPackets += lost;
            secondLost += lost;
            // Each lost packet becomes one packet of filler under its own counter, so the stream
            // and the recording keep their timing. Filler skips descrambling and the tag check.
            for (int i = 0; i < lost; i++)
                samplesReceived(HeartRateSensor.makeFakeECGData(null, perPacket), (expectedSeq + i) & 0xFF);
        }
        // After 255 the next expected counter is 0.
        expectedSeq = (seq + 1) & 0xFF;
        receivedPackets++;
        secondReceived++;

        int[] samples = decodeSamples(value, perPacket);
        // Only decoded samples are descrambled, and only once both the firmware config and the
        // serial-number text are known.
        if (fwConfig != null && fwConfig.Scrambling && internalMac.length() > 0)
            samples = ECGDataVerifier.run(true, internalMac, samples);

        if ((value[1] & 0x01) != 0) {
            tagCount++;
            // The tag index is the strip length before this packet's samples are added, so it
            // points at the packet's first sample.
            if (pocketState == PocketState.RECORDING)
                stripTags.add(strip.size());
            broadcast(new Intent(ACTION_TAG_PUSHED_VALUE).putExtra("TAG_EVENT_VALUE", String.valueOf(tagCount)));
        }
        samplesReceived(samples, seq);
    }

    static int[] decodeSamples(byte[] value, int count) {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++) {
            // Samples are packed in pairs, three bytes per pair starting at byte 2; sample i sits
            // in pair i/2.
            int at = 2 + (i / 2) * 3;
            // A packet too short for a pair leaves that sample and all later ones at 0.
            if (at + 2 >= value.length) break;
            // An even sample takes the first byte as its low eight bits and the middle byte's low
            // nibble as its top four. An odd sample takes the middle byte's high nibble as its low
            // four bits and the third byte above them. Bytes 0x34, 0xA2, 0x5B give 0x234 and
            // 0x5BA.
            samples[i] = i % 2 == 0
                    ? (value[at] & 0xFF) | (value[at + 1] & 0x0F) << 8
                    : (value[at + 1] & 0xF0) >> 4 | (value[at + 2] & 0xFF) << 4;
        }
        return samples;
    }

    private void samplesReceived(int[] samples, int seq) {
        // The conversion uses the last battery reading and the PCB type from LibConfig, so its
        // result depends on both.
        Float[] mv = com.kc.heartlogic.Utils.convertADC2MV(samples, LibConfig.GAIN_RAW_VALUE_FOR_12BIT,
                batteryMv, false, LibConfig.getPCBVersion());

        // Frame layout: counter, channel, then the millivolt samples.
        float[] frame = new float[mv.length + 2];
        frame[0] = seq;
        frame[1] = 0; // channel
        for (int i = 0; i < mv.length; i++) frame[i + 2] = mv[i];
        Bundle b = new Bundle();
        b.putFloatArray("DATA", frame);
        b.putInt("hr", HR);
        sendMsgToUI(9, b);

        // The same millivolts feed the heart-rate window; the pocket recorder gets both raw and
        // millivolt samples.
        heartRate(mv);
        lossRate(samples.length);
        pocket(samples, mv);
    }

    private void heartRate(Float[] mv) {
        // Only the newest 1600 samples stay.
        hrWindow.addAll(Arrays.asList(mv));
        while (hrWindow.size() > HR_WINDOW_SAMPLES) hrWindow.poll();
        samplesSinceHR += mv.length;
        // A window goes out every 400 samples (2 seconds), and only once at least half the window,
        // 800 samples, has been collected.
        if (samplesSinceHR >= 2 * SAMPLE_RATE && hrWindow.size() >= HR_WINDOW_SAMPLES / 2) {
            samplesSinceHR = 0;
            // A snapshot array is handed over, so later trimming of the window doesn't change it.
            HRCalcThread.getInstance(this).addToBuffer(hrWindow.toArray(new Float[0]));
        }
    }

    private void lossRate(int samples) {
        samplesInSecond += samples;
        // A report goes out once a second's worth of samples, filler included, has arrived.
        if (samplesInSecond < SAMPLE_RATE) return;
        // Loss percent for this second: 2 lost and 18 received give 100 × 2 / 20 = 10. The max(1,
        // …) guard keeps an empty second from dividing by zero.
        float rate = 100f * secondLost / Math.max(1, secondLost + secondReceived);
        lossSeconds++;
        lossSum += rate;
        lossMin = Math.min(lossMin, rate);
        lossMax = Math.max(lossMax, rate);
        Bundle b = new Bundle();
        b.putFloat("LossRateVal", rate);
        b.putFloat("lossMin", lossMin);
        b.putFloat("lossAvg", lossSum / lossSeconds);
        b.putFloat("lossMax", lossMax);
        // Loss since the service started, not just this second.
        b.putFloat("lossTotal", 100f * lostPackets / Math.max(1, lostPackets + receivedPackets));
        sendMsgToUI(25, b);
        // Counters restart at zero; samples beyond 200 in this second are not carried over.
        samplesInSecond = 0;
        secondLost = 0;
        secondReceived = 0;
    }

    // ---- pocket recording ----

    private void pocket(int[] samples, Float[] mv) {
        if (pocketState == PocketState.ARMED) {
            // A single out-of-range sample anywhere in the packet counts as poor contact.
            if (com.kc.heartlogic.Utils.findLastSampleIndexOutOfRange(mv, LibConfig.getPCBVersion()) >= 0) {
                // not touching the electrodes, or the leads are off: said once a second
                if (poorSamples % SAMPLE_RATE < samples.length)
                    sendMsgToUI(20, null);
                // The check above fires on the first poor packet and then on each packet that
                // crosses a multiple of 200 poor samples.
                poorSamples += samples.length;
                // Any poor packet resets the stable run, so the wait must be uninterrupted.
                stableCount = 0;
                return;
            }
            poorSamples = 0;
            stableCount += samples.length;
            // 600 in-range samples in a row start the recording.
            if (stableCount >= STABLE_SAMPLES)
                startStrip();
            else if (stableCount % SAMPLE_RATE < samples.length) {
                // Otherwise the client hears the remaining wait each time a multiple of 200 stable
                // samples is crossed: at 204 it is (600 − 204) × 1000 / 200 = 1980 ms.
                Bundle b = new Bundle();
                b.putLong("waitTDiff", (STABLE_SAMPLES - stableCount) * 1000L / SAMPLE_RATE);
                sendMsgToUI(24, b);
            }
        } else if (pocketState == PocketState.RECORDING) {
            // Raw ADC samples go into the strip.
            for (int s : samples) strip.add(s);
            // Progress goes out about once a second and at the end, capped at 1: 4000 of 8000
            // samples is 0.5.
            if (strip.size() % SAMPLE_RATE < samples.length || strip.size() >= STRIP_SAMPLES) {
                Bundle b = new Bundle();
                b.putFloat("percentOfRecording", Math.min(1f, strip.size() / (float) STRIP_SAMPLES));
                sendMsgToUI(31, b);
            }
            // The last packet may push the strip past 8000 samples; finishStrip keeps the first
            // 8000.
            if (strip.size() >= STRIP_SAMPLES)
                finishStrip();
        }
    }

    private void startStrip() {
        // Starting clears any partial strip and tags, and tells the client to restart its timer.
        strip.clear();
        stripTags.clear();
        pocketState = PocketState.RECORDING;
        sendMsgToUI(19, null);
    }

    private void finishStrip() {
        // Leaves recording first, so later packets are ignored until the client arms or starts
        // again.
        pocketState = PocketState.IDLE;
        int[] data = new int[STRIP_SAMPLES];
        for (int i = 0; i < data.length; i++) data[i] = strip.get(i);
        ArrayList<Integer> tags = new ArrayList<>(stripTags);
        strip.clear();
        stripTags.clear();

        // This instant keys the packet, its heart-rate data and the device row, which the history
        // screen deletes together.
        long time = com.kc.heartlogic.Utils.setUtcInstant();
        LibConfig.PCB_VERSION_TYPES pcb = LibConfig.getPCBVersion();
        // The stored user id wins; the id from the client's configuration is used when storage has
        // none.
        String id = Storage.getUserId(this);
        try {
            // PacketFunctions gets the raw samples and tag positions, the note, mode, symptoms and
            // scale from Storage, and the current battery and heart rate.
            new PacketFunctions(data, true, Storage.getNote(this), Storage.getMode(this), Storage.getAlarm(this),
                    Storage.getScaleOnView(this), batteryMv, HR, id.length() > 0 ? id : userId, time, tags,
                    LibConfig.SAMPLE_BYTE_COUNT_IN_DB_PACKET, pcb, internalMac, firmware).addToDB(this, null);
            PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(time, internalMac, firmware, pcb,
                    Utils.getFullBuildVersion()), this);
        } catch (Exception e) {
            // A failure to store is logged and reported, and the client is still told the strip
            // finished.
            Log.e(TAG, "storing the strip", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Bundle finished = new Bundle();
        finished.putBoolean("showExport", true);
        // The client gets the stop message with export enabled, then the record time for reopening
        // its save dialog.
        sendMsgToUI(18, finished);
        Bundle reopen = new Bundle();
        reopen.putLong("recTime", time);
        sendMsgToUI(21, reopen);
    }
}
