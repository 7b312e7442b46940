/*
 * Tracks nearby locks found by Bluetooth LE advertisements and runs one connect or authenticate
 * action at a time against a scanned device. startDiscovery stores the SensorTuning and, once the
 * transport's completion callback reports no error, starts a fixed-rate update timer and a restart
 * watchdog. onAdvertisement binds each advertisement to a Permission in discoveredDevices, and
 * each timer tick filters that map by timeout and RSSI before sending a sorted list to the
 * tuning's listener. An action may start only while discovery is stopped and no other action is
 * active; onSummary completes it. Every listener and callback is posted to the main looper, while
 * ticks and restarts run on Timer threads.
 */
package com.sydavo.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the transport's ResultListener, so advertisements and action summaries arrive through
 * onAdvertisement and onSummary.
 */
final class DiscoveryManager implements ResultListener
{
    /**
     * Owns the transport, which is created with this manager as its listener.
     */
    private final BleTransport bluetoothScanner;
    /**
     * Discovered devices keyed by serial number; startDiscovery and resetDiscoveredDevices empty
     * it, while stopDiscovery leaves it as it is.
     */
    private final HashMap<Long, Permission> discoveredDevices = new HashMap<Long, Permission>();
    private final Context context;
    /**
     * Non-null only while discovery is active; most discovery paths test this field to decide
     * whether to keep going.
     */
    private SensorTuning discoveryParams;
    /**
     * Set only for the span of an action; onSummary reads it to learn which device the summary
     * belongs to.
     */
    private Permission activeDevice;
    private Timer discoveryUpdateTimer;
    private Timer scanRestartTimer;
    /**
     * Millis of the last list sent to the listener; it starts at 0, so on the first tick any
     * device with a nonzero update time counts as changed.
     */
    private long lastUpdateTime;
    /**
     * Caller callback for the active action, cleared once the result has been posted.
     */
    private Framework.DataCallback actionCallback;

    public DiscoveryManager(Context context) {
        this.context = context;
        this.bluetoothScanner = new BleTransport(context, this);
    }

    /**
     * Sorts in place with levelComparator(false) and only then expands, so the cookie copies of
     * one device sit together at that device's sorted position.
     */
    private ArrayList<Permission> sortDevices(ArrayList<Permission> array) {
        Collections.sort(array, Permission.levelComparator(false));
        return expandMultiAuthDevices(array);
    }

    /**
     * Shared by connectDevice (mode 0) and authenticateDevice (mode 16); its result reaches the
     * callback either straight away on rejection or later through onSummary.
     */
    private void startDeviceAction(final Permission device, final String pinCode, int mode, final Framework.DataCallback callback) {

        Logger.logInfo(this.getClass(), "beginAction", "ThreadHashCode=" + Thread.currentThread().hashCode() + ", Name=" + Thread.currentThread().getName());

        // Checks run in a fixed order: Bluetooth state, then active discovery, then another active
        // action, then a device that has no owner; the first failure is the error that gets
        // reported.
        SyncError bluetoothError = checkBluetoothState();
        if (bluetoothError != null) {
            notifyDeviceActionFinished(callback, device, bluetoothError);
            return;
        }

        SyncError error = null;

        // Discovery must be stopped before any action can begin.
        if (discoveryParams != null) {
            error = new SyncError(ErrorCode.TRFrameworkErrorDiscoveryActive);
        }
        else if (activeDevice != null) {
            Logger.logInfo(this.getClass(), "beginAction", "There is an active device operation! ActiveDevice:" + activeDevice.getSerialNumber()
                    + ", perm: " + activeDevice.getPermissionId() + ", hash: " + activeDevice.hashCode()
                    + ", IncomingDevice:" + device.getSerialNumber()
                    + ", perm: " + device.getPermissionId() + ", hash: " + device.hashCode());
            error = new SyncError(ErrorCode.TRFrameworkErrorDeviceActive);
        }
        else if (!device.hasOwner()) {
            error = SyncError.fromInvalidParam("device", "Must obtain TRDevice object from scanning");
        }
        else{

            // Both activeDevice and actionCallback are set before startAction, so a summary that
            // arrives during the call can still find them.
            activeDevice = device;
            Logger.logInfo(this.getClass(), "beginAction", "Setting active device to: " + activeDevice.getSerialNumber() + ", perm: " + activeDevice.getPermissionId() + ", hash: " + activeDevice.hashCode());
            actionCallback = callback;
            // A return of 0 means the action was accepted and the result will come later through
            // onSummary; any other value is an error code.
            final int scanStart = bluetoothScanner.startAction(device, pinCode, mode);

            if (scanStart != 0) {
                switch (scanStart) {
                    // Both of these codes are reported as an invalid pinCode parameter instead of
                    // a generic error code.
                    case 39432:
                    case 39433:
                        error = SyncError.fromInvalidParam("pinCode", "pinCode must be between 1 and 12 digits.");
                        break;
                    default:
                        error = SyncError.fromErrorCode(scanStart);
                        break;
                }
            }
            else {
                // Success path: the state stays set until onSummary clears it.
                return;
            }

            // A rejected start rolls the state back so that a later action is not refused with
            // DeviceActive.
            activeDevice = null;
            Logger.logInfo(this.getClass(), "beginAction", "Setting active device to null");
            notifyDeviceActionFinished(callback, device, error);
            actionCallback = null;
            return;
        }

        // Reached only by the three precheck errors; the active state was never set in those
        // cases.
        notifyDeviceActionFinished(callback, device, error);
    }

    /**
     * A null list still reaches the listener, as an empty list, which is how start and reset clear
     * the listener's view; sorting and cookie expansion run on the calling thread.
     */
    private void notifyNearbyDeviceListChanged(final SensorTuning params, ArrayList<Permission> discoveredDevices)
    {
        try
        {
            if (params == null) return;

            final SensorTuning.TuningListener listener = params.getListener();

            if (listener == null) return;

            ArrayList<Permission> devices = discoveredDevices;

            if (devices == null) {
                devices = new ArrayList<Permission>();
            }

            // Expansion reads the current discoveryParams ratio, not the ratio of params.
            final ArrayList<Permission> sortedDevices = sortDevices(devices);

            runOnMainThread(new Runnable() {
                public void run() {
                    try {
                        listener.onResults(sortedDevices);
                    } catch (Exception ex) {
                        Logger.logException(getClass(), "notifyNearbyDeviceListChanged.run", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "notifyNearbyDeviceListChanged", ex);
        }
    }

    /**
     * The running flag is passed through as given; every caller in this class passes true, even
     * when stopDiscovery follows directly after.
     */
    private void notifyDiscoveryError(final SensorTuning params, final boolean running, final SyncError error)
    {
        try
        {
            if (params == null) return;

            final SensorTuning.TuningListener listener = params.getListener();

            if (listener == null) return;

            runOnMainThread(new Runnable() {
                public void run() {
                    try {
                        listener.onStateChanged(running, error);
                    } catch (Exception ex) {
                        Logger.logException(getClass(), "notifyDiscoveryError.run", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "notifyDiscoveryError", ex);
        }
    }

    /**
     * Success is derived from error being null; a null callback drops the result without notice.
     */
    private void notifyDeviceActionFinished(final Framework.DataCallback callback, final Permission device, final SyncError error)
    {
        try
        {
            if (callback == null) return;

            runOnMainThread(new Runnable() {
                public void run() {
                    try {
                        callback.onData(device, error == null, error);
                    } catch (Exception ex) {
                        Logger.logException(getClass(), "notifyDeviceActionFinished.run", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "notifyDeviceActionFinished", ex);
        }
    }

    /**
     * Posting to a Handler on the main Looper makes the listener run after the current call
     * returns, never inline.
     */
    private void runOnMainThread(Runnable runnable) {
        try {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
        catch (Exception ex) {
            Logger.logException(this.getClass(), "runOnMainThread", ex);
        }
    }

    /**
     * True only when the device's last session summary carried one of the two accepted exit codes;
     * a device that has no group returns false.
     */
    private boolean hasAcceptableStatus(Permission device) {
        if (device != null && device.group != null) {
            int exitCode = device.group.exitCode;
            return exitCode == 0x9027 ||
                    exitCode == 0x9076;
        }

        return false;
    }

    /**
     * A serial with more than one stored cookie is replaced by one Permission per cookie, bound to
     * the same owner object; for example a device with 3 cookies becomes 3 entries, while 0 or 1
     * cookie keeps the original object.
     */
    private ArrayList<Permission> expandMultiAuthDevices(ArrayList<Permission> deviceList) {
        ArrayList<Permission> expandedDeviceList = new ArrayList<Permission>();

        for (Permission device : deviceList) {
            ArrayList<TrCookie> deviceCookies = TrFrameworkDatabase.getInstance().getCookiesBySerial(device.getSerialNumberLong());
            if (deviceCookies != null && deviceCookies.size() > 1) {
                for (TrCookie cookie : deviceCookies) {
                    Permission newDevice = new Permission();
                    newDevice.bind(device.getOwnerObject(), cookie, discoveryParams.getRatio());
                    expandedDeviceList.add(newDevice);
                }
            } else {
                expandedDeviceList.add(device);
            }
        }
        return expandedDeviceList;
    }

    private void notifyDiscoveryStarted(final SensorTuning params)
    {
        try
        {
            if (params == null) return;

            final SensorTuning.TuningListener listener = params.getListener();

            if (listener == null) return;

            runOnMainThread(new Runnable() {
                public void run() {
                    try {
                        listener.onStart();
                    } catch (Exception ex) {
                        Logger.logException(getClass(), "notifyDiscoveryStarted.run", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "notifyDiscoveryStarted", ex);
        }
    }

    private void notifyDiscoveryEnded(final SensorTuning params)
    {
        try
        {
            if (params == null) return;

            final SensorTuning.TuningListener listener = params.getListener();

            if (listener == null) return;

            runOnMainThread(new Runnable() {
                public void run() {
                    try {
                        listener.onStop();
                    } catch (Exception ex) {
                        Logger.logException(getClass(), "notifyDiscoveryEnded.run", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "notifyDiscoveryEnded", ex);
        }
    }

    /**
     * Returns null when both transport checks pass; a failed first check maps to NotSupported and
     * a failed second check maps to BTLEOff.
     */
    private SyncError checkBluetoothState()
    {
        SyncError error = null;
        if(!bluetoothScanner.getLocationFix()) {
            error = new SyncError(ErrorCode.TRFrameworkErrorBTLENotSupported);
        }
        else if(!bluetoothScanner.connectAndCommunicate()) {
            error = new SyncError(ErrorCode.TRFrameworkErrorBTLEOff);
        }

        return  error;
    }

    /**
     * Any previous timer is cancelled first, so a restarted discovery never runs two update
     * timers.
     */
    private void startDiscoveryUpdateTimer()
    {
        stopDiscoveryUpdateTimer();

        try
        {
            // The factor is in seconds, so a factor of 1.5 gives a 1500 ms period; a period of 0
            // or less makes scheduleAtFixedRate throw, which is caught and logged and leaves no
            // update timer.
            long discoveryUpdateFrequency = (long)(discoveryParams.getFactor() * 1000);

            Logger.logInfo(this.getClass(), "startDiscoveryUpdateTimer", "discoveryUpdateFrequency: " + discoveryUpdateFrequency);

            discoveryUpdateTimer = new Timer("DiscoveryUpdateTimer");
            // The initial delay of 0 makes the first tick run at once on the timer's thread.
            discoveryUpdateTimer.scheduleAtFixedRate(createDiscoveryUpdateTask(), 0, discoveryUpdateFrequency);
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "startDiscoveryUpdateTimer", ex);
        }
    }

    private TimerTask createDiscoveryUpdateTask() {
        return new TimerTask() {
            @Override
            public void run() {
                handleDiscoveryUpdate();
            }
        };
    }

    /**
     * Runs on the Timer thread; a Bluetooth failure here ends discovery, which also cancels this
     * timer.
     */
    private void handleDiscoveryUpdate() {

        try {
            Logger.logInfo(this.getClass(), "handleDiscoveryUpdateTimer", "Time: " + DateUtils.formatLocalMillis(System.currentTimeMillis()));

            SyncError bluetoothError = checkBluetoothState();
            if (bluetoothError != null) {
                Logger.logInfo(this.getClass(), "handleDiscoveryUpdateTimer", "Bluetooth error, stopping scan");
                notifyDiscoveryError(discoveryParams, true, bluetoothError);
                stopDiscovery();
                return;
            }

            final float deviceTimeout = discoveryParams.getTimeout();
            final int deviceRssiFilter = discoveryParams.getMinRssi();
            boolean foundChanges = false;

            StringBuilder str = new StringBuilder();
            str.append("\n\n ***** Discovery Update Timer ***** ");

            str.append(String.format(Locale.getDefault(), "\n Last Update: %s ", DateUtils.formatLocalMillis(lastUpdateTime)));

            Collection<Permission> devices = discoveredDevices.values();
            ArrayList<Permission> nearbyDevices = new ArrayList<Permission>();
            // Devices are never removed from the map here, so while any device stays stale or
            // weak, every tick reports changes.
            for (Permission device : devices) {

                float elapsedTime = device.elapsedSeconds();
                // Example: with a timeout of 5 s, a device last seen 6.2 s ago is out of range,
                // and with a minimum of -80 a score of -85 is below threshold.
                boolean outOfRange = elapsedTime > deviceTimeout;
                boolean rssiBelowThreshold = device.scoreOrMin() < deviceRssiFilter;

                str.append(String.format(Locale.getDefault(), "\n %s, rssi: %d, timeSinceUpdate: %.2f, outOfRange: %d, rssiBelowThreshold: %d, DoorOpen: %d, DoorUnlocked: %d, PrivacyBolt: %d, RTC Reset Required: %d",
                        device.getSerialNumber(),
                        device.scoreOrMin(),
                        elapsedTime,
                        outOfRange ? 1 : 0,
                        rssiBelowThreshold ? 1 : 0,
                        device.hasSecondFlag() ? 1 : 0,
                        device.hasFirstFlag() ? 1 : 0,
                        device.hasThirdFlag() ? 1 : 0,
                        device.hasExtraFlag() ? 1 : 0));

                // A device is nearby only when it is within the timeout and at or above the RSSI
                // filter.
                if (!outOfRange && !rssiBelowThreshold) {
                    nearbyDevices.add(device);
                }

                // A change is any filtered-out device, or any device updated after the last
                // notification.
                if (outOfRange || rssiBelowThreshold || device.lastUpdatedOrZero() > lastUpdateTime) {
                    foundChanges = true;
                }

            }

            str.append(String.format(Locale.getDefault(), "\n %sChanges since last update", foundChanges ? "" : "No "));
            Logger.logInfo(this.getClass(), "handleDiscoveryUpdateTimer", "\n\n" + str.toString() + "\n\n");

            // An empty map or a tick with no changes sends nothing.
            if (foundChanges) {
                lastUpdateTime = System.currentTimeMillis();
                notifyNearbyDeviceListChanged(discoveryParams, nearbyDevices);
            }
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "handleDiscoveryUpdateTimer", ex);

        }
    }

    private void stopDiscoveryUpdateTimer()
    {

        try
        {
            if (discoveryUpdateTimer != null) {
                discoveryUpdateTimer.cancel();
                discoveryUpdateTimer = null;
            }
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "stopDiscoveryUpdateTimer", ex);
        }

    }

    /*
     * This timer restarts the bluetooth scan in the event that the scan has not updated within the defined scan limit.
     */
    private void kickScanRestartTimer()
    {

        // Each kick replaces the pending timer, so the restart fires only after a full limit with
        // no advertisement.
        cancelScanRestartTimer();

        try
        {
            if (discoveryParams != null) {
                // The limit is in seconds, so a limit of 10 gives 10000 ms; the cast truncates, so
                // a limit below 0.001 s becomes 0 and disables the watchdog.
                long restartTimer = (long)(discoveryParams.getLimit() * 1000);

                if (restartTimer > 0) {
                    Logger.logInfo(this.getClass(), "kickScanRestartTimer", "Kicking scan timer, timeout: " + restartTimer + " millis.");

                    scanRestartTimer = new Timer("ScanRestartTimer");
                    scanRestartTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            restartScan();
                        }
                    }, restartTimer);

                }
                else {
                    Logger.logInfo(this.getClass(), "kickScanRestartTimer", "Scan restart timer is less than zero: " + restartTimer + " disabling restart watchdog.");
                }
            }
            else {

                Logger.logInfo(this.getClass(), "kickScanRestartTimer", "Discovery not active, nothing to kick");

            }
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "startDiscoveryUpdateTimer", ex);
        }

    }

    private void cancelScanRestartTimer()
    {

        try
        {
            if (scanRestartTimer != null) {
                scanRestartTimer.cancel();
                scanRestartTimer = null;
            }
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "scanRestartTimer", ex);
        }

    }

    /**
     * Runs on the watchdog thread; it does not re-arm the watchdog itself, since the next
     * advertisement does that.
     */
    private void restartScan() {
        try
        {
            // stopDiscovery clears discoveryParams, so a watchdog that fires after a stop does
            // nothing.
            if (discoveryParams == null) {
                Logger.logInfo(this.getClass(), "restartScan", "Scan has been stopped, do not restart it.");
                return;
            }

            Logger.logInfo(this.getClass(), "restartScan", "Restarting scan");

            // The same transport call that stopDiscovery makes, issued before the scan is set up
            // again.
            bluetoothScanner.onPrepare();

            SyncError bluetoothError = checkBluetoothState();
            if (bluetoothError != null) {
                Logger.logInfo(this.getClass(), "restartScan", "Bluetooth error, stopping scan");
                notifyDiscoveryError(discoveryParams, true, bluetoothError);
                stopDiscovery();
                return;
            }

            // As in startDiscovery, a null-error completion is treated as the scan having started;
            // an error ends discovery.
            bluetoothScanner.setErrorHandler(new Framework.CompletionCallback() {
                public void onComplete(SyncError completionError) {
                    if (completionError != null) {
                        notifyDiscoveryError(discoveryParams, true, completionError);
                        stopDiscovery();
                    }
                    else {
                        Logger.logInfo(this.getClass(), "restartScan", "Scan restarted");
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.logException(this.getClass(), "restartScan", ex);
        }

    }

    /**
     * Null whenever discovery is not active.
     */
    public final SensorTuning getDiscoveryParams()
    {
        return discoveryParams;
    }

    /**
     * Advertisements without a matching auth cookie, or without the system auth cookie, are handed
     * back to the transport and not tracked.
     */
    @Override
    public void onAdvertisement(AdvertisementData advert) {
        TrCookie cookie = TrFrameworkDatabase.getInstance().findCookieByTypeAndSerial(52, advert.getSupraId());
        if (cookie == null) {
            Logger.logInfo(this.getClass(), "deviceDiscovered", "Found no auth cookie for device " + advert.getDevice().getAddress() + ", " + advert.getDevice().getName());
            bluetoothScanner.notifyDeviceFound(advert.getDevice());
            return;
        }
        if (!TrFrameworkDatabase.getInstance().hasSystemAuthCookie(advert.getSupraCounter())) {
            Logger.logInfo(this.getClass(), "deviceDiscovered", "Found no system auth cookie for device " + advert.getDevice().getAddress() + ", " + advert.getDevice().getName());
            bluetoothScanner.notifyDeviceFound(advert.getDevice());
            return;
        }

        boolean hasPermissionId = advert.hasSupraIds();
        Permission device = discoveredDevices.get(cookie.getSerialNumber());

        // A partial beacon, one without ids, can update a known device but cannot create a new
        // one; it still counts as activity for the watchdog.
        if (device == null && !hasPermissionId) {
            Logger.logInfo(this.getClass(), "deviceDiscovered", "Received a partial beacon for device " + advert.getDevice().getAddress() + ", " + advert.getDevice().getName());
            kickScanRestartTimer();
            return;
        }

        if (device == null) {
            device = new Permission();
        }

        // Advertisements that arrive while discovery is stopped are dropped before anything is
        // stored.
        if (discoveryParams == null) {
            return;
        }

        // Binding takes the current ratio, and the put replaces any earlier entry for the same
        // serial.
        device.bind(advert, cookie, discoveryParams.getRatio());
        discoveredDevices.put(device.getSerialNumberLong(), device);

        kickScanRestartTimer();
    }

    /**
     * Completes the action begun by startDeviceAction: exit code 0 means success, and the summary
     * is stored as the device's group, which hasAcceptableStatus reads.
     */
    @Override
    public void onSummary(SessionSummary summary) {
        SyncError error = summary.exitCode != 0 ?
                SyncError.fromSessionError(summary) : null;
        Permission device = activeDevice;

        device.setGroup(summary);
        discoveredDevices.put(device.getSerialNumberLong(), device);
        // The active state is cleared before the result is posted, so a chained follow-up action
        // started from the callback is not refused.
        activeDevice = null;
        Logger.logInfo(this.getClass(), "actionFinished", "Setting active device to null");
        notifyDeviceActionFinished(actionCallback, device, error);
        actionCallback = null;
    }

    /**
     * With authenticate set, a finished connect whose status is acceptable, whether or not it
     * succeeded, goes on to authenticateDevice with connect=true; that chain ends with
     * connectDevice(authenticate=false), whose result reaches the caller's callback.
     */
    public final void connectDevice(final Permission device, final String pinCode, final boolean authenticate, final Framework.DataCallback callback)
    {
        startDeviceAction(device, pinCode, 0, new Framework.DataCallback() {
            public void onData(Permission device, boolean success, SyncError error) {
                if (authenticate && hasAcceptableStatus(device)) {
                    authenticateDevice(device, pinCode, true, callback);
                }
                else if (callback != null) {
                    callback.onData(device, success, error);
                }
            }
        });
    }

    /**
     * Each step must pass before the next: a stored token, then Bluetooth; timers start only once
     * the transport reports no error.
     */
    public final void startDiscovery(final SensorTuning tuning)
    {
        if (!TrFrameworkDatabase.getInstance().hasKpinToken()) {
            notifyDiscoveryError(tuning, true, new SyncError(ErrorCode.TRFrameworkErrorApiNotInitialized));
            return;
        }

        SyncError bluetoothError = checkBluetoothState();
        if (bluetoothError != null) {
            notifyDiscoveryError(tuning, true, bluetoothError);
            return;
        }

        // A different tuning that is already running gets a DiscoveryCancelled error; passing the
        // same object again only restarts it.
        if (discoveryParams != null && discoveryParams != tuning) {
            notifyDiscoveryError(discoveryParams, true, new SyncError(ErrorCode.TRFrameworkErrorDiscoveryCancelled));
        }

        discoveryParams = tuning;
        // The old results are cleared and an empty list is sent at once, before the scan has even
        // been confirmed.
        discoveredDevices.clear();
        notifyNearbyDeviceListChanged(tuning, null);

        bluetoothScanner.setErrorHandler(new Framework.CompletionCallback() {
            @Override
            public void onComplete(SyncError error) {
                if (error != null) {
                    notifyDiscoveryError(tuning, true, error);
                    stopDiscovery();
                }
                else {

                    Logger.logInfo(this.getClass(), "startDiscovery", String.format(Locale.getDefault(), "Scan Started, OutOfRangeTimeout: %f, UpdateFrequency: %f, RSSI Filter: %d, RSSI Avg Param: %f",
                            tuning.getTimeout(),
                            tuning.getFactor(),
                            tuning.getMinRssi(),
                            tuning.getRatio()));

                    // Both timer starters cancel their predecessors, so restarting discovery
                    // replaces the timers instead of adding new ones.
                    startDiscoveryUpdateTimer();

                    notifyDiscoveryStarted(tuning);

                    kickScanRestartTimer();
                }
            }
        });
    }

    void release() {
        bluetoothScanner.release();
    }

    public void setScanSettings(LocationProvider locationProvider) {
        bluetoothScanner.setLocationSource(locationProvider);
    }

    /**
     * The timers are cancelled first so that no tick or restart runs after the stop;
     * discoveryParams is cleared before onPrepare so that a restart already under way sees it as
     * null.
     */
    public final void stopDiscovery()
    {
        stopDiscoveryUpdateTimer();
        cancelScanRestartTimer();

        SensorTuning tuning = discoveryParams;
        discoveryParams = null;

        bluetoothScanner.onPrepare();
        // The captured tuning is passed here because discoveryParams is already null at this
        // point.
        notifyDiscoveryEnded(tuning);
    }

    /**
     * Runs mode 16; with connect set, success leads on to connectDevice(authenticate=false), and a
     * failure goes straight to the callback.
     */
    public final void authenticateDevice(final Permission device, final String pinCode, final boolean connect, final Framework.DataCallback callback)
    {
        startDeviceAction(device, pinCode, 16, new Framework.DataCallback() {
            public void onData(Permission device, boolean success, SyncError error) {
                if (connect && success) {
                    connectDevice(device, pinCode, false, callback);
                }
                else if (callback != null) {
                    callback.onData(device, success, error);
                }
            }
        });
    }

    /**
     * The empty list is sent only while discovery is active, because there is no listener
     * otherwise.
     */
    public final void resetDiscoveredDevices()
    {
        discoveredDevices.clear();
        if (discoveryParams != null) {
            notifyNearbyDeviceListChanged(discoveryParams, null);
        }
    }
}
