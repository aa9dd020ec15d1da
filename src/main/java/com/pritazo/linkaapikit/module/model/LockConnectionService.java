/*
 * Runs one lock session at a time: checks phone state, pairs through the merchant API by lock
 * number or MAC address, scans for the lock's BLE adverts, connects through a LockController, then
 * carries out a pending lock, unlock or state query and reports it to the caller's callbacks.
 * doLock, doUnlock and query enter startConnecting. Pairing success applies the server settings
 * and starts the scan, the first matching advert calls connectDevice, and status packets from the
 * controller drive lockNow, unlockNow, completion and onDisconnect. Every step shares the flags
 * active, pendingCommand, commandInProgress, queryPending, connectionSettled and canUnlock, while
 * Handler timers end a stalled pairing, scan or connection.
 */
package com.pritazo.linkaapikit.module.model;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import lockstatus.TransitionReasons;
import lockstatus.StateFlags;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.ResponseCallback;
import com.pritazo.linkaapikit.module.api.SettingConfiguration;
import com.pritazo.linkaapikit.module.helpers.BLEHelpers;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.widget.LockCommandSender;
import com.pritazo.linkaapikit.module.widget.LockController;
import com.pritazo.linkaapikit.module.widget.LocksController;

import retrofit2.Response;

/**
 * Every Handler field is created with the no-argument constructor while the object is being built,
 * which binds it to the constructing thread's Looper. Construct this class on a thread that has
 * one, such as the main thread, so the timeout and delay tasks can be posted and run there.
 */
public class LockConnectionService {

    //region initialisations

    String logTag = "LockConnectionService";

    //region callbacks
    SuccessCallbacks successCallbacks;
    /**
     * Many paths call these two callback sets without a null check, for example the timeout tasks
     * and startConnecting, so the constructor should receive non-null instances.
     */
    ErrorCallbacks errorCallbacks;
    Context context;

    //endregion

    public int write_setting_unlocked_sleep = -1;
    /**
     * For these four fields, -1 means no value is pending. A setter writes at once when a session
     * is connected; otherwise initLockController writes the value on the next connection and
     * resets it to -1. applySettings fills the sleep and audio fields from the server
     * configuration only while they are still -1, so a caller's value wins; the pac value comes
     * only from the caller.
     */
    public int write_setting_locked_sleep = -1;
    public int write_setting_audio = -1;
    public int write_setting_pac = -1;

    /**
     * Resolved once, as the object is constructed, from LinkaAPIServiceConfig's application
     * context, so that context must already be available; isGpsEnabled queries it on every
     * startConnecting.
     */
    LocationManager locationManager = (LocationManager) LinkaAPIServiceConfig.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

    //region LockController Definitions

    private LockController lockController;

    private LockInfoPacket				lockInfoPacket;					// Static battery info
    private LockContextPacket           lockContextPacket;              // static context info
    /**
     * Latest status packet from the controller. startConnecting clears it, so isTether and
     * isCharging return false until the new session reports one. The status handler compares the
     * next packet against it to report a timeout only once.
     */
    private LockStatusPacket			lockStatusPacket;
    private boolean lockConnected;
    private boolean lockedState;
    private int lastRssi;
    private boolean longPostLockDelay = false;
    /**
     * applySettings compares the server's loop control against the two loop values and its motor
     * speed against the two speed values; any match selects the longer post-command disconnect
     * delay.
     */
    private int loopControlTypeA = 8;
    private int loopControlTypeB = 7;
    private int motorSpeedTypeA = 101;
    private int motorSpeedTypeB = 99;
    //endregion

    //region flags
    int quickCommandCode = -1;
    private boolean active = false;	// a connection attempt is in progress

    /**
     * Server setting values waiting to be written, where -1 means nothing to write. applySettings
     * copies them from the pairing's SettingConfiguration, and initLockController writes each one
     * that is not -1 after connecting and then resets it to -1, so every successful pairing sends
     * them again.
     */
    int theftDuration = -1;
    int theftInterval = -1;
    int unlockedInterval = -1;
    int lockedInterval = -1;
    int statePing = -1;
    int gnssFilter = -1;
    int gnssMode = -1;
    int loopControl = -1;
    int motorSpeed = -1;
    int disconnectedLock = -1;
    int unlockedBumpThreshold = -1;
    int fullGps = -1;
    int unlockBattery = -1;
    int ipAddress = -1;
    int lockBattery = -1;
    int modemType = -1;
    int volume = -1;
    int gpsOffBatteryPercent = -1;
    int periodAInterval = -1;
    int unlockedMovement = -1;
    int sleepBattery = -1;
    int periodBInterval = -1;
    int periodAStart = -1;
    int periodBStart = -1;
    int assistNow = -1;
    int networkCode = -1;
    int unlockedDuration = -1;

    int remoteCommands = -1;

    int autolock = -1;

    /**
     * Written only by isAppInForeground, which also returns it; nothing else updates it.
     */
    private boolean inForeground = false;	// is app in the foreground
    /**
     * It gates stall reporting in the status handler and is cleared only after a stall has been
     * reported. doLock, lockNow, the retry methods, onDisconnect, doFwUpgrade, beginDebugLockLog
     * and factoryResetDevice all set it back to true.
     */
    boolean lockRequested = false;			// app has requested a lock at some point
    //endregion

    //region connection service definition
    int jamRetries = 0;						// jam retry count, abort after 5 retries
    /**
     * Always one of "lock", "unlock" or "", and it is tested by string equality throughout. An
     * empty value together with queryPending marks a state query.
     */
    String pendingCommand = "";				// lock or unlock command pending
    boolean commandInProgress = false;		// command is still in processing
    boolean queryPending = false;			// stat request pending
    boolean deviceFound = false;			// proximity has been validated, connection to device can proceed
    boolean connectionSettled = false;		// connection has been established and local setting writes have completed
    /**
     * Set when an advert shows the lock already moving for the pending command, and cleared at
     * scan start. While it is set, onFetchLockingBlockedError returns without reporting a blocked
     * lock.
     */
    boolean unlockStartedFlag = false;
    /**
     * Set by onSettled and by an unlock jam that has run out of retries, and cleared by unlockNow
     * and startConnecting. This lets the status handler issue the unlock once per settled
     * connection instead of on every packet.
     */
    boolean canUnlock = false;

    /**
     * Set at scan start and cleared by the first started callback raised from an advert, so
     * adverts raise onLockStarted or onUnlockStarted at most once per scan.
     */
    boolean startedNotified = false;

    /**
     * Scan callbacks compare it with device addresses as exact strings, so it is kept upper case.
     * Lock-number pairing clears it and fills it from the paired lock before the scan starts.
     */
    String macAddress = "";					// Bluetooth MAC address
    String lockNumber = "";
    /**
     * Copied to the controller at connect, at settle and with each command. When true, a completed
     * lock or unlock does not schedule onDisconnect and reports the matching query callback
     * instead.
     */
    public boolean DisableAutomaticDisconnect = false;

    //endregion

    //region Bluetooth stuff
    private BluetoothAdapter bluetoothAdapter;

    public boolean scanFoundAnyDevice = false;
    /**
     * Static, so every instance shares it. It is used both as the scan timeout and as the delay
     * before stopScanTask ends scanning: 15000 ms, or 15 s.
     */
    static long scanTimeoutMillis = 15000L;
    private Handler scanHandler = new Handler();
    private Handler stopScanHandler = new Handler();
    /**
     * Posted at scan start and removed when the first matching advert arrives. If it runs, no
     * advert from this lock arrived within 15 s: stopBluetoothScan(false) reports the error and
     * clears active, and onDisconnect then resets the remaining session state.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stopBluetoothScan(false);
            onDisconnect();
        }
    };
    /**
     * Posted 15 s after the first lock advert so scanning ends even if the connection never stops
     * it. onConnect and a completed command remove it.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopBluetoothScan(true);
        }
    };
    private Handler disconnectHandler = new Handler();
    /**
     * connectDevice arms it for 20 s. Any status packet, a lost connection or onDisconnect cancels
     * it. Tearing down before errorConnectionTimeout means the caller already sees an inactive
     * session when the callback runs.
     */
    private Runnable connectionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (lockController != null)
                LinkaMerchantActivity.saveLinkaMerchantError(lockController.getLinka(), LinkaMerchantActivity.StatusCodes.connectionTimeout);
            onDisconnect();
            errorCallbacks.errorConnectionTimeout();
            stopScanHandler.removeCallbacks(stopScanTask);
        }
    };
    //endregion

    //region Callbacks for methods of the Lock Service
    public interface SuccessCallbacks {
        /**
         * onPairingSuccess comes before the scan starts, onScanFound with the first matching
         * advert, and onConnected when the controller settles. onLockStarted and onUnlockStarted
         * can come both from adverts and from status packets, so one command may report them more
         * than once.
         */
        void onPairingSuccess();
        void onScanFound();
        void onConnected();
        void onUnlock();
        void onLock();
        void onLockStarted();
        void onUnlockStarted();
        void onQueryLocked();
        void onQueryUnlocked();
        void onBatteryPercent(int percent);
    }

    /**
     * Every method has an empty default, so callers override only the reports they need. The
     * instance given to setLockStatusCallback is null-checked before each call.
     */
    public interface LockStatusCallback {

        default void onLockStatusPacket(LockStatusPacket lockStatusPacket){}

        default void onReadSettingUnlockedSleep(int seconds)
        {

        }

        default void onReadSettingLockedSleep(int seconds)
        {

        }

        default void onReadSettingAudio(int audio)
        {

        }

        default void onReadSettingPac(int pac)
        {

        }

        default void onReadAirplaneMode(boolean on)
        {

        }

        default void onReadSettingKeyfob(String keyfob)
        {

        }
    }

    /**
     * errorUnlockingTimeout, errorLockingTimeout and errorLockStall leave the connection open. The
     * jam, connection-timeout, unexpected-disconnect and scan-timeout errors arrive with active
     * already cleared.
     */
    public interface ErrorCallbacks {
        void errorOther(int errorNo);
        void errorEmptymacAddress();
        void errorBluetoothOff();
        void errorLocationOff();
        void errorInternetOff();
        void errorGpsOff();
        void onInvalidMac();
        void errorUnlockingTimeout();
        void errorLockingTimeout();
        void errorLockStall();
        void errorInvalidAccessToken();
        void errorAppNotInForeground();
        void errorConnectionTimeout();
        void errorUnexpectedDisconnect();
        void errorLockJam();
        void errorLockBlock();
        void errorMacAddress(String message);
        void onScanTimeout();
        void pairTimeout();
    }
    //endregion

    public class AUDIO {
        public static final int OFF = 0;
        public static final int SIREN_ONLY = 1;
        public static final int TONES_ONLY = 2;
        public static final int ON = 3;
    }

    /**
     * Codes passed to errorOther. SCAN_START_ERROR is raised when a scan times out without seeing
     * any device, and BLUETOOTH_PERMISSION_REQUIRED comes from startConnecting. The last two
     * follow the server key-clear and key-fix requests made from the status handler.
     */
    public static class ERROR_OTHER{
        public static final int SCAN_START_ERROR = 1;
        public static final int BLUETOOTH_PERMISSION_REQUIRED = 2;
        public static final int ERROR_LOCK_FACTORY_RESET = 11;
        public static final int ERROR_LOCK_KEY_ISSUE = 12;
    }

    //get unlocked sleep setting
    public int getWrite_setting_unlocked_sleep() {
        return write_setting_unlocked_sleep;
    }

    //update unlocked sleep setting
    public void setWrite_setting_unlocked_sleep(int write_setting_unlocked_sleep) {
        // When the write happens immediately, the field keeps its value, so initLockController
        // writes it again on the next connection.
        this.write_setting_unlocked_sleep = write_setting_unlocked_sleep;

        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doWriteUnlockedDisconnectedSleep(write_setting_unlocked_sleep);
        }

    }

    //get locked sleep setting
    public int getWrite_setting_locked_sleep() {
        return write_setting_locked_sleep;
    }

    //update locked sleep setting
    public void setWrite_setting_locked_sleep(int write_setting_locked_sleep) {
        this.write_setting_locked_sleep = write_setting_locked_sleep;

        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doWriteLockSleep(write_setting_locked_sleep);
        }

    }

    //get audio setting
    public int getWrite_setting_audio() {
        return write_setting_audio;
    }

    //update audio setting
    public void setWrite_setting_audio(int write_setting_audio) {
        this.write_setting_audio = write_setting_audio;

        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doWriteAudioSetting(write_setting_audio);
        }

    }

    //update pac setting
    public void setWrite_setting_pac(int write_setting_pac) {
        this.write_setting_pac = write_setting_pac;

        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doWritePAC(this.write_setting_pac);
        }

    }

    /**
     * Does nothing unless a session is active and connected; no value is stored for later. It
     * writes 100 when airplane mode is on and 10 when off through the GPS-off battery setting,
     * then reports the same on/off state to the server through setDeployState.
     */
    public void setWrite_airplane_mode(boolean airplaneOn)
    {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            int batteryLevelAirplanemode = airplaneOn ? 100 : 10;
            lockController.doWriteGpsOffBattery(batteryLevelAirplanemode);
            setDeployState(airplaneOn);
        }
    }

    /**
     * Each read method only asks the controller to read. The answer arrives through
     * onFetchLockSettingsPacket and reaches the matching LockStatusCallback method. Without an
     * active, connected session nothing is sent and no callback follows.
     */
    public void doRead_airplane_mode()
    {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doReadGpsOffBattery();
        }
    }

    public void doRead_setting_audio() {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doReadAudioSetting();
        }
    }

    public void doRead_setting_keyfob() {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doReadKeyfob();
        }
    }

    public void doRead_setting_pac() {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doReadPAC();
        }
    }

    public void doRead_setting_unlock_sleep() {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doReadUnlockedDisconnectedSleep();
        }
    }

    public void doRead_setting_lock_sleep() {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.doReadLockSleep();
        }
    }

    LockStatusCallback lockStatusCallback;



    //call this to set the mac address
    public void setLinkaMacAddress(String macAddress)
    {
        // Upper-cased because scan matching compares addresses exactly; a null argument throws
        // from toUpperCase. A non-empty lock number makes startConnecting ignore this value.
        this.macAddress = macAddress.toUpperCase();
    }

    //call this to set the lock number
    public void setLinkaLockNumber(String lockNumber)
    {
        // startConnecting parses this as an int, so only digits, with an optional sign, lead to
        // pairing.
        this.lockNumber = lockNumber.toUpperCase();
    }

    //call this to set the callback referenced in the main app
    public void setLockStatusCallback(LockStatusCallback lockStatusCallback) {
        this.lockStatusCallback = lockStatusCallback;
    }

    //initialiser
    public LockConnectionService(Context context_, SuccessCallbacks successCallbacks_, ErrorCallbacks errorCallbacks_)
    {
        // Only stores the arguments. The Handlers and the LocationManager were already created by
        // the field initialisers, and no connection work starts until doLock, doUnlock or query.
        context = context_;
        successCallbacks = successCallbacks_;
        errorCallbacks = errorCallbacks_;

    }
    //endregion

    //region system checkers

    //region check system functionality

    boolean isGpsEnabled() {
        // The GPS or the network provider must be enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * From API 31 it returns true without checking. On API 23 to 30 it requires
     * ACCESS_FINE_LOCATION to have been granted, and below 23 it returns true because permissions
     * there are granted at install.
     */
    boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            return true;
        }
    }

    /**
     * From API 31 all three runtime Bluetooth permissions must be granted. Earlier versions have
     * no such runtime permissions, so it returns true.
     */
    boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            return true;
        }
    }

    /**
     * getMyMemoryState fills in this process's importance. Only IMPORTANCE_FOREGROUND counts, and
     * any other level makes startConnecting and tryAgainLock report errorAppNotInForeground.
     */
    boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            LogHelper.i("LockController", "APP IN FOREGROUND");
            inForeground = true;
        } else {
            inForeground = false;
            LogHelper.i("LockController", "APP NOT IN FOREGROUND");
        }
        return inForeground;
    }

    boolean macValid;
    /**
     * Checks only the length and the colon count, and caches the result in macValid. For
     * "AA:BB:CC:DD:EE:FF" the length is 17 and the colons at 2, 5, 8, 11 and 14 count to five, so
     * it returns true; a 12-character address without colons fails on length.
     */
    boolean isValidMacAddress(String macAddress)
    {
        if(macAddress.length() != 17) {
            macValid = false;
        }else {
            int colons = 0;
            char c;
            // Starts at index 1. After each colon it advances i an extra step, so the character
            // that follows a colon is never examined.
            for (int i = 1; i < macAddress.length(); i++) {
                c = macAddress.charAt(i);
                if (c == ':') {
                    colons++;
                    i++;
                }
            }

            if (colons != 5) {
                macValid = false;
            } else {
                macValid = true;
            }
        }

        return macValid;
    }

    //region interface methods (user calls these for page interactions)

    //if everything is valid, pair up with linka and lock it
    public boolean doLock()
    {
        LogHelper.e("LockConnectionService", "doLock");
        if (active && commandInProgress)
            return false;
        pendingCommand = "lock";
        // Marks that a lock was asked for, which lets a stall in a later status packet be
        // reported.
        lockRequested = true;
        queryPending = false;
        commandInProgress = true;
        return startConnecting();
    }

    public boolean doUnlock()
    {
        LogHelper.e("LockConnectionService", "doUnlock");
        if (active && commandInProgress)
            return false;
        pendingCommand = "unlock";
        queryPending = false;
        commandInProgress = true;
        return startConnecting();
    }

    /**
     * Returns false before pairing has succeeded and after onDisconnect, because both leave
     * lockController null.
     */
    public boolean checkIsConnected()
    {
        boolean result = false;
        if (lockController != null && lockController.getLinka() != null) {
            result =  lockController.getLinka().isConnected;
        }

        return  result;
    }

    /**
     * Clears the command so status handling reports the lock's state without moving it. During the
     * scan, a locked or unlocked advert can answer before any connection is made.
     */
    public boolean query() {
        LogHelper.e("LockConnectionService", "query");
        if (active && commandInProgress)
            return false;
        queryPending = true;
        commandInProgress = false;
        pendingCommand = "";
        return startConnecting();
    }

    boolean startConnecting()
    {

        // Only one attempt runs at a time. active is cleared by onDisconnect, pairing failure or
        // timeout, scan timeout, and Bluetooth being off at scan start. While a lock or unlock is in
        // progress, doLock, doUnlock and query return false before changing the pending state;
        // otherwise they have changed it, and a live session carries it out, even when this
        // returns false.
        if(active)
        {
            LogHelper.e("LockConnectionService", "already Active");
            return false;
        }

        //check if bluetooth is turned on etc...
        if(this.isGpsEnabled())
        {
            if(this.isAppInForeground())
            {
                if(this.hasBluetoothPermissions())
                {
                    if(this.hasLocationPermission())
                    {
                        if(this.isBluetoothEnabled())
                        {
                            // A lock number takes precedence over a stored MAC address; the MAC
                            // branch runs only when the lock number is empty.
                            if ( !lockNumber.isEmpty())
                            {
                                try {
                                    // For "0123" this gives 123 and pairing starts. For "L12"
                                    // parseInt throws, the catch reports onInvalidMac, and the
                                    // method falls through to return false with active still
                                    // false.
                                    int lockNumberInt = Integer.parseInt(lockNumber);
                                    // Resets the per-session state before pairing: the previous
                                    // packet, settle and unlock gates, the quick command code and
                                    // the any-device flag.
                                    active = true;
                                    connectionSettled = false;
                                    lockStatusPacket = null;
                                    canUnlock = false;
                                    // Cleared so a MAC from an earlier session cannot match
                                    // adverts; pairing success fills it from the paired lock.
                                    macAddress = "";
                                    quickCommandCode = -1;
                                    scanFoundAnyDevice = false;
                                    pairByLockNumber(lockNumberInt);
                                    return true;
                                }catch (Exception e)
                                {
                                    LogHelper.e(logTag , "Invalid Lock Number !!");
                                    errorCallbacks.onInvalidMac();
                                }
                            }
                            else
                            {
                                if (!macAddress.isEmpty()){
                                    macAddress = macAddress.toUpperCase();
                                    if(isValidMacAddress(macAddress)) {

                                        LogHelper.e("LockConnectionService", "valid, start pairing");
                                        active = true;
                                        connectionSettled = false;
                                        lockStatusPacket = null;
                                        canUnlock = false;
                                        scanFoundAnyDevice = false;
                                        quickCommandCode = -1;
                                        pairByMacAddress(macAddress);
                                        return true;

                                    } else {
                                        // mac address format is incorrect
                                        errorCallbacks.onInvalidMac();
                                    }
                                }
                                else
                                {
                                    // mac address empty
                                    errorCallbacks.errorEmptymacAddress();
                                }
                            }

                        }
                        else
                        {
                            //Bluetooth is not enabled
                            errorCallbacks.errorBluetoothOff();
                        }
                    }
                    else
                    {
                        errorCallbacks.errorLocationOff();
                    }
                }
                else
                {
                    errorCallbacks.errorOther(ERROR_OTHER.BLUETOOTH_PERMISSION_REQUIRED);
                }
            }
            else
            {
                errorCallbacks.errorAppNotInForeground();
            }
        }
        else
        {
            errorCallbacks.errorGpsOff();
        }
        // Reaching here means one check failed and exactly one error callback has been raised.
        LogHelper.e("LockConnectionService", "went through");

        return false;
    }
    // find bluetooth adapter and return status
    boolean isBluetoothEnabled()
    {
        // Also caches the adapter in bluetoothAdapter, which startScanning and stopBluetoothScan
        // use afterwards.
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(context);
        if(bluetoothAdapter != null)
            return bluetoothAdapter.isEnabled();
        else
            return false;
    }

    //startscanning activity
    void startScanning()
    {
        // Returns when the attempt has already ended, for example through the pairing timeout or
        // onDisconnect.
        if(!active)
            return;

        LogHelper.e("startScanning", "start_scanning");
        //check if bluetooth is on
        if(!isBluetoothEnabled())
        {
            active = false;
            errorCallbacks.errorBluetoothOff();

        }
        else
        {
            if (bluetoothAdapter == null){
                LogHelper.e("bluetoothAdapter", "null");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            }
            LogHelper.e("bluetoothAdapter", "not null");
            LogHelper.e("Callback", String.valueOf(leScanCallback));

            // Per-scan flags. deviceFound makes the first matching advert start the connection,
            // and startedNotified allows one started callback from adverts.
            deviceFound = false;
            unlockStartedFlag = false;

            startedNotified = true;
            // Scan timeout for this attempt; the first matching advert in onDeviceScanned removes
            // it.
            scanHandler.postDelayed(scanTimeoutTask, scanTimeoutMillis);
            // start scanning

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                ScanSettings.Builder builder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                ScanSettings scanSettings = builder.build();
                initScanCallback();
                // No scan filters are given, so every advert reaches scanCallback, which keeps
                // only the address equal to macAddress.
                bluetoothLeScanner.startScan(null,scanSettings,scanCallback);
                // Requires lockController, which pairing success has already set before calling
                // startScanning.
                startQuickScan();


            }else {
                // Before API 21, the legacy scan API with leScanCallback is used, and no
                // quick-command scanning is requested.
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }

    }

    void startQuickScan()
    {
        lockController.doQuickCommandScanning();
    }

    //send quick command based on pending command due to lock not being connected
    void sendQuickCommand( int quickCommandCode)
    {
        // The code comes from the lock's advert. A pending lock or unlock sends the matching quick
        // command, and a query or an empty command sends nothing.
        if (lockController == null)
        {
            LogHelper.e(logTag , "Lock Controller is null??????!!!! ===============");
            return;
        }
        LogHelper.e(logTag , "Sending Quick Command");
        if (pendingCommand.equals("lock"))
        {
            LogHelper.e(logTag , "Sending Quick Command lock");
            lockController.doQuickCommandLock(quickCommandCode);
        }
        else if (pendingCommand.equals("unlock"))
        {
            LogHelper.e(logTag , "Sending Quick Command unlock");
            lockController.doQuickCommandUnlock(quickCommandCode);
        }
        else
        {
            LogHelper.e(logTag , "Sending Quick Command none");
            return;
        }
    }
    //endregion

    //region scanning definitions

    //init scan call back
    private void initScanCallback() {
        // Created once and kept, so stopBluetoothScan stops the same callback instance that
        // started the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogHelper.d("LockConnectionService", "Init Scan Callback");
            if (scanCallback == null) {
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        scanFoundAnyDevice = true;
                        LogHelper.d("LockConnectionService", result.getDevice().getAddress());
                        if (result.getDevice().getAddress().equals(macAddress)) {
                            onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                };
            }
        }
    }

    ScanCallback scanCallback;
    /**
     * Legacy counterpart of scanCallback. It also sets scanFoundAnyDevice for any advert, which
     * lets a scan timeout report onScanTimeout instead of SCAN_START_ERROR.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            scanFoundAnyDevice = true;
            LogHelper.e("===SCAN === Got Lock", device.getAddress());
            if(macAddress.equals(device.getAddress())) {
                onDeviceScanned(device, rssi, scanRecord);
            }
        }
    };

    //on device scanned
    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // First matching advert of a scan: cancels the scan timeout, notifies the caller, starts
        // the BLE connection, and for a pending unlock also asks the server to unlock. Scanning
        // continues, so later adverts keep updating the state until onConnect or stopScanTask
        // stops the scan.
        if(!deviceFound) {
            scanHandler.removeCallbacks(scanTimeoutTask);
            successCallbacks.onScanFound();
            connectDevice();
            sendRemoteUnlock();
        }
        BluetoothLEDevice bledevice = new BluetoothLEDevice(device, rssi, scanRecord, false);
        // An advert without lock packet data stops the scan as a success; a connection that has
        // already started continues.
        if(bledevice.getAdvData() == null ||
                bledevice.getAdvData().getPacketType() != BluetoothLEDevice.PACKET_LOCK)
        {
            stopBluetoothScan(true);
        }
        else
        {
            // We are actively seeing a lock broadcasting advert data
            if (!deviceFound) {
                // Taken from the first lock advert and kept, so tryAgainLock and tryAgainUnlock
                // can resend the quick command when the lock is not connected.
                quickCommandCode = bledevice.getAdvData().getQuickCommandCode();
                sendQuickCommand(quickCommandCode);
                //stop scanning
                stopScanHandler.postDelayed(stopScanTask, scanTimeoutMillis);
            }
            // A query can be answered from the advert. A locked or unlocked state ends the query;
            // any other state leaves queryPending set for the status packets. Battery and activity
            // are recorded either way.
            if(queryPending && pendingCommand.equals(""))
            {
                LogHelper.e("Query locked / unlocked", "via scan");
                if (bledevice.getAdvData().getLockStatus().state == Linka.STATE_LOCKED) // locked
                {
                    successCallbacks.onQueryLocked();
                    queryPending = false;
                }
                else if (bledevice.getAdvData().getLockStatus().state == Linka.STATE_UNLOCKED) // unlocked
                {

                    successCallbacks.onQueryUnlocked();
                    queryPending = false;
                }

                if (lockController != null && lockController.getLinka() != null)
                {
                    lockController.getLinka().updateBatteryPercent(bledevice.getAdvData().getBatteryPercent());
                    lockController.getLinka().recordLockActivity(bledevice.getAdvData().getLockStatus().state);
                }

            }
            else if(bledevice.getAdvData().getLockStatus().state == Linka.STATE_UNLOCKING // unlocking
                    && pendingCommand.equals("unlock")
                    && startedNotified)
            {
                // Fires only while startedNotified is still set from scan start, so at most once
                // per scan. Both this branch and the locking branch set unlockStartedFlag.
                successCallbacks.onUnlockStarted();
                unlockStartedFlag = true;
                startedNotified = false;

            }
            else if (bledevice.getAdvData().getLockStatus().state == Linka.STATE_LOCKING // locking
                    && pendingCommand.equals("lock")
                    && startedNotified)
            {
                successCallbacks.onLockStarted();
                unlockStartedFlag = true;
                startedNotified = false;
            }
        }
        // Set after both first-time blocks above have run, so only the first advert of a scan
        // connects and sends a quick command.
        deviceFound = true;
    }

    /**
     * Stops whichever scanner the API level started. With success false, which only the scan
     * timeout passes, it also logs the error, reports it and clears active.
     */
    private void stopBluetoothScan(boolean success) {
        LogHelper.e("scanLeDevice", "onStopBluetoothScan");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothAdapter != null && leScanCallback != null ) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }else{
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner !=null && scanCallback != null){
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
        if(!success)
        {
            if(lockController != null)
            {
                LinkaMerchantActivity.saveLinkaMerchantError(lockController.getLinka(), LinkaMerchantActivity.StatusCodes.scanTimeout);
            }
            // If any device was seen, for example other locks but not this MAC, the caller gets
            // onScanTimeout; if nothing was seen at all, errorOther(SCAN_START_ERROR).
            if(!scanFoundAnyDevice)
                errorCallbacks.errorOther(ERROR_OTHER.SCAN_START_ERROR);
            else
                errorCallbacks.onScanTimeout();

            active = false;
        }
    }

    //endregion

    //region First Steps
    //apply the settings configuration of the paired lock
    void applySettings()
    {
        // Requires lockController to be set. A null configuration leaves every pending value as it
        // was, including the post-lock delay.
        SettingConfiguration settingConfiguration = lockController.settingConfiguration;

        if(settingConfiguration == null)
        {
            return;
        }

        theftDuration = settingConfiguration.theftDuration;
        theftInterval = settingConfiguration.theftInterval;
        unlockedInterval = settingConfiguration.unlockedInterval;
        lockedInterval = settingConfiguration.lockedInterval;
        statePing = settingConfiguration.statePing;
        gnssFilter = settingConfiguration.gnssFilter;
        gnssMode = settingConfiguration.gnssMode;
        loopControl = settingConfiguration.loopControl;
        motorSpeed = settingConfiguration.motorSpeed;
        // A lockWithMovement of -1 becomes 0, so a threshold is always written on connect.
        unlockedBumpThreshold = settingConfiguration.lockWithMovement == -1 ? 0 : settingConfiguration.lockWithMovement;
        disconnectedLock = settingConfiguration.disconnectedLock;
        unlockBattery = settingConfiguration.unlockBattery;
        fullGps = settingConfiguration.fullGps;
        lockBattery = settingConfiguration.lockBattery;
        volume = settingConfiguration.volume;
        gnssMode = settingConfiguration.gnssMode;
        modemType = settingConfiguration.modemType;
        sleepBattery = settingConfiguration.sleepBattery;
        periodAInterval = settingConfiguration.periodAInterval;
        periodBInterval = settingConfiguration.periodBInterval;
        periodAStart = settingConfiguration.periodAStart;
        periodBStart = settingConfiguration.periodBStart;
        assistNow = settingConfiguration.assistNow;
        networkCode = settingConfiguration.networkCode;
        unlockedMovement = settingConfiguration.unlockedMovement;
        gpsOffBatteryPercent = settingConfiguration.gpsOffBatteryPercent;
        unlockedDuration = settingConfiguration.unlockedDuration;

        longPostLockDelay = false;

        // With loop control 8, or motor speed 99, the long delay is chosen; any other combination
        // clears it.
        if (loopControl == loopControlTypeA || loopControl == loopControlTypeB || motorSpeed == motorSpeedTypeA || motorSpeed == motorSpeedTypeB)
        {
            longPostLockDelay = true;
        }

        if (longPostLockDelay){
            // This value is later passed to postDelayed as milliseconds, so 4000 delays the
            // automatic disconnect by four seconds and 0 runs it on the next handler turn.
            lockController.PostLockDelaySeconds = 4000;
        }
        else{
            lockController.PostLockDelaySeconds = 0;
        }

        // Filled from the server only when the caller has not set a value, so a caller's setting
        // is not overwritten.
        if (write_setting_audio == -1) {
            write_setting_audio = settingConfiguration.audio;
        }

        if (write_setting_locked_sleep == -1) {
            write_setting_locked_sleep = settingConfiguration.lockedSleep;
        }
        if (write_setting_unlocked_sleep == -1) {
            write_setting_unlocked_sleep = settingConfiguration.unlockedSleep;
        }

    }

    /**
     * Shared by both pairing methods; onDisconnect and each pairing outcome remove
     * pairingTimeoutTask from it.
     */
    Handler pairingHandler = new Handler();
    /**
     * Armed for 15 s when pairing starts and cancelled on a reported failure or success, or by
     * onDisconnect. Because it clears active, a success callback arriving later returns early.
     */
    Runnable pairingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            errorCallbacks.pairTimeout();
            active = false;
        }
    };
    String errorDetail;

    //pairing with the mac address
    void pairByMacAddress(String macAddress) {
        LogHelper.e("tryPreparePairingUp", "start pairing up");
        // Arms the 15 s pairing timeout; the failure branch, successCallback and onDisconnect
        // remove it.
        pairingHandler.postDelayed(pairingTimeoutTask, 15000L);
        Linka.mlinkaDao.init();
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(macAddress,
                new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
                    @Override
                    public void progressCallback(boolean progressing, int phase) {
                        if (phase == 0)
                            LogHelper.e("Pairng", "registering access keys");
                        else if (phase == 1)
                            LogHelper.e("Pairing", "Pairing up Lock");
                        // Progress callbacks
                    }

                    @Override
                    public void callback(Linka linkaDef, boolean success, boolean networkAccess, int code) {
                        LogHelper.e("tryPairingUp", "failure");
                        // Only a failure with network access is handled here. Any other
                        // combination does nothing in this callback, so a failure without network
                        // access ends only when the 15 s timeout runs.
                        if (!success && networkAccess) {
                            LogHelper.e("tryPairingUp", "failure");
                            // Code 504 goes to errorInvalidAccessToken and -1 to errorInternetOff.
                            // The listed codes get fixed messages through errorMacAddress, which
                            // errorDetail also keeps, and any other code gets "Error " plus the
                            // number, so 500 gives "Error 500".
                            if (code == 504) {
                                errorCallbacks.errorInvalidAccessToken();
                            }else if(code == 506 || code == 507 || code == 404)
                            {
                                errorDetail = "Unable to find Lock";
                                errorCallbacks.errorMacAddress("Unable to find Lock");

                            }else if(code == 516)
                            {
                                errorDetail = "Lock owned by another merchant";
                                errorCallbacks.errorMacAddress("Lock owned by another merchant");
                            }
                            else if(code == 600)
                            {
                                errorDetail = "Lock number does not exist";
                                errorCallbacks.errorMacAddress("Lock number does not exist");
                            }
                            else if(code == 601)
                            {
                                errorDetail = "Pairing Timeout. Unable to connect to lock";
                                errorCallbacks.errorMacAddress("Pairing Timeout. Unable to connect to lock");
                            }
                            else if(code == 604)
                            {
                                errorDetail = "Lock is a consumer lock";
                                errorCallbacks.errorMacAddress("Lock is a consumer lock");
                            }
                            else if(code == -1)
                            {
                                errorCallbacks.errorInternetOff();

                            }else {
                                errorCallbacks.errorMacAddress("Error " + code);
                            }
                            LogHelper.e("tryPairingUp", "failure1");
                            // Cancels the timeout and clears active so a new attempt can start.
                            pairingHandler.removeCallbacks(pairingTimeoutTask);
                            active = false;

                        }
                    }

                    @Override
                    public void successCallback(LockController lockController) {

                        // Returns when the timeout or onDisconnect has already ended the attempt,
                        // so a late success does not start a scan.
                        if (!active)			// Abort early if no longer active
                            return;



                        if(LockConnectionService.this.macAddress.isEmpty()){
                            LockConnectionService.this.macAddress = lockController.getLinka().lock_mac_address;
                        }

                        // Published in LocksController.currentLockController, which
                        // initLockController reads back after the scan finds the lock.
                        LocksController.currentLockController = lockController;
                        LockConnectionService.this.lockController = lockController;
                        LockConnectionService.this.lockController.isCRCFactoryReset = false;
                        // Starts the session with an empty encrypted settings queue and a cleared
                        // factory-reset flag, so flags from an earlier session do not trigger the
                        // key-clear path.
                        LockConnectionService.this.lockController.emptyEncryptedSettingsQueue();
                        // Runs before the scan, so the pending setting values are ready when
                        // initLockController writes them after connecting.
                        applySettings();
                        LogHelper.e("Maaarlooo", String.valueOf(LockConnectionService.this.lockController));

                        successCallbacks.onPairingSuccess();

                        startScanning();
                        // SCAN FOR ADVERT DATA AT THIS POINT AND PROCEED WITH CONNECTING TO LINKA AND CARRY OUT REQUESTED ACTION

                        pairingHandler.removeCallbacks(pairingTimeoutTask);
                    }
                });
    }


    //pairing with lock number
    void pairByLockNumber(int lockNumber) {
        LogHelper.e("tryPreparePairingUp", "start pairing up");
        pairingHandler.postDelayed(pairingTimeoutTask, 15000L);
        Linka.mlinkaDao.init();
        // Same flow as pairByMacAddress, but the server looks the lock up by number, with the same
        // failure mapping and timeout.
        LinkaMerchantAPIServiceImpl.pairUpWithLockNumber(lockNumber,
                new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
                    @Override
                    public void progressCallback(boolean progressing, int phase) {
                        if (phase == 0)
                            LogHelper.e("Pairng", "registering access keys");
                        else if (phase == 1)
                            LogHelper.e("Pairing", "Pairing up Lock");
                        // Progress callbacks
                    }

                    @Override
                    public void callback(Linka linkaDef, boolean success, boolean networkAccess, int code) {
                        LogHelper.e("tryPairingUp", "failure");
                        if (!success && networkAccess) {
                            LogHelper.e("tryPairingUp", "failure");
                            if (code == 504) {
                                errorCallbacks.errorInvalidAccessToken();
                            }else if(code == 506 || code == 507 || code == 404)
                            {
                                errorDetail = "Unable to find Lock";
                                errorCallbacks.errorMacAddress("Unable to find Lock");

                            }else if(code == 516)
                            {
                                errorDetail = "Lock owned by another merchant";
                                errorCallbacks.errorMacAddress("Lock owned by another merchant");
                            }
                            else if(code == 600)
                            {
                                errorDetail = "Lock number does not exist";
                                errorCallbacks.errorMacAddress("Lock number does not exist");
                            }
                            else if(code == 601)
                            {
                                errorDetail = "Pairing Timeout. Unable to connect to lock";
                                errorCallbacks.errorMacAddress("Pairing Timeout. Unable to connect to lock");
                            }
                            else if(code == 604)
                            {
                                errorDetail = "Lock is a consumer lock";
                                errorCallbacks.errorMacAddress("Lock is a consumer lock");
                            }
                            else if(code == -1)
                            {
                                errorCallbacks.errorInternetOff();

                            }else {
                                errorCallbacks.errorMacAddress("Error " + code);
                            }
                            LogHelper.e("tryPairingUp", "failure1");
                            pairingHandler.removeCallbacks(pairingTimeoutTask);
                            active = false;
                        }
                    }

                    @Override
                    public void successCallback(LockController lockController) {


                        if (!active)			// Abort early if no longer active
                            return;

                        // startConnecting cleared macAddress for lock-number pairing, so the
                        // paired lock's address is taken here; without it no scanned advert would
                        // match.
                        if(macAddress.isEmpty()){
                            macAddress = lockController.getLinka().lock_mac_address;
                        }

                        LocksController.currentLockController = lockController;
                        LockConnectionService.this.lockController = lockController;
                        LockConnectionService.this.lockController.emptyEncryptedSettingsQueue();
                        LockConnectionService.this.lockController.isCRCFactoryReset = false;

                        applySettings();
                        LogHelper.e("Maaarlooo", macAddress);



                        successCallbacks.onPairingSuccess();

                        startScanning();
                        // SCAN FOR ADVERT DATA AT THIS POINT AND PROCEED WITH CONNECTING TO LINKA AND CARRY OUT REQUESTED ACTION

                        pairingHandler.removeCallbacks(pairingTimeoutTask);

                    }
                });
    }
    //endregion

    //region init Lock Controller
    //init lock controller: attaches the listeners and writes the pending settings
    private void initLockController()
    {
        LogHelper.e("initialiseLockControler", "start");
        // Uses the controller that pairing success published. The listeners set below replace any
        // that an earlier session left on it.
        lockController = LocksController.currentLockController;

        lockController.setOnRefreshListener(new LockController.OnRefreshListener() {
            @Override
            public void onRefresh(LockController lockController) {
                LogHelper.e("onRefresh", "onRefresh");
            }

            @Override
            public void onRefreshSettings(LockController lockController) {
                LogHelper.e("onRefreshSettings", "onRefreshSettings");
            }
        });

        lockController.setConnectionManager(new LockController.LinkaBLEConnectionManager() {
            @Override
            public void onConnect(LockController mLockController) {
                lockConnected = mLockController.getLinka().isConnected;
                LogHelper.e("onConnect", "onConnect");

                // With the link up, adverts are no longer needed, so the stop timer is removed and
                // scanning ends now.
                stopScanHandler.removeCallbacks(stopScanTask);

                stopBluetoothScan(true);

            }

            @Override
            public void onLostConnection(LockController mLockController) {
                LogHelper.e("onLostConnection", "onLostConnection");
                // Only an active session reports the loss. After onDisconnect, doFwUpgrade or
                // beginDebugLockLog has cleared active, a disconnect passes silently.
                if(active) {
                    LinkaMerchantActivity.saveLinkaMerchantError(mLockController.getLinka(), LinkaMerchantActivity.StatusCodes.unexpectedDisconnect);
                    errorCallbacks.errorUnexpectedDisconnect();

                    onDisconnect();
                    disconnectHandler.removeCallbacks(connectionTimeoutTask);
                }
            }

            @Override
            public void onReadRSSI(LockController mLockController, int rssi) {
                lastRssi = rssi;
                lockedState = mLockController.getLinka().isLocked;

                LogHelper.e("onReadRSSI", "onReadRSSI");
            }

            @Override
            public void onSettled(LockController mLockController) {
                LogHelper.e("onSettled", "onSettled");

                // Only opens the gates; the lock or unlock itself is issued by the next status
                // packet, in onFetchLockStatusPacket.
                successCallbacks.onConnected();

                lockController.DisableAutomaticDisconnect = LockConnectionService.this.DisableAutomaticDisconnect;


                connectionSettled = true;
                canUnlock = true;

            }
        });

        lockController.setCommunicationManager(new LockController.LinkaBLECommunicationManager() {
            @Override
            public void onFetchLockStatusPacket(LockController mLockController, LockStatusPacket packet) {
                // The first packet of a session serves as its own previous packet. A TIMEOUT
                // reason is therefore reported only when it differs from the previous packet's
                // reason: the first TIMEOUT after another reason raises the error, and repeated
                // ones do not.
                LockStatusPacket previousPacket = packet; // set by default, can change later

                if (lockStatusPacket != null)
                    previousPacket = lockStatusPacket;

                LogHelper.e("FetchLockStatusPacket", "FetchLockStatusPacket");

                lockStatusPacket = packet;

                // Any status packet counts as proof of a working connection and cancels the 20 s
                // connection timeout.
                disconnectHandler.removeCallbacks(connectionTimeoutTask);

                LogHelper.e("fetchlockstate", "" + lockStatusPacket.GetLockState());

                // The branches below compare this text with "Locked", "Unlocked", "Locking" and
                // "Unlocking", so they depend on the lock state's toString output.
                String status = packet.GetLockState().toString();

                LogHelper.e(pendingCommand, status + connectionSettled);
                LogHelper.e("Canlunlock", canUnlock + " query " + queryPending + " command " + commandInProgress);

                LogHelper.e("Marlo", TransitionReasons.describe(packet.mTransitionReason));

                if (lockStatusPacket.GetBatteryVoltage() != 0d) // batt voltage will be recent
                {
                    successCallbacks.onBatteryPercent(lockStatusPacket.GetBatteryPercent());
                }

                // A jam is retried by locking again. jamRetries goes from 0 to 5 over five
                // retries, and the sixth jam packet disconnects and reports errorLockJam.
                if (packet.mTransitionReason == TransitionReasons.JAM) // make sure unit isn't jammed
                {
                    if (jamRetries >= 5) {
                        onDisconnect();
                        LogHelper.e("jam", "jam");
                        LinkaMerchantActivity.saveLinkaMerchantError(mLockController.getLinka(),LinkaMerchantActivity.StatusCodes.lockJam);
                        errorCallbacks.errorLockJam();
                    } else {
                        LinkaMerchantActivity.saveLinkaMerchantActivity(mLockController.getLinka(), LinkaMerchantActivity.LinkaActivityType.isLockJam);
                        lockController.doLock();
                        ++jamRetries;
                    }
                } else if (lockStatusPacket.mTransitionReason == TransitionReasons.UNLOCK_JAM) {
                    // An unlock jam is retried the same way. When the retries run out, canUnlock
                    // is set again and the counter is reset before reporting.
                    if (jamRetries >= 5) {
                        canUnlock = true;
                        LinkaMerchantActivity.saveLinkaMerchantError(mLockController.getLinka(),LinkaMerchantActivity.StatusCodes.unlockJam);
                        errorCallbacks.errorLockJam();
                        onDisconnect();
                        jamRetries = 0;
                        // error jammed
                    } else {
                        LinkaMerchantActivity.saveLinkaMerchantActivity(mLockController.getLinka(), LinkaMerchantActivity.LinkaActivityType.isUnlockJam);
                        lockController.doUnlock();
                        ++jamRetries;
                    }
                }

                LogHelper.e("status", status);

                // canUnlock is true only between onSettled and unlockNow, so the unlock is sent
                // once per settled connection.
                if (pendingCommand.equals("unlock") && canUnlock) {
                    LogHelper.e("unlock", "canunlock");
                    unlockNow();
                    successCallbacks.onUnlockStarted();
                } else if (pendingCommand.equals("lock") && connectionSettled && !status.equals("Unlocking")) {
                    LogHelper.e("lock", "canLock");

                    lockNow();
                    successCallbacks.onLockStarted();

                }

                // A query is answered by the first packet in a locked or unlocked state, and the
                // state is recorded on the lock.
                if (status.equals("Unlocked") && queryPending) {
                    LogHelper.e("unlocked", "onQueryUnlocked");
                    successCallbacks.onQueryUnlocked();
                    queryPending = false;
                    if (lockController != null && lockController.getLinka() != null)
                    {
                        lockController.getLinka().recordLockActivity(Linka.STATE_UNLOCKED);
                    }
                } else if (status.equals("Locked") && queryPending) {
                    LogHelper.e("locked", "onQueryLocked");
                    successCallbacks.onQueryLocked();
                    queryPending = false;
                    if (lockController != null && lockController.getLinka() != null)
                    {
                        lockController.getLinka().recordLockActivity(Linka.STATE_LOCKED);
                    }
                } else if (status.equals("Unlocked") && lockStatusPacket.mTransitionReason == TransitionReasons.LIMIT_SWITCH && commandInProgress && pendingCommand.equals("unlock")) {
                    LogHelper.e("linka_unlocked", "success");
                    disconnectHandler.removeCallbacks(connectionTimeoutTask);

                    stopScanHandler.removeCallbacks(stopScanTask);
                    pendingCommand = "";
                    successCallbacks.onUnlock();

                    commandInProgress = false;

                    // Disconnects after the post-command delay from applySettings unless automatic
                    // disconnect is disabled; in that case the session stays open and
                    // onQueryUnlocked reports the new state.
                    if(!DisableAutomaticDisconnect) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDisconnect();
                            }
                        }, lockController.PostLockDelaySeconds);
                    }else {
                        successCallbacks.onQueryUnlocked();
                    }
                } else if (status.equals("Locked") && lockStatusPacket.mTransitionReason == TransitionReasons.LIMIT_SWITCH && commandInProgress && pendingCommand.equals("lock")) {
                    LogHelper.e("linka_locked", "success");

                    disconnectHandler.removeCallbacks(connectionTimeoutTask);

                    stopScanHandler.removeCallbacks(stopScanTask);
                    pendingCommand = "";
                    connectionSettled = false;
                    commandInProgress = false;
                    successCallbacks.onLock();

                    if(!DisableAutomaticDisconnect) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onDisconnect();
                            }
                        }, lockController.PostLockDelaySeconds);
                    }else {
                        successCallbacks.onQueryLocked();
                    }
                } else if (status.equals("Unlocked") && pendingCommand.equals("unlock") && lockStatusPacket.mTransitionReason == TransitionReasons.TIMEOUT && previousPacket.mTransitionReason != TransitionReasons.TIMEOUT) {
                    LinkaMerchantActivity.saveLinkaMerchantError(mLockController.getLinka(),LinkaMerchantActivity.StatusCodes.unlockingTimeout);
                    errorCallbacks.errorUnlockingTimeout();
                    // error unlock timeout
                } else if (pendingCommand.equals("lock") && lockStatusPacket.mTransitionReason == TransitionReasons.TIMEOUT && previousPacket.mTransitionReason != TransitionReasons.TIMEOUT) {
                    LinkaMerchantActivity.saveLinkaMerchantError(mLockController.getLinka(),LinkaMerchantActivity.StatusCodes.lockingTimeout);
                    errorCallbacks.errorLockingTimeout();
                    // error lock timeout
                } else if (packet.toString().contains("reason Stall") && lockRequested) {
                    LogHelper.e("linka_locked", "fail");

                    canUnlock          = false;
                    connectionSettled   = false;
                    commandInProgress   = false;
                    lockRequested = false;
                    LinkaMerchantActivity.saveLinkaMerchantError(mLockController.getLinka(),LinkaMerchantActivity.StatusCodes.lockStall);
                    errorCallbacks.errorLockStall();
                    // error motor stall

                } else if (status.equals("Unlocking") && !packet.toString().contains("reason Stall")) { // we are in state unlocking but no command is in progress
                    if (!commandInProgress && !queryPending) {
                        LogHelper.e(logTag, "double press setting unlock ");
                        commandInProgress = true;
                        pendingCommand = "unlock";
                    }
                    disconnectHandler.removeCallbacks(connectionTimeoutTask);
                } else if (status.equals("Locking")) { // we are in state locking but no command is in progress
                    if (!commandInProgress && !queryPending) {
                        LogHelper.e(logTag, "double press setting lock ");
                        commandInProgress = true;
                        pendingCommand = "lock";
                    }
                    disconnectHandler.removeCallbacks(connectionTimeoutTask);

                }

                // When the controller has flagged a factory reset, the server is asked to clear
                // the lock's keys.
                if(lockController != null && lockController.isCRCFactoryReset)
                {
                    LogHelper.e(logTag, "isCRCFactoryReset Force key clear server!");
                    clearKeysServer();
                }

                if(mLockController.shouldSendCRCMismatchNotifacation)
                {
                    LogHelper.e(logTag, "shouldSendCRCMismatchNotifacation fix keys with crc " + mLockController.lockD2crc);
                    // The flag is cleared before the request, so the key fix is sent only once per
                    // mismatch.
                    mLockController.shouldSendCRCMismatchNotifacation = false;
                    fixKeysServer(Integer.toString(mLockController.lockD2crc));
                }


                // The caller gets the raw packet only after all internal handling of it has
                // finished.
                LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                if(null != stat) {
                    stat.onLockStatusPacket(packet);
                }
            }

            @Override
            public void onFetchLockSettingsPacket(LockController mLockController, LockSettingPacket settingPacket) {
                LogHelper.e("FetchLockSettingsPacket", "FetchLockSettingsPacket");

                //locked sleep setting
                if (settingPacket.settingIndex() == LockCommandSender.SETTING_LOCK_SLEEP)
                {
                    LogHelper.e("locked sleep", "" + settingPacket.value());
                    LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                    if(null != stat) {
                        stat.onReadSettingLockedSleep(settingPacket.value());
                    }
                }

                //unlocked sleep setting
                if (settingPacket.settingIndex() == LockCommandSender.SETTING_UNLOCKED_SLEEP)
                {
                    LogHelper.e("unlocked sleep", "" + settingPacket.value());
                    LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                    if(null != stat) {
                        stat.onReadSettingUnlockedSleep(settingPacket.value());
                    }
                }

                //pac setting
                if (settingPacket.settingIndex() == LockCommandSender.SETTING_PAC)
                {
                    LogHelper.e("pac", "" + settingPacket.value());
                    LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                    if(null != stat) {
                        stat.onReadSettingPac(settingPacket.value());
                    }
                }

                //setting audio
                if (settingPacket.settingIndex() == LockCommandSender.SETTING_AUDIO)
                {
                    LogHelper.e("audio", "" + settingPacket.value());
                    LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                    if(null != stat) {
                        stat.onReadSettingAudio(settingPacket.value());
                    }
                }

                //airplane mode setting
                if (settingPacket.settingIndex() == 83)
                {
                    LogHelper.e("gps off setting", "" + settingPacket.value());
                    LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                    if(null != stat) {
                        // A value of 100 reads as airplane mode on, matching the 100 that
                        // setWrite_airplane_mode writes; any other value, such as 10, reads as
                        // off.
                        boolean airplaneModeOn = (settingPacket.value() == 100);
                        stat.onReadAirplaneMode(airplaneModeOn);
                    }
                }

                //keyfob setting
                if (settingPacket.settingIndex() == LockCommandSender.SETTING_KEYFOB_MAC)
                {
                    LogHelper.e("keyfob", "" + settingPacket.value());
                    // The keyfob comes as a long value and is turned into a MAC string before it
                    // is reported.
                    String assigned_keyfob = (LockController.keyfobMacFromInt(settingPacket.longValue()));
                    LockStatusCallback stat = lockStatusCallback; // reference to our callbacks
                    if(null != stat) {
                        stat.onReadSettingKeyfob(assigned_keyfob);
                    }
                }
            }

            @Override
            public void onFetchLockContextPacket(LockController mLockController, LockContextPacket packet) {
                lockContextPacket = packet;
                LogHelper.e("onFetchLockContext", "onFetchLockContextPacket");
            }

            @Override
            public void onFetchLockInfoPacket(LockController mLockController, LockInfoPacket packet) {
                lockInfoPacket = packet;
                LogHelper.e("onFetchLockInfo", "onFetchLockInfo");

            }

            @Override
            public void onFetchLockTamperWarning(LockController mLockController, LockStatusPacket packet) {
                LogHelper.e("", "");
            }

            @Override
            public void onFetchLockBatteryLowWarning(LockController mLockController, LockStatusPacket packet) {
                LogHelper.e("", "");

            }

            @Override
            public void onFetchLockBatteryCriticallyLowWarning(LockController mLockController, LockStatusPacket packet) {
                LogHelper.e("linka","low battery");
            }

            // Always clears commandInProgress. When an advert already showed the lock moving, the
            // error is neither saved nor reported.
            @Override
            public void onFetchLockingBlockedError() {
                commandInProgress = false;
                if (unlockStartedFlag)
                    return;
                // abort early if unlock in progress

                if(lockController != null)
                {
                    LinkaMerchantActivity.saveLinkaMerchantError(lockController.getLinka(), LinkaMerchantActivity.StatusCodes.lockBlocked);
                }
                errorCallbacks.errorLockBlock();
            }
        });

        // Reads are queued before any writes, and the PAC answer reaches onReadSettingPac.
        lockController.doReadActuations();

        lockController.doReadPAC();

        // Each pending value is written once and reset to -1, so a later connection writes it
        // again only if a setter or applySettings has set it.
        if (write_setting_locked_sleep != -1) {
            lockController.doWriteLockSleep(write_setting_locked_sleep);
            write_setting_locked_sleep = -1;
        }

        if (write_setting_unlocked_sleep != -1) {
            lockController.doWriteUnlockedDisconnectedSleep(write_setting_unlocked_sleep);
            write_setting_unlocked_sleep = -1;
        }

        if (write_setting_audio != -1) {
            lockController.doWriteAudioSetting(write_setting_audio);
            write_setting_audio = -1;
        }

        //device settings from server

        //pac setting
        if (write_setting_pac != -1) {
            lockController.doWritePAC(write_setting_pac);
            write_setting_pac = -1;
        }
        if (gpsOffBatteryPercent != -1) {
            lockController.doWriteGpsOffBattery(gpsOffBatteryPercent);
            gpsOffBatteryPercent = -1;
        }
        if (unlockedMovement != -1) {
            lockController.doWriteUnlockedMovement(unlockedMovement);
            unlockedMovement = -1;
        }
        if (networkCode != -1) {
            lockController.doWriteNetworkCode(networkCode);
            networkCode = -1;
        }
        if (unlockedDuration != -1) {
            lockController.doWriteUnlockDuration(unlockedDuration);
            unlockedDuration = -1;
        }

        if (loopControl != -1) {
            lockController.doWriteLoopControl(loopControl);
            loopControl = -1;
        }
        if (statePing != -1) {
            lockController.doWriteStatePing(statePing);
            statePing = -1;
        }
        if (lockedInterval != -1) {
            lockController.doWriteLockedPing(lockedInterval);
            lockedInterval = -1;
        }
        if (unlockedInterval != -1) {
            lockController.doWriteUnlockedPing(unlockedInterval);
            unlockedInterval = -1;
        }
        if (gnssMode != -1) {
            lockController.doWriteGpsMode(gnssMode);
            gnssMode = -1;
        }
        if (gnssFilter != -1) {
            lockController.doWriteGnssFilter(gnssFilter);
            gnssFilter = -1;
        }
        if (theftDuration != -1) {
            lockController.doWriteTheftDuration(theftDuration);
            theftDuration = -1;
        }
        if (theftInterval != -1) {
            lockController.doWriteTheftInterval(theftInterval);
            theftInterval = -1;
        }
        if (periodAInterval != -1) {
            lockController.doWritePeriodAInterval(periodAInterval);
            periodAInterval = -1;
        }
        if (periodBInterval != -1) {
            lockController.doWritePeriodBInterval(periodBInterval);
            periodBInterval = -1;
        }
        if (periodAStart != -1) {
            lockController.doWritePeriodAStart(periodAStart);
            periodAStart = -1;
        }
        if (periodBStart != -1) {
            lockController.doWritePeriodBStart(periodBStart);
            periodBStart = -1;
        }
        if (assistNow != -1) {
            lockController.doWriteAssistNow(assistNow);
            assistNow = -1;
        }
        if (sleepBattery != -1) {
            lockController.doWriteSleepBattery(sleepBattery);
            sleepBattery = -1;
        }
        if (disconnectedLock != -1) {
            lockController.doWriteDisconnectedLock(disconnectedLock);
            disconnectedLock = -1;
        }
        if (unlockedBumpThreshold != -1)
        {
            lockController.doSetUnlockedBumpThreshold(unlockedBumpThreshold);
            unlockedBumpThreshold = -1;
        }
        if (fullGps != -1) {
            lockController.doWriteFullGps(fullGps);
            fullGps = -1;
        }
        if (modemType != -1) {
            lockController.doWriteModemType(modemType);
            modemType = -1;
        }
        if (gnssMode != -1) {
            lockController.doWriteGnssMode(gnssMode);
            gnssMode = -1;
        }
        if (lockBattery != -1) {
            lockController.doWriteLockBattery(lockBattery);
            lockBattery = -1;
        }
        if (unlockBattery != -1) {
            lockController.doWriteUnlockBattery(unlockBattery);
            unlockBattery = -1;
        }
        if (ipAddress != -1) {
            lockController.doWriteIpAddr(ipAddress);
            ipAddress = -1;
        }
        if (volume != -1) {
            lockController.doWriteVolume(volume);
            volume = -1;
        }
        if (motorSpeed != -1) {
            lockController.doWriteLeoSpeed(motorSpeed);
            motorSpeed = -1;
        }
        if (remoteCommands != -1) {
            lockController.doWriteRemoteCommands(remoteCommands);
            remoteCommands = -1;
        }
        if (autolock != -1) {
            lockController.doWriteAutolock(autolock);
            autolock = -1;
        }

    }


    /**
     * Returns false until a status packet has arrived in this session. Otherwise it looks for
     * "TETHER" in what StateFlags.parse returns for the packet's flags.
     */
    public boolean isTether()
    {
        if(lockStatusPacket == null)
        {
            return false;
        }
        return StateFlags.parse(lockStatusPacket.GetStateFlags()).contains("TETHER");
    }
    /**
     * Same as isTether, but looking for "Charging"; false before the first status packet.
     */
    public boolean isCharging()
    {
        if(lockStatusPacket == null)
        {
            return false;
        }
        return StateFlags.parse(lockStatusPacket.GetStateFlags()).contains("Charging");
    }
    //connect to the device and initialise the lock controller
    private void connectDevice() {
        LogHelper.e("onConnect", "onConnect1");
        // Without a paired controller nothing is connected, and no connection timeout is armed.
        if(lockController == null)
        {
            return;
        }
        LogHelper.e("onConnect", "onConnect");
        disconnectHandler.postDelayed(connectionTimeoutTask, 20000);
        // The listeners are attached before doConnectDevice, so the connect and settle reports
        // reach this object.
        initLockController();
        lockController.doConnectDevice();

        lockController.DisableAutomaticDisconnect = DisableAutomaticDisconnect;
    }
    /**
     * Only a pending unlock sends the server request, alongside the BLE connection. The response
     * is passed to check, an error is ignored, and the BLE path carries on either way.
     */
    private void sendRemoteUnlock() {
        LogHelper.e("remote_sdk_command", "onConnect1");
        if(lockController == null)
        {
            return;
        }
        LogHelper.e("remote_sdk_command", "onConnect");
        if (!pendingCommand.equals("lock"))
        {
            if(pendingCommand.equals("unlock")){
                LinkaMerchantAPIServiceImpl.sdk_remote_unlock(lockController.getLinka(), new ResponseCallback<LinkaMerchantAPIServiceResponse>() {
                    @Override
                    public void onResponse(Response<LinkaMerchantAPIServiceResponse> responseResponse) {
                        LinkaMerchantAPIServiceImpl.check(responseResponse, false, null);
                    }
                    @Override
                    public void onError(int statusCode, String error) {
                    }
                });
            }
        }
    }

    public interface KeyfobCallback {
        void onSuccess();
        void onError(int errorCode);
    }

    /**
     * Needs a 12-character raw MAC address without separators. Any other length reports error 21
     * to the delegate, and a session that is not active and connected reports 24.
     */
    public void assignKeyfob(String rawMac, final KeyfobCallback delegate)
    {
        String formattedMac = "";
        boolean valid = false;

        if (rawMac.length() != 12)
        {
            valid = false;
        }
        else
        {
            // For "A1B2C3D4E5F6" the result is "A1:B2:C3:D4:E5:F6".
            formattedMac  = rawMac.substring(0,2) + ":"
                    + rawMac.substring(2,4) + ":"
                    + rawMac.substring(4,6) + ":"
                    + rawMac.substring(6,8) + ":"
                    + rawMac.substring(8,10) + ":"
                    + rawMac.substring(10,12);
            valid = true;
        }

        if (!valid)
        {
            if (null != delegate)
            {
                delegate.onError(21);
            }
            return;
        }

        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            // The controller handles the lookup and reports the result to the same delegate.
            lockController.findKeyfobInDb(formattedMac, delegate);
        }
        else
        {
            if (null != delegate)
            {
                delegate.onError(24);
            }
        }
    }

    /**
     * Returns true once the revoke has been sent to the lock and to the server, without waiting
     * for a reply; returns false when no connected session exists.
     */
    public boolean unassignKeyfob()
    {
        if(active && lockController != null && lockController.getLinka().isConnected)
        {
            lockController.revokeKeyfob();
            LinkaMerchantAPIServiceImpl.keyfob_revoke(lockController.getLinka().lock_mac_address, null);
            return true;
        }
        return false;
    }



    //disconnect from linka
    public void onDisconnect()
    {
        // Resets the session flags and the three attempt timers even when no controller exists, so
        // a new attempt can start.
        queryPending = false;
        commandInProgress = false;
        active = false;
        pendingCommand = "";
        lockRequested = true;
        jamRetries = 0;
        disconnectHandler.removeCallbacks(connectionTimeoutTask);
        pairingHandler.removeCallbacks(pairingTimeoutTask);
        scanHandler.removeCallbacks(scanTimeoutTask);
        if(lockController == null)
        {
            return;
        }
        LogHelper.e(logTag, "onDisconnect");
        // Clears queued settings before disconnecting. The controller is released, so every later
        // command method returns early until the next pairing.
        lockController.emptyEncryptedSettingsQueue();
        lockController.doDisconnectDevice();
        lockController.deinitialize();
        lockController = null;
        stopBluetoothScan(true);




    }

    /**
     * Sends the unlock and clears canUnlock so the status handler does not send it again.
     */
    private void unlockNow() {
        if(lockController == null)
        {
            return;
        }
        pendingCommand = "unlock";

        lockController.doUnlock();

        lockController.DisableAutomaticDisconnect = DisableAutomaticDisconnect;

        canUnlock = false;
    }

    /**
     * Sets the command state and clears connectionSettled before sending, so the status handler
     * does not send a second lock.
     */
    private void lockNow() {
        if(lockController == null)
        {
            return;
        }
        pendingCommand = "lock";
        lockRequested = true;
        connectionSettled = false;
        lockController.doLock();

        lockController.DisableAutomaticDisconnect = DisableAutomaticDisconnect;
    }

    /**
     * Returns the connected controller for a firmware upgrade and clears active, so a disconnect
     * during the upgrade is not reported as unexpected. It returns null when no controller exists
     * or the lock is not connected.
     */
    public LockController doFwUpgrade()
    {
        if (lockController == null)
            return null;

        if (lockController.getLinka() == null
                || !lockController.getLinka().isConnected)
            return null;

        active = false;
        queryPending = false;
        pendingCommand = "";
        lockRequested = true;
        jamRetries = 0;
        disconnectHandler.removeCallbacks(connectionTimeoutTask);
        return lockController;
    }

    /**
     * Returns null when no session holds a controller or no lock is attached to it.
     */
    public String getFwVersion()
    {
        if (lockController == null)
            return null;

        if (lockController.getLinka() == null)
            return null;

        return lockController.getLinka().fw_version;
    }

    /**
     * Like doFwUpgrade, it releases the session from the command flow, then empties the
     * controller's lock log for a new capture.
     */
    public void beginDebugLockLog()
    {
        if(lockController == null)
        {
            return;
        }

        active = false;
        queryPending = false;
        pendingCommand = "";
        lockRequested = true;
        jamRetries = 0;
        disconnectHandler.removeCallbacks(connectionTimeoutTask);

        lockController.lockLog = "";
    }

    /**
     * Returns an empty string when no controller is held.
     */
    public String getLockLog()
    {
        if(lockController == null)
        {
            return "";
        }

        return lockController.lockLog;
    }

    //reset linka
    public void factoryResetDevice(final RevocationController.FactoryResetDelegate delegate)
    {
        // Preconditions in order: a controller must exist (475), the lock must be connected (476)
        // and unlocked (477). The first one that fails is reported to the delegate.
        if(lockController == null)
        {
            delegate.onFactoryResetError(475);
            return;
        }

        if(!lockController.getLinka().isConnected)
        {
            delegate.onFactoryResetError(476);
            return;
        }

        if(!lockController.getLinka().isUnlocked)
        {
            delegate.onFactoryResetError(477);
            return;
        }

        // Clears every command gate so status packets during the reset do not start a lock or
        // unlock.
        pendingCommand = "";
        canUnlock               = false;
        connectionSettled       = false;
        lockRequested           = true;
        commandInProgress       = false;

        RevocationController.doFactoryReset(lockController.getLinka(), lockController, new RevocationController.FactoryResetDelegate() {
            /**
             * Factory reset success
             */
            @Override
            public void onFactoryResetComplete() {
                // Waits 2000 ms after success before disconnecting and telling the delegate.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnect();
                        delegate.onFactoryResetComplete();
                    }
                }, 2000);
            }

            /**
             * Factory reset error
             */
            @Override
            public void onFactoryResetError(int code) {
                delegate.onFactoryResetError(code);
            }
        });
    }

    /**
     * Resends an unlock on the existing controller and re-arms the command state. When the lock is
     * connected, onUnlockStarted is reported. Otherwise, if an advert supplied a quick command
     * code, the stop-scan timer restarts for 15 s and the quick command goes out as well.
     */
    public void tryAgainUnlock()
    {
        if(lockController == null)
        {
            return;
        }

        pendingCommand          = "unlock";
        canUnlock               = false;

        lockController.DisableAutomaticDisconnect = DisableAutomaticDisconnect;

        lockController.doUnlock();

        lockRequested = true;
        commandInProgress = true;

        if (lockController.getLinka().isConnected && successCallbacks != null)
        {
            successCallbacks.onUnlockStarted();
        }
        else if (quickCommandCode != -1)
        {
            stopScanHandler.removeCallbacks(stopScanTask);
            stopScanHandler.postDelayed(stopScanTask, scanTimeoutMillis);
            sendQuickCommand(quickCommandCode);
        }
    }

    public void tryAgainLock()
    {
        if(lockController == null)
        {
            return;
        }
        // The foreground check comes before any state change, so a background call leaves the
        // command state untouched.
        if (!isAppInForeground())
        {
            if(lockController!= null) {
                LinkaMerchantActivity.saveLinkaMerchantError(lockController.getLinka(), LinkaMerchantActivity.StatusCodes.appNotInForeground);
            }
            this.errorCallbacks.errorAppNotInForeground();
            return;
        }

        pendingCommand          = "lock";
        connectionSettled = false;
        // Resets the jam counter so the retried lock gets a full set of jam retries.
        jamRetries = 0;

        lockController.DisableAutomaticDisconnect = DisableAutomaticDisconnect;
        lockController.doLock();
        lockRequested = true;

        commandInProgress = true;

        // Same fallback as tryAgainUnlock: report the start when connected, or otherwise resend
        // the quick command from the last advert.
        if (lockController.getLinka().isConnected && successCallbacks != null)
        {
            successCallbacks.onLockStarted();
        }
        else if (quickCommandCode != -1)
        {
            stopScanHandler.removeCallbacks(stopScanTask);
            stopScanHandler.postDelayed(stopScanTask, scanTimeoutMillis);
            sendQuickCommand(quickCommandCode);
        }
    }

    /**
     * Passes 10 to the controller's siren command; does nothing without a session.
     */
    public void doSiren()
    {
        if(lockController != null)
            lockController.doSiren(10);

    }

    public void doSleep()
    {
        if(lockController != null)
            lockController.doSleep();
    }

    /**
     * Sends the airplane-mode state to the server keyed by the lock's MAC. The response goes
     * through check, and errors are ignored.
     */
    private void setDeployState(boolean deployState) {
        if(lockController == null)
        {
            return;
        }

        LinkaMerchantAPIServiceImpl.set_deploy_state(lockController.getLinka().lock_mac_address, deployState, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> responseResponse) {
                LinkaMerchantAPIServiceImpl.check(responseResponse, false, null);
            }
            @Override
            public void onError(int statusCode, String error) {
            }
        });
    }

    /**
     * Called when the controller flags a factory reset. When the server accepts, the caller gets
     * ERROR_LOCK_FACTORY_RESET and the session ends; a failed request changes nothing.
     */
    private void clearKeysServer()
    {
        if(lockController == null)
        {
            return;
        }

        LinkaMerchantAPIServiceImpl.clear_keys_server(lockController.getLinka().lock_mac_address, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> responseResponse) {
                if(LinkaMerchantAPIServiceImpl.check(responseResponse, false, null)){

                    if (errorCallbacks != null){
                        errorCallbacks.errorOther( ERROR_OTHER.ERROR_LOCK_FACTORY_RESET);
                    }
                    onDisconnect();
                }
            }
            @Override
            public void onError(int statusCode, String error) {
            }
        });
    }

    /**
     * Sends the lock's CRC for a server key fix. Either outcome ends the session: success reports
     * errorUnexpectedDisconnect, and a rejected response reports ERROR_LOCK_KEY_ISSUE.
     */
    private void fixKeysServer(String mismatchingCRC)
    {
        if(lockController == null)
        {
            return;
        }

        LinkaMerchantAPIServiceImpl.fix_keys_server(lockController.getLinka().lock_mac_address, mismatchingCRC, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> responseResponse) {
                if(LinkaMerchantAPIServiceImpl.check(responseResponse, false, null)){
                    if (errorCallbacks != null){
                        errorCallbacks.errorUnexpectedDisconnect();
                    }
                    onDisconnect();
                }
                else
                {
                    if (errorCallbacks != null){
                        errorCallbacks.errorOther( ERROR_OTHER.ERROR_LOCK_KEY_ISSUE);
                    }
                    onDisconnect();
                }
            }
            @Override
            public void onError(int statusCode, String error) {
            }
        });
    }

}
//endregion
