/*
 * Runs one request and response exchange with a device over Bluetooth LE GATT as a KeyboxTask: the
 * worker thread calls connect, transmit and readFrame, while GATT, scan and broadcast callbacks
 * arrive on other threads. connect opens GATT and blocks until the callback chain finishes. That
 * chain runs connection, then service discovery, then notification setup on the RX characteristic,
 * then on the TX status characteristic, and it signals through safeNotify. transmit cuts the frame
 * into numbered packets, and each write completion sends the next one. Incoming RX packets are
 * placed into rxBuffer and tracked in a bitmask until readFrame is woken. The threads share
 * btleState, hasError, frameReceived and the buffers, and a one-shot Timer watchdog asks the peer
 * for missing packets when no progress is made.
 */
package com.sydavo.ble;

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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Scans for advertising devices, connects over GATT and moves frames in packets of up to 20 bytes
 * (2 header bytes plus up to 18 payload bytes). It implements the legacy LeScanCallback so that
 * startLeScan can pass this instance straight to the adapter.
 */
@SuppressWarnings("WeakerAccess")
final class BleTransport extends KeyboxTask implements BluetoothAdapter.LeScanCallback {

    /**
     * Fixed service and characteristic identifiers used in every getService and getCharacteristic
     * lookup; all five characteristics must be present or service discovery counts as failed.
     */
    private static final UUID serviceUuid            = UUID.fromString("1BC5D5A5-0200-9CA5-E311-770E2068DC76");
    private static final UUID txStatusUuid           = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
    private static final UUID rxStatusUuid           = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
    private static final UUID rxUuid                 = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
    private static final UUID txUuid                 = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
    private static final UUID messageTimeoutUuid     = UUID.fromString("1BC5D5A5-0200-A786-E411-0FC9E0F8F25B");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); setNotify writes
     * ENABLE_NOTIFICATION_VALUE to it so the peer starts sending notifications.
     */
    private static final UUID clientConfigUuid       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    /**
     * One-shot timer that calls requestMissedPackets; it is replaced on every rearm and set to
     * null on every cancel, so at most one is referenced at a time.
     */
    protected Timer watchdogTimer;
    /**
     * Delay in milliseconds before the missing-packet watchdog fires, 10 seconds by default,
     * measured from the last rearm.
     */
    protected long watchdogTimeout = 10000;

    /**
     * Packets built by sendFrames, each already carrying its 2-byte header; sendCurrentFrame
     * writes the one at txFrameIndex.
     */
    private final ArrayList<byte[]> txFrames = new ArrayList<>();
    /**
     * Private copy of the outgoing frame. A retransmission rebuilds packets from it, because
     * frameBuffer is overwritten when readFrame stores the reply.
     */
    private byte[] txBuffer;
    /**
     * Reassembly buffer one byte longer than the incoming frame: byte 0 stays zero and payload
     * starts at index 1, which is why readFrame copies from offset 1.
     */
    private byte[] rxBuffer;
    /**
     * Sum of payload bytes from distinct packets of the current incoming frame; zero means the
     * next packet starts a new rxBuffer.
     */
    private int frameBytesReceived;
    /**
     * Bit i is set once incoming packet i has arrived; requestMissedPackets sends this same value
     * to the peer.
     */
    private int receivedPacketsBitmask;
    private int txFrameIndex;
    /**
     * Current step of the connection state machine; several callbacks act only when it holds an
     * expected value and otherwise just log.
     */
    private int btleState = BTLE_STATE_IDLE;
    /**
     * Set by callbacks and error paths. It breaks the wait in readFrame and makes resolveResult
     * return an error code.
     */
    private boolean hasError;
    /**
     * Volatile because handleReceivePacket sets it on a GATT callback thread while readFrame reads
     * and clears it on the worker thread.
     */
    private volatile boolean frameReceived;

    /**
     * Timestamps and durations used only for the connect and discovery timing logs.
     */
    private long connectStartTime;
    private long connectDuration;
    private long discoveryDuration;
    private long connectedTime;


    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    /**
     * Last autoConnect flag passed to connectGatt; a successful connection copies it into
     * legacyMode.
     */
    private boolean autoConnect;
    /**
     * Starts true below API 19; connect passes it to connectGatt as the autoConnect argument.
     */
    private boolean legacyMode = false;
    /**
     * Cleared on each new connection. While it is false and a timeout is configured, the first
     * sendFrames writes the message timeout before any packet.
     */
    private boolean messageTimeoutSent = false;
    /**
     * Addresses that onLeScan skips, keyed by device address; startLeScan clears the map at the
     * start of each scan.
     */
    private final HashMap<String, String> mIgnoredDevices = new HashMap<>();

    /**
     * States for btleState; getBtleStateName maps each one to its name for logs.
     */
    private static final int BTLE_STATE_IDLE                   = 0;
    private static final int BTLE_STATE_DISCOVERY              = 1;
    private static final int BTLE_STATE_CONNECT                = 2;
    private static final int BTLE_STATE_SERVICE_DISCOVERY      = 3;
    private static final int BTLE_STATE_CONNECTED              = 4;
    private static final int BTLE_STATE_WRITE_CHARACTERISTIC   = 5;
    private static final int BTLE_STATE_WAIT_FOR_CHARACTERISTIC= 6;
    private static final int BTLE_STATE_WAIT_FOR_DISABLE       = 7;
    private static final int BTLE_STATE_WAIT_FOR_ENABLE        = 8;

    /**
     * Picks legacyMode from the API level, caches the manager and adapter, and registers
     * adapterReceiver for adapter and device broadcasts; release unregisters it.
     */
    public BleTransport(Context context, ResultListener listener) {
        super(listener);

        this.context = context;
        legacyMode = false;

        // Below API 19, legacyMode is true, so connect asks for an autoConnect GATT connection.
        if(Build.VERSION.SDK_INT < 19) {
            legacyMode = true;
        }

        // Setup Bluetooth Radio
        bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null on hardware without Bluetooth; connectAndCommunicate checks
        // for that, but connect calls the adapter directly.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Every registered action is logged, but only ACTION_STATE_CHANGED leads to any action
        // below.
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

    }


    /**
     * Unregisters the receiver the constructor registered; Framework.removeAuthorization calls
     * this when it drops the transport with its instance.
     */
    void release() {
        context.unregisterReceiver(adapterReceiver);
    }

    /**
     * Logs each Bluetooth broadcast and wakes the waiting side when the radio finishes a disable
     * or enable that this transport is waiting for.
     */
    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Adapter-level broadcasts carry no device, so the address and name stay blank in the
            // log line.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String address = "";
            String deviceName = "";
            if(device != null) {
                address = device.getAddress();
                deviceName = device.getName();
            }
            final String extraName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

            Logger.logInfo(this.getClass(), "onReceive", "Handled Bluetooth Action: " + action
                    + ", address: " + address
                    + ", name: " + deviceName
                    + ", extraName: " + extraName);
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as -1, which formatAdapterState prints through its default
                // "BTAdapterState-%d" branch.
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                Logger.logInfo(this.getClass(), "onReceive", "Bluetooth Radio State changed from " + formatAdapterState(prevState) + " to " + formatAdapterState(newState));

                // Only the exact TURNING_OFF to OFF step (or TURNING_ON to ON) while in the
                // matching wait state signals; any other transition is only logged.
                if (btleState == BTLE_STATE_WAIT_FOR_DISABLE && prevState == BluetoothAdapter.STATE_TURNING_OFF && newState == BluetoothAdapter.STATE_OFF) {
                    Logger.logInfo(this.getClass(), "onReceive", "Waiting for disable BT Radio, and state has transitioned from turning off to off.");
                    safeNotify("BTAdapterDisabled");
                } else if (btleState == BTLE_STATE_WAIT_FOR_ENABLE && prevState == BluetoothAdapter.STATE_TURNING_ON && newState == BluetoothAdapter.STATE_ON) {
                    Logger.logInfo(this.getClass(),"onReceive", "Waiting for enable BT Radio, and state has transitioned from turning on to on.");
                    safeNotify("BTAdapterEnabled");
                }
            }
        }
    };

    /**
     * Moves the state back to IDLE only if a scan was the current step, so a scan stopped during a
     * connection leaves the connection state alone; the adapter scan is stopped either way.
     */
    private void stopLeScan() {
        Logger.logInfo(BleTransport.this.getClass(), "stopLeScan", "Discovery stopped, mBtleState: " + formatBtleState(btleState) +
                ", isMainThread: " + isMainThread());
        if(btleState == BTLE_STATE_DISCOVERY) {
            changeBtleState(BTLE_STATE_IDLE);
        } else {
            Logger.logInfo(this.getClass(), "stopLeScan", "Discovery cancelled while state is " + formatBtleState(btleState) + ", stopping scan but leaving state as is.");
        }
        bluetoothAdapter.stopLeScan(BleTransport.this);
    }

    /**
     * Drops all progress on the incoming frame: with both counters at zero the next packet
     * allocates a fresh rxBuffer, and the request sent next carries a mask of 0, so the peer is
     * told nothing has arrived.
     */
    private void rejectReceivedPacket() {
        Logger.logInfo(BleTransport.this.getClass(), "handleReceivePacket",
                "\n\n\n\n ************ ERROR ERROR ****** " +
                        "Rejecting received packet ************ \n\n\n\n");
        frameBytesReceived = 0;
        receivedPacketsBitmask = 0;
        cancelMissingPacketWatchdog();
        requestMissedPackets();
    }

    /**
     * Writes the current received-packet mask to the RX status characteristic without response,
     * encoded into a 2-byte value. For example, with packets 0 and 2 in hand the mask is 0b101
     * (5). It then rearms the watchdog.
     */
    private void requestMissedPackets() {
        byte[] txValue = new byte[2];
        ByteUtil.writeInt(0, txValue, 0, receivedPacketsBitmask);
        // Without a GATT handle or characteristic the error is flagged and the waiter woken, and
        // the watchdog is not rearmed, so the periodic requests stop here.
        if (gatt == null) {
            Logger.logInfo(BleTransport.this.getClass(), "sendCurrentFrameChunk", "mBluetoothGatt is null");
            hasError = true;
            safeNotify("requestMissedPackets");
            return;
        }

        BluetoothGattCharacteristic rxStatusChar = getRxStatusCharacteristic(gatt);
        if (rxStatusChar == null) {
            Logger.logInfo(BleTransport.this.getClass(), "sendCurrentFrameChunk", "Rx status char is null");
            hasError = true;
            safeNotify("requestMissedPackets");
            return;
        }

        Logger.logInfo(BleTransport.this.getClass(), "requestMissedPackets", "Requesting missing packets, mReceivedPacketsBitMask: " + receivedPacketsBitmask + "(" + StringUtils.toBinary32(receivedPacketsBitmask) + ")");
        rxStatusChar.setValue(txValue);
        rxStatusChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        sessionSummary.rxMissedRequests++;
        writeCharacteristicOnMainThread(gatt, rxStatusChar);
        // Rearming here makes the watchdog repeat this request every watchdogTimeout until a
        // packet cancels it, the frame completes or onCleanup runs.
        runRemoteRtcUpdate();
    }

    /**
     * Reports only whether the platform declares the Bluetooth LE feature.
     */
    public boolean getLocationFix() {
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Unknown values come back as "Unknown-n", for example "Unknown-12", so logging never fails on
     * a bad state.
     */
    protected String getBtleStateName(int state) {
        String returnValue;
        switch(state) {
            case BTLE_STATE_IDLE:
                returnValue = "BTLE_STATE_IDLE";
                break;
            case BTLE_STATE_DISCOVERY:
                returnValue = "BTLE_STATE_DISCOVERY";
                break;
            case BTLE_STATE_CONNECT:
                returnValue = "BTLE_STATE_CONNECT";
                break;
            case BTLE_STATE_SERVICE_DISCOVERY:
                returnValue = "BTLE_STATE_SERVICE_DISCOVERY";
                break;
            case BTLE_STATE_CONNECTED:
                returnValue = "BTLE_STATE_CONNECTED";
                break;
            case BTLE_STATE_WRITE_CHARACTERISTIC:
                returnValue = "BTLE_STATE_WRITE_CHARACTERISTIC";
                break;
            case BTLE_STATE_WAIT_FOR_CHARACTERISTIC:
                returnValue = "BTLE_STATE_WAIT_FOR_CHARACTERISTIC";
                break;
            case BTLE_STATE_WAIT_FOR_DISABLE:
                returnValue = "BTLE_STATE_WAIT_FOR_DISABLE";
                break;
            case BTLE_STATE_WAIT_FOR_ENABLE:
                returnValue = "BTLE_STATE_WAIT_FOR_ENABLE";
                break;
            default:
                returnValue = String.format(Locale.getDefault(), "Unknown-%d", state);
                break;
        }
        return returnValue;
    }

    /**
     * Threads without a Looper get null from myLooper and so count as not the main thread.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs reconnectGatt inline on the main thread, otherwise posts it there; the other
     * *OnMainThread helpers follow the same pattern.
     */
    private void reconnectOnMainThread() {
        if (isMainThread()) {
            reconnectGatt();
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    reconnectGatt();
                }
            });
        }
    }

    /**
     * Reuses the existing GATT handle instead of creating one. Any exception, including the
     * NullPointerException from a null gatt, is recorded in sessionSummary and wakes the waiter.
     */
    private void reconnectGatt() {
        Logger.logInfo(this.getClass(), "reconnectGatt", "isMainThread: " + isMainThread());
        try {
            boolean result = gatt.connect();
            Logger.logInfo(this.getClass(), "reconnectGatt", "mBluetoothGatt.connect() returned " + result);
        } catch (Exception e) {
            sessionSummary.error = e;
            logException("reconnectGatt", e);
            safeNotify("reconnectGatt");
        }
    }

    /**
     * Runs connectGatt on the main thread. When called off it, the post lands behind any closeGatt
     * posted just before by connect, so the old handle is closed before the new one is assigned.
     */
    private void connectGattOnMainThread(final boolean autoConnect) {
        if (isMainThread()) {
            connectGatt(autoConnect);
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectGatt(autoConnect);
                }
            });
        }
    }

    private void closeGattOnMainThread() {
        if (isMainThread()) {
            closeGatt();
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeGatt();
                }
            });
        }
    }

    /**
     * Disconnects, then closes, each in its own try so close still runs if disconnect throws.
     * Clearing the field makes every later gatt null check take its error branch.
     */
    private void closeGatt() {
        if (gatt != null) {
            disconnectGattSafely(gatt);
            closeGattSafely(gatt);
            gatt = null;
        }
    }

    private void disconnectGattSafely(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Logger.logInfo(this.getClass(), "safeDisconnectGatt", "Disconnecting GATT");
                gatt.disconnect();
            } catch (Exception e) {
                logException("safeDisconnectGatt", e);
            }
        }
    }

    private void closeGattSafely(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Logger.logInfo(this.getClass(), "safeCloseGatt", "Closing GATT");
                gatt.close();
            } catch (Exception e) {
                logException("safeCloseGatt", e);
            }
        }
    }

    private BluetoothGattCharacteristic getTxCharacteristic(BluetoothGatt gatt) {
        return getCharacteristicSafely(gatt, txUuid);
    }

    private BluetoothGattCharacteristic getMessageTimeoutCharacteristic(BluetoothGatt gatt) {
        return getCharacteristicSafely(gatt, messageTimeoutUuid);
    }

    private BluetoothGattCharacteristic getTxStatusCharacteristic(BluetoothGatt gatt) {
        return getCharacteristicSafely(gatt, txStatusUuid);
    }

    private BluetoothGattCharacteristic getRxStatusCharacteristic(BluetoothGatt gatt) {
        return getCharacteristicSafely(gatt, rxStatusUuid);
    }

    /**
     * Looks up the service and then the characteristic up to three times and stops at the first
     * hit. It returns null when gatt is null or nothing is found. Example: a hit on the second
     * pass returns it and logs "Took 2 tries".
     */
    private BluetoothGattCharacteristic getCharacteristicSafely(BluetoothGatt gatt, UUID characteristicUUID) {
        BluetoothGattCharacteristic uuidCharacteristic = null;
        BluetoothGattService service;
        int tries = 0;

        if(gatt != null) {
            while(uuidCharacteristic == null && tries < 3) {
                service = gatt.getService(serviceUuid);
                if (service != null) {
                    uuidCharacteristic = service.getCharacteristic(characteristicUUID);
                }

                tries++;
            }
        }

        if(uuidCharacteristic == null) {
            Logger.logWarning(this.getClass(), "safeGetCharacteristic", "Unable to get characteristic " + characteristicUUID);
        } else if (tries > 1) {
            Logger.logInfo(this.getClass(), "safeGetCharacteristic", "Took " + tries + " tries to get characteristic " + characteristicUUID);
        }

        return uuidCharacteristic;
    }

    /**
     * Runs setNotify on the main thread; the peer's confirmation arrives later in
     * onDescriptorWrite, which moves the setup chain on.
     */
    private void enableNotifyOnMainThread(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        if(isMainThread()) {
            setNotify(gatt, characteristic);
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    setNotify(gatt, characteristic);
                }
            });
        }
    }

    /**
     * Runs setMessageTimeout on the main thread; packet sending starts only when
     * onCharacteristicWrite sees this characteristic's write complete.
     */
    private void setMessageTimeoutOnMainThread(final int timeoutValue) {

        if(isMainThread()) {
            setMessageTimeout(timeoutValue);
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    setMessageTimeout(timeoutValue);
                }
            });
        }
    }

    /**
     * Writes the configured timeout as a 2-byte value without response. If the characteristic is
     * missing, the error is flagged and the waiter woken, and no packet is sent.
     */
    private void setMessageTimeout(final int timeoutValue) {
        BluetoothGattCharacteristic msgTimeoutChar = getMessageTimeoutCharacteristic(gatt);
        if (msgTimeoutChar == null) {
            Logger.logInfo(this.getClass(), "setMessageTimeout", "Msg Timeout char is null");
            hasError = true;
            safeNotify("setMessageTimeout");
        } else {

            // setup transmit buffer
            byte[] timeout = new byte[2];
            ByteUtil.writeInt(0, timeout, 0, timeoutValue);

            Logger.logInfo(this.getClass(), "setMessageTimeout", "Sending Message Timeout: " + timeoutValue
                    + ", data: " + StringUtils.toHexString(timeout));
            msgTimeoutChar.setValue(timeout);
            msgTimeoutChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeCharacteristicOnMainThread(gatt, msgTimeoutChar);
        }
    }


    /**
     * True only when an adapter exists and its radio is enabled; a null adapter is checked before
     * isEnabled is called.
     */
    public boolean connectAndCommunicate() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Clears any earlier session, sets the state to CONNECT (the only state in which
     * onConnectionStateChange starts discovery), and opens GATT. It then blocks in safeWait until
     * the descriptor chain or an error path calls safeNotify, and passes the wait result through
     * resolveResult.
     */
    @Override
    protected int connect() {

        // Cancels the watchdog and closes any previous GATT handle before a new one is opened.
        onCleanup();

        Logger.logInfo(this.getClass(), "connect", "Local BT Address: " + bluetoothAdapter.getAddress());

        // connect
        connectStartTime = System.currentTimeMillis();
        // Set before connecting because the connected callback ignores the event unless this is
        // the current state.
        changeBtleState(BTLE_STATE_CONNECT);
        connectGattOnMainThread(legacyMode);
        return resolveResult(safeWait("connect->DoConnect", 39437));
    }

    /**
     * Marks the action aborted, which resolveResult and checkAbort report, and wakes the worker.
     */
    @Override
    protected void cancel() {
        aborted = true;
        safeNotify("cancel");
    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    /**
     * Stops any running LE scan on the main thread before an action begins; stopLeScan leaves the
     * state untouched unless it was DISCOVERY.
     */
    protected void onPrepare() {
        // ensure a leScan is stopped
        if (isMainThread()) {
            stopLeScan();
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLeScan();
                }
            });
        }
    }

    /**
     * Cancels the watchdog first, so a pending timer cannot run requestMissedPackets after the
     * handle is cleared, which would flag an error.
     */
    @Override
    public void onCleanup() {
        cancelMissingPacketWatchdog();
        closeGattOnMainThread();
    }

    /**
     * Clears the ignore list, enters DISCOVERY and starts an unfiltered LE scan that reports to
     * onLeScan. The callback gets a null error on success or a SyncError built from a fixed code
     * when the scan does not start.
     */
    private void startLeScan(Framework.CompletionCallback callback) {

        // Check notification state
        Logger.logInfo(BleTransport.this.getClass(), "startLeScan", "Discovery started, mBtleState: " + formatBtleState(btleState)
                + ", isMainThread: " + isMainThread());
        mIgnoredDevices.clear();

        // We're now discovering devices
        changeBtleState(BTLE_STATE_DISCOVERY);

        SyncError error = null;
        // A null UUID array means no service filter, so every advertising device reaches onLeScan.
        boolean started = bluetoothAdapter.startLeScan(null, this);
        Logger.logInfo(BleTransport.this.getClass(), "startLeScan", "startLeScan returned: " + started);
        if(!started) {
            Logger.logWarning(BleTransport.this.getClass(), "startLeScan", "Failed to start discovery!");
            error = SyncError.fromErrorCode(39436);
        }

        notifyError(error, callback);
    }

    /**
     * Starts an LE scan on the main thread and hands the callback to startLeScan, which reports
     * whether the scan started.
     */
    @Override
    protected void setErrorHandler(final Framework.CompletionCallback callback) {

        if(isMainThread()) {
            startLeScan(callback);
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    startLeScan(callback);
                }
            });
        }
    }

    /**
     * Empty body, so a device whose advertisement fails hasSupraUuid is only logged.
     */
    public final void notifyDeviceFound(BluetoothDevice device) {
    }

    /**
     * Called for each advertisement while scanning. It skips ignored addresses, parses the scan
     * record into AdvertisementData and reports matching devices through notifyDeviceDiscovered.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        Logger.logInfo(this.getClass(), "onLeScan", "Device Discovered, mBtleState: " + formatBtleState(btleState)
                + ", isMainThread: " + isMainThread() + ", device: " + device.toString() + ", rssi: " + rssi + ", scanRecord: " + StringUtils.toHexString(scanRecord));

        if(isIgnoredDevice(device)) {
            Logger.logInfo(this.getClass(), "onLeScan", "Ignore beacon from " + device.getAddress() + " - " + device.getName());
            return;
        }

        AdvertisementData ad = new AdvertisementData(device, rssi, scanRecord);
        if(ad.hasSupraUuid()) {
            Logger.logInfo(this.getClass(), "onLeScan", String.format(Locale.getDefault(), "Parsed Broker Information:\nFormat: %s\nSerial Number: %s\nSystem Code: 0x%X" +
                            "\nStatus: %d\nBattery: %d\nFriendly Name: %s\n\n",
                    ad.getVendor(), String.valueOf(ad.getSupraId()), ad.getSupraCounter(), ad.getSupraStatus(), ad.getSupraSequence(),
                    ad.getLocalName()));
            notifyDeviceDiscovered(ad);
        } else {
            notifyDeviceFound(device);
        }
    }

    private boolean isIgnoredDevice(BluetoothDevice device)
    {
        if (mIgnoredDevices.containsKey(device.getAddress())) {
            return true;
        }
        return false;
    }


    /**
     * Copies the first frameLength bytes of frameBuffer into txBuffer and starts sending. It
     * returns resolveResult(0) at once, without waiting for the packet writes to complete.
     */
    @Override
    protected int transmit() {

        txBuffer = new byte[frameLength];
        ByteUtil.copyBytes(frameBuffer, 0, txBuffer, 0, frameLength);

        sendFrames(false, 0);

        return resolveResult(0);
    }

    /**
     * Splits txBuffer into packets and starts sending them. A packet is 2 header bytes plus up to
     * 18 payload bytes. Byte 0 holds the low 8 bits of the frame length. Byte 1 holds the packet
     * index in its high nibble and length bits 8 to 11 in its low nibble. Example: 45 bytes gives
     * 3 packets carrying 18, 18 and 9 bytes, with byte 0 = 0x2D and packet 2 starting 0x2D 0x20.
     */
    private void sendFrames(boolean reSendingPackets, int receivedPacketsBitMask) {
        if(txBuffer == null) {
            Logger.logWarning(this.getClass(), "sendFrameBuffer", "TX Buffer is null, nothing to send, " +
                    "resendPackets: " + reSendingPackets + ", packetsReceived: " + receivedPacketsBitMask);
            return;
        }

        int payloadSize = 18;
        int frameLength = txBuffer.length;
        byte[] frameBuffer = txBuffer;
        // frames holds the last packet index, not the count: 45 / 18 = 2 gives indices 0 to 2,
        // while 36 / 18 = 2 drops to 1 because there is no partial packet. An empty frame gives
        // -1, so no packets are built.
        int frames = frameLength / payloadSize;

        if((frameLength % payloadSize) == 0) {
            frames--;
        }

        if(reSendingPackets) {
            Logger.logInfo(this.getClass(), "sendFrameBuffer", "Re-sending packets to keybox.  " +
                    "Packets Received by keybox so far: " + StringUtils.toBinary32(receivedPacketsBitMask) + "(" + receivedPacketsBitMask + ")");
        }
        // break up the frame into individual 20-byte packets.
        // the 18 is to allow extra for a small header
        // that defines the size of the whole frame, and indicator byte
        // denotes which particular frame it is out of a sequence of frames.
        txFrames.clear();
        for(int i = 0; i <= frames; i++) {

            // When resending, a set bit in the mask means the packet is not rebuilt. For example,
            // mask 0b101 rebuilds only packet 1; a first send builds every packet.
            final boolean validFrame = !reSendingPackets || ((1 << i) & receivedPacketsBitMask) == 0;
            if(validFrame) {

                int bytesToCopy = payloadSize * i;
                int bytesRemaining = payloadSize;
                // Only the packet that reaches the end of the frame is shortened: for 45 bytes,
                // packet 2 covers offsets 36 to 44 and carries 9 bytes.
                if(frameLength <= (payloadSize * (i + 1))) {
                    bytesRemaining = frameLength - bytesToCopy;
                }

                byte[] txPacket = new byte[bytesRemaining + 2];
                ByteUtil.writeByte(txPacket, 0, (0x000000ff & frameLength));
                ByteUtil.writeByte(txPacket, 1, (i << 4) | ((frameLength >> 8) & 0x0f));
                ByteUtil.copyBytes(frameBuffer, bytesToCopy, txPacket, 2, bytesRemaining);

                this.txFrames.add(txPacket);
                if(reSendingPackets) {
                    this.sessionSummary.txRetryPackets++;
                } else {
                    this.sessionSummary.txTotalPackets++;
                }
            }
        }

        // Sending restarts from the first packet in the list. The receive side is reset as well,
        // so the reply to this frame is assembled into a fresh buffer.
        txFrameIndex = 0;

        // Clear RX variables
        frameBytesReceived = 0;
        receivedPacketsBitmask = 0x00000000;
        rxBuffer = null;

        Logger.logInfo(this.getClass(), "sendFrameBuffer", "Resetting mFrameBytesReceived: " + frameBytesReceived + ", mReceivedPacketsBitMask: " + receivedPacketsBitmask);
        Logger.logInfo(this.getClass(), "sendFrameBuffer", "There are  " + txFrames.size() + " frames to send.");

        // After each new connection the first send writes the message timeout instead. Packet 0
        // then goes out from onCharacteristicWrite, which also arms the watchdog. Otherwise packet
        // 0 goes out now and the watchdog is armed here.
        int messageTimeout = TrFrameworkDatabase.getInstance().getBtleMessageTimeout();
        if(!messageTimeoutSent && messageTimeout > 0) {
            setMessageTimeoutOnMainThread(messageTimeout);
        } else {
            sendCurrentFrame();
            runRemoteRtcUpdate();
        }
    }

    /**
     * Blocks until a whole frame arrives or the exchange ends, then copies the payload after
     * rxBuffer's leading byte into frameBuffer. Example: a 45-byte frame sits in a 46-byte
     * rxBuffer and yields frameLength 45.
     */
    @Override
    protected int readFrame() {
        int bytesReceived;

        try {
            synchronized (this) {
                // wait() has no timeout here, so this returns only once a whole frame has arrived,
                // an error is flagged, the action is aborted or the receive watchdog fired, or when
                // interrupted.
                while (!frameReceived && !hasError && !aborted && !receiveTimedOut) {
                    wait();
                }
                // Cleared under the same lock so the next readFrame waits for a new frame, not the
                // one just taken.
                frameReceived = false;
            }

            if (rxBuffer != null && rxBuffer.length > 0) {
                bytesReceived = rxBuffer.length - 1;
            } else {
                bytesReceived = 0;
            }

            // Any error or abort reported by resolveResult leaves frameLength at 0 even if bytes
            // arrived.
            if (resolveResult(0) == 0) {

                if (rxBuffer != null && rxBuffer.length > 0) {

                    frameLength = bytesReceived;
                    ByteUtil.copyBytes(rxBuffer, 1, frameBuffer, 0, frameLength);
                } else {
                    frameLength = 0;
                    Logger.logVerbose(this.getClass(), "receiveFrameBuffer", "Failed to receive any bytes over BTLE");
                }
            } else {
                frameLength = 0;
                Logger.logInfo(this.getClass(), "receiveFrameBuffer", "Operation has been terminated, received " + bytesReceived + " bytes");
            }
        } catch (InterruptedException ex) {
            sessionSummary.error = ex;
            logException("receiveFrameBuffer", ex);
            return resolveResult(39429);
        }
        return resolveResult(0);
    }

    /**
     * Writes the packet at txFrameIndex. An index past the end does nothing, which is how a send
     * ends after the last write completes. A missing handle or TX characteristic flags an error
     * and wakes the waiter.
     */
    private void sendCurrentFrame() {
        if(txFrameIndex >= 0 && txFrameIndex < txFrames.size()) {
            byte[] txPacket = txFrames.get(txFrameIndex);

            if (gatt == null) {
                Logger.logInfo(BleTransport.this.getClass(), "sendCurrentFrameChunk", "mBluetoothGatt is null");
            } else {
                BluetoothGattCharacteristic txChar = getTxCharacteristic(gatt);
                if (txChar == null) {
                    Logger.logInfo(BleTransport.this.getClass(), "sendCurrentFrameChunk", "Rx buffer char is null");
                } else {
                    Logger.logInfo(this.getClass(), "sendCurrentFrameChunk", "Sending packet: " + txFrameIndex + ", data: " + StringUtils.toHexString(txPacket));
                    txChar.setValue(txPacket);
                    txChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeCharacteristicOnMainThread(gatt, txChar);
                    return;
                }
            }
            hasError = true;
            safeNotify("sendCurrentFrameChunk");
        }
    }

    /**
     * Records the flag for onConnectionStateChange and opens GATT to the device owned by the
     * current request, with gattCallback as the event sink. Any exception is recorded and wakes
     * the waiter.
     */
    private void connectGatt(boolean autoConnect) {

        Logger.logInfo(BleTransport.this.getClass(), "connectGatt", "autoConnect: " + autoConnect + ", isMainThread: " + isMainThread());
        this.autoConnect = autoConnect;
        try {
            BluetoothDevice  device = request.getOwnerObject().getDevice();
            Logger.logInfo(this.getClass(), "connectGatt", "autoConnect = " + autoConnect);
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        } catch (Exception e) {
            sessionSummary.error = e;
            logException("connectGatt", e);
            safeNotify("connectGatt");
        }
    }

    /**
     * Null arguments return without writing. The state moves to WRITE_CHARACTERISTIC first so
     * onCharacteristicWrite can return it to CONNECTED. An exception is only logged and leaves
     * hasError unchanged.
     */
    private void safelyWriteCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return;
        }

        boolean status;
        try {
            changeBtleState(BTLE_STATE_WRITE_CHARACTERISTIC);
            status = gatt.writeCharacteristic(characteristic);
            Logger.logInfo(this.getClass(), "safelyWriteCharacteristic", "writeCharacteristic returned " + status);
        } catch (Exception e) {
            logException("safelyWriteCharacteristic", e);
        }
    }

    /**
     * Posts the write to the main thread when called from a GATT or timer thread; the result
     * arrives in onCharacteristicWrite.
     */
    private void writeCharacteristicOnMainThread(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        if(isMainThread()) {
            safelyWriteCharacteristic(gatt, characteristic);
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    safelyWriteCharacteristic(gatt, characteristic);
                }
            });
        }
    }

    /**
     * Enables local delivery and then writes ENABLE_NOTIFICATION_VALUE to the configuration
     * descriptor. Both steps are needed for the peer to send notifications, and the write result
     * continues the setup in onDescriptorWrite.
     */
    private void setNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        Logger.logInfo(BleTransport.this.getClass(), "setNotify", "Setting characteristic notify for " + characteristic.getUuid().toString()
                + ", isMainThread: " + isMainThread());

        boolean notificationSet = gatt.setCharacteristicNotification(characteristic, true);
        Logger.logInfo(this.getClass(), "setNotify", "setCharacteristicNotification returned " + notificationSet);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeDescriptor = gatt.writeDescriptor(descriptor);
        Logger.logInfo(this.getClass(), "setNotify", "writeDescriptor returned " + writeDescriptor);
    }

    /**
     * Receives every GATT event for the handle opened in connectGatt, on a thread other than the
     * worker's.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                byte[] rawData = characteristic.getValue();
                Logger.logInfo(this.getClass(), "onCharacteristicChanged", characteristic.getUuid() +
                        ", raw data: " + StringUtils.toHexString(rawData));

                // A TX status notification carries a packet mask. sendFrames treats each set bit
                // as a packet already received and resends only the clear ones.
                if (characteristic.getUuid().compareTo(txStatusUuid) == 0) {
                    Logger.logInfo(this.getClass(), "onCharacteristicChanged", "TX Status Characteristic changed, raw data: "
                            + StringUtils.toHexString(rawData));
                    int missingPackets = ByteUtil.readInt(0, rawData, 0);

                    Logger.logInfo(this.getClass(), "onCharacteristicChanged", "Missing Packets Status: " + StringUtils.toBinary32(missingPackets) + "( " + missingPackets + ")");

                    // Re-send the packets the keybox reports as not yet received
                    sessionSummary.txMissedRequests++;
                    sendFrames(true, missingPackets);
                } else if (characteristic.getUuid().compareTo(rxUuid) == 0) {
                    // Received a packet, copy it into a buffer until the whole frame is received.
                    Logger.logInfo(this.getClass(), "onCharacteristicChanged", "RX: " + StringUtils.toHexString(rawData));
                    // RX packets are assembled only while phase equals 2; otherwise they are
                    // logged and dropped.
                    if (phase == 2) {
                        handleReceivePacket(rawData);
                    } else {
                        Logger.logInfo(this.getClass(), "onCharacteristicChanged", "SubState is " + phase + " ignoring received packet");
                    }
                }
            } catch (Exception ex) {
                logException("onCharacteristicChanged", ex);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            byte[] rawData = characteristic.getValue();
            Logger.logInfo(this.getClass(), "onCharacteristicWrite", characteristic.getUuid() +
                    ", raw data: " + StringUtils.toHexString(rawData));

            // Both the write path and an idle state return to CONNECTED; any other state is only
            // logged and left alone.
            if(btleState == BTLE_STATE_WRITE_CHARACTERISTIC || btleState == BTLE_STATE_IDLE) {
                changeBtleState(BTLE_STATE_CONNECTED);
            } else {
                Logger.logWarning(this.getClass(), "onCharacteristicWrite", "Unexpected BTLE state when handling characteristic write notification: "
                        + formatBtleState(btleState));
            }

            // Completion of the timeout write starts packet 0 and arms the watchdog.
            // messageTimeoutSent keeps later sends on this connection from writing it again.
            if (characteristic.getUuid().compareTo(messageTimeoutUuid) == 0) {
                Logger.logInfo(this.getClass(), "onCharacteristicWrite", "Message timeout set, start communication");
                messageTimeoutSent = true;

                sendCurrentFrame();
                runRemoteRtcUpdate();
            } else {
                // Each completed TX write moves to the next packet, so packets go out one at a
                // time in order until sendCurrentFrame runs past the end.
                if (characteristic.getUuid().compareTo(txUuid) == 0) {
                    // Tx again...
                    txFrameIndex++;
                    sendCurrentFrame();
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            Logger.logInfo(this.getClass(), "onConnectionStateChange", "Device: " + gatt.getDevice().getAddress() +
                    ", status: " + status + ", newState: " + newState + ", BTLE State: " + formatBtleState(btleState));
            // Success only counts while in CONNECT. The counters and messageTimeoutSent are reset
            // for the new session, and service discovery starts. The autoConnect flag of this
            // connection is kept in legacyMode for the next connect.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                legacyMode = autoConnect;

                connectDuration = System.currentTimeMillis() - connectStartTime;
                connectedTime = System.currentTimeMillis();
                Logger.logInfo(this.getClass(), "onConnectionStateChange", "Took " + connectDuration + " to connect.");

                if (btleState == BTLE_STATE_CONNECT) {
                    sessionSummary.txTotalPackets = 0;
                    sessionSummary.txRetryPackets = 0;
                    sessionSummary.rxTotalPackets = 0;
                    sessionSummary.txMissedRequests = 0;
                    sessionSummary.rxMissedRequests = 0;

                    messageTimeoutSent = false;
                    changeBtleState(BTLE_STATE_SERVICE_DISCOVERY);
                    boolean result = gatt.discoverServices();
                    Logger.logInfo(this.getClass(), "onConnectionStateChange", "gatt.discoverServices returned " + result);
                    hasError = false;
                } else {
                    Logger.logInfo(this.getClass(), "onConnectionStateChange", "Got connection notification while state is "
                            + formatBtleState(btleState) + ", ignoring it.");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.logInfo(this.getClass(), "onConnectionStateChange", "Connection is been disconnected");
                hasError = true;
                safeNotify("onConnectionStateChange->Disconnected");
            } else if (status == 133) {
                Logger.logInfo(this.getClass(), "onConnectionStateChange", "Connection is been disconnected, status 133");
                reconnectOnMainThread();
            }
        }

        // Continues the notification chain: once RX notifications are confirmed it enables TX
        // status. Once TX status is confirmed the link is CONNECTED and the waiting connect is
        // woken.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            byte [] rawData = descriptor.getValue();
            Logger.logInfo(this.getClass(), "onDescriptorWrite", descriptor.getCharacteristic().getUuid() + ":" + descriptor.getUuid() +
                    ", raw data: " + StringUtils.toHexString(rawData));

            if (descriptor.getCharacteristic().getUuid().compareTo(rxUuid) == 0) {
                enableNotifyOnMainThread(gatt, getTxStatusCharacteristic(gatt));
            } else if (descriptor.getCharacteristic().getUuid().compareTo(txStatusUuid) == 0) {
                changeBtleState(BTLE_STATE_CONNECTED);
                safeNotify("onDescriptorWrite");
            }
        }

        // Checks that the service and all five characteristics exist and that the state is
        // SERVICE_DISCOVERY, then starts the notification chain on RX. Every other path flags an
        // error and wakes the waiter.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            Logger.logInfo(this.getClass(), "onServicesDiscovered", "Device: " + gatt.getDevice().getAddress() + ", status: " + status);

            // True only when the success path ran; its completion is signalled later from
            // onDescriptorWrite instead of here.
            boolean errorNotified = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService brokerService = gatt.getService(serviceUuid);

                if (brokerService == null) {
                    Logger.logInfo(this.getClass(), "onServicesDiscovered", "Device " + gatt.getDevice().getAddress() + " does not support broker service");
                } else {
                    // service found, enable notifications
                    BluetoothGattCharacteristic txStatusCharacteristic = brokerService.getCharacteristic(txStatusUuid);
                    BluetoothGattCharacteristic rxStatusCharacteristic = brokerService.getCharacteristic(rxStatusUuid);
                    BluetoothGattCharacteristic rxCharacteristic = brokerService.getCharacteristic(rxUuid);
                    BluetoothGattCharacteristic txCharacteristic = brokerService.getCharacteristic(txUuid);
                    BluetoothGattCharacteristic timeoutCharacteristic = brokerService.getCharacteristic(messageTimeoutUuid);

                    if (txStatusCharacteristic == null || rxStatusCharacteristic == null || rxCharacteristic == null
                            || txCharacteristic == null || timeoutCharacteristic == null) {
                        Logger.logInfo(this.getClass(), "onServicesDiscovered", "Device does not support all characteristics");
                    } else if(btleState != BTLE_STATE_SERVICE_DISCOVERY) {
                        Logger.logInfo(this.getClass(), "onServicesDiscovered", "Got service discvory callback while in unexpected state: "
                                + formatBtleState(btleState));
                    } else {
                        int sleepMillis = TrFrameworkDatabase.getInstance().getBtlePostConnectSleep();
                        if (sleepMillis > 0) {
                            Logger.logInfo(this.getClass(), "onServicesDiscovered", "Sleeping for " + sleepMillis + " after a successful connect.");
                            // The optional post-connect sleep blocks this GATT callback thread
                            // before notification setup begins.
                            safeSleep("onServicesDiscovered", (long) sleepMillis);
                        }

                        receivedPacketsBitmask = 0;
                        Logger.logInfo(this.getClass(), "onServicesDiscovered", "Found all required characteristics");
                        discoveryDuration = System.currentTimeMillis() - connectedTime;
                        Logger.logInfo(this.getClass(), "onServicesDiscovered", "Took " + discoveryDuration + " to discovery services.");
                        enableNotifyOnMainThread(gatt, rxCharacteristic);
                        errorNotified = true;
                    }
                }
            }

            if(!errorNotified) {
                hasError = true;
                safeNotify("onServicesDiscovered");
            }
        }
    };

    /**
     * Cancels any pending watchdog. The field is cleared in finally so a failed cancel still lets
     * runRemoteRtcUpdate start a new timer.
     */
    protected void cancelMissingPacketWatchdog() {
        try {
            if (watchdogTimer != null) {
                watchdogTimer.cancel();
            }
        } catch (Exception ex) {
            logException("cancelMissingPacketWatchdog", ex);
        } finally {
            watchdogTimer = null;
        }
    }

    /**
     * Changes and logs only when the value differs, so repeated calls with the same state are
     * silent.
     */
    protected void changeBtleState(int newState) {
        if(this.btleState != newState) {
            final int prevState = this.btleState;
            this.btleState = newState;
            Logger.logInfo(this.getClass(), "changeBtleState", "Changing BTLE State from " + formatBtleState(prevState) + " to " + formatBtleState(newState));
        }
    }

    /**
     * Formats as "NAME (n)", for example "BTLE_STATE_CONNECT (2)".
     */
    protected String formatBtleState(int state) {
        return String.format(Locale.getDefault(), "%s (%d)", getBtleStateName(state), state);
    }

    protected String formatAdapterState(int state) {
        return String.format(Locale.getDefault(), "%s (%d)", adapterStateName(state), state);
    }

    /**
     * Maps the four adapter power states to short names and prints any other value as
     * "BTAdapterState-n".
     */
    private static String adapterStateName(int state) {
        switch (state)
        {
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "TURNING_OFF";
            case BluetoothAdapter.STATE_OFF:
                return "OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "ON";
            default:
                return String.format(Locale.getDefault(), "BTAdapterState-%d", state);
        }
    }

    /**
     * Arms the missing-packet watchdog: it cancels any previous timer and schedules one
     * requestMissedPackets after watchdogTimeout on a new Timer thread. requestMissedPackets
     * rearms it, so requests repeat until cancelled.
     */
    protected void runRemoteRtcUpdate() {

        // send missing packets watchdog
        final TimerTask missingPacketWatchdogTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    requestMissedPackets();
                } catch (Exception e) {
                    logException("missingPacketWatchdogTimer.run", e);
                }
            }
        };

        cancelMissingPacketWatchdog();
        watchdogTimer = new Timer();
        watchdogTimer.schedule(missingPacketWatchdogTimerTask, watchdogTimeout);
    }


    /**
     * Reads the 2-byte header, checks the length, sets the packet's bit, copies its payload into
     * rxBuffer and either completes the frame or rearms the watchdog. Example: header 0x2D 0x20
     * means a 45-byte frame, packet 2.
     */
    private void handleReceivePacket(byte[] data) {

        int rxDataLength = data.length;
        int totalFrameLength = (data[0] & 0xFF) + ((data[1] & 0x0F) << 8);
        int thisPacket = ((data[1] & 0x0F0) >> 4);
        String reason;
        int oldBitMask;
        int expectedPacketBitmask;

        // Frames declared longer than 320 bytes are counted but go straight to
        // rejectReceivedPacket.
        if (totalFrameLength > 320) {
            // reject this frame because its too big, the frame length must be out of bounds
            // or indicative of a communication error.
            reason = String.format(Locale.getDefault(), "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the command length over the defined max frame length. Got %d, max is %d \n\n\n\n", totalFrameLength, 320);
            sessionSummary.rxTotalPackets++;
        } else {
            // Calculate the total number of packets based on the length.
            int numFullPackets = totalFrameLength / 18;
            // The expected packet count rounds the length up in 18-byte steps, the payload of one
            // packet, and the expected mask gets one low bit per packet. Example: 45 bytes gives 2
            // with remainder 9, so 3 packets and a mask of 0b111 (7).
            if (totalFrameLength % 18 != 0) {
                numFullPackets++;
            }

            // One bit set for each packet expected in this frame.
            expectedPacketBitmask = (int) (Math.pow(2, numFullPackets) - 1);
            oldBitMask = receivedPacketsBitmask;

            Logger.logInfo(this.getClass(), "handleReceivePacket", "mReceivedPacketsBitMask (BEFORE): " + StringUtils.toBinary32(receivedPacketsBitmask) + "(" + receivedPacketsBitmask + ")");
            int thisPacketBitmask = (1 << thisPacket);
            Logger.logInfo(this.getClass(), "handleReceivePacket", "thisPacketBitmask: " + StringUtils.toBinary32(thisPacketBitmask) + "(" + thisPacketBitmask + ")");
            receivedPacketsBitmask |= thisPacketBitmask;
            Logger.logInfo(this.getClass(), "handleReceivePacket", "mReceivedPacketsBitMask ( AFTER): " + StringUtils.toBinary32(receivedPacketsBitmask) + "(" + receivedPacketsBitmask + ")");

            // An unchanged mask means this index arrived before; the payload is copied again but
            // not counted again.
            boolean hasReceivedThisPacket = oldBitMask == receivedPacketsBitmask;

            // Prevent incrementing packets received count if receiving duplicates
            if (!hasReceivedThisPacket) {
                sessionSummary.rxTotalPackets++;
            }

            // Start a new, cleared receive buffer on the first packet of a frame.
            if (frameBytesReceived == 0) {
                rxBuffer = new byte[totalFrameLength + 1];
                ByteUtil.clear(rxBuffer, 0, rxBuffer.length);
            }

            // Put the current packet into the receive buffer.
            int ibRxOffset = 1 + (thisPacket * 18);
            // The payload is the packet minus its 2 header bytes. Example: packet 2 of a 45-byte
            // frame is 11 bytes long, so 9 bytes land at offset 37 and end exactly at rxBuffer's
            // length of 46.
            int currPayloadSize = rxDataLength - 2;

            Logger.logInfo(this.getClass(), "handleReceivePacket", "RX packet " + thisPacket + ", totalFrameLength: " + totalFrameLength + ", packet: " + StringUtils.toHexString(data));
            String thisPacketBitmaskStr = StringUtils.toBinary32(receivedPacketsBitmask);
            String expectedPacketMaskStr = StringUtils.toBinary32(expectedPacketBitmask);
            Logger.logInfo(this.getClass(), "handleReceivePacket", "ReceivedPacketsBitMask: " + thisPacketBitmaskStr + "(" + receivedPacketsBitmask +
                    "), ExpectedPacketBitmask: " + expectedPacketMaskStr + "(" + expectedPacketBitmask + "), totalBytesExpected: "
                    + totalFrameLength + ", hasReceivedThisPacket: " + hasReceivedThisPacket);

            // Guard against copying past the end of the receive buffer; such a packet is rejected.
            if ((ibRxOffset + currPayloadSize) <= rxBuffer.length) {
                ByteUtil.copyBytes(data, 2, rxBuffer, ibRxOffset, currPayloadSize);

                // Only the first copy of a packet adds to frameBytesReceived, so duplicates do not
                // inflate the byte count.
                if (oldBitMask != receivedPacketsBitmask) {

                    // Increment the total bytes received.
                    frameBytesReceived += currPayloadSize;
                    Logger.logInfo(this.getClass(), "handleReceivePacket", "First time receiving this packet, total bytes now received is: " + frameBytesReceived);
                }

                // Any accepted packet counts as progress, so the pending watchdog is dropped and
                // then either not needed or rearmed below.
                cancelMissingPacketWatchdog();
                // Completion depends on the mask, not the byte count: a 45-byte frame is complete
                // at 0b111, whatever order the three packets arrive in.
                if (receivedPacketsBitmask == expectedPacketBitmask) {
                    // Whole frame received
                    Logger.logInfo(this.getClass(), "handleReceivePacket", "RX Whole Frame: " + StringUtils.toHexString(rxBuffer));
                    frameReceived = true;
                    safeNotify("handleReceivePacket");
                } else {
                    Logger.logInfo(this.getClass(), "handleReceivePacket", "Still waiting for some bytes, totalReceived: " + frameBytesReceived + ", totalExpected: " + totalFrameLength);
                    runRemoteRtcUpdate();
                }
                return;
            } else {
                reason = String.format(Locale.getDefault(), "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the range is out of bounds of the destination buffer. " +
                        "Range: %d to %d, rxBufferLength: %d\n\n\n\n", ibRxOffset, currPayloadSize, rxBuffer.length);
            }
        }

        // Both rejection paths end here: the reason is logged and all progress is discarded with a
        // zero-mask request to the peer.
        Logger.logInfo(this.getClass(), "handleReceivePacket", reason);
        rejectReceivedPacket();
    }

    /**
     * Lets a flagged error override the status code in states 2, 3 and 4, with one code for state
     * 2 and another for 3 and 4. Without an error, case 2 falls into the 3 and 4 check, which also
     * passes, and breaks. All other cases defer to the base class.
     */
    @Override
    protected int resolveResult(int statusCode) {

        // Handle resolution of had-error setting.
        switch (state) {
            case 2:
                if (hasError) {
                    return 39457;
                }
            case 3:
            case 4:
                if (hasError) {
                    return 39447;
                }
                break;
            default:
                break;
        }

        return super.resolveResult(statusCode);
    }

}
