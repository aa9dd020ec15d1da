/*
 * Ties one Linka lock record to a Bluetooth LE GATT link and drives the lock through
 * LockCommandSender, passing lockControllerBundle with every command. Connection starts in
 * doConnectDevice. Events come back through the LockBLEGenericListener that initialize() builds
 * and registers on a LockGattUpdateReceiver, so initialize() must run before any packet is
 * handled. Status, setting, context, ack and nak events update shared flags and counters, copy
 * data into linka, and call the refresh, communication and connection listeners. Context and ack
 * events also finish activation and answer the pending packet callback. Keyfob pairing runs from
 * the merchant API lookup, through five setting writes and their acks, to a check counted in
 * status packets. deinitialize() releases the link and the receiver.
 */
package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import lockprotocol.CommandResult;
import lockprotocol.GattEventType;
import lockprotocol.KeyHashUtil;
import lockstatus.TransitionReasons;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.AuthState;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket.LockState;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.SettingConfiguration;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LockConnectionService;
import com.pritazo.linkaapikit.module.model.RevocationController;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the connection and protocol state for one lock. Its Handlers are built with the
 * no-argument constructor, which binds them to the constructing thread's Looper, so an instance
 * must be created on a thread that has one.
 */
public class LockController implements Serializable {

    /**
     * Fetched in the constructor. isBluetoothDisconnected and isDeviceDisconnected fetch it again
     * if it is still null.
     */
    BluetoothManager bluetoothManager;
    /**
     * A fresh connect sets this to 0 and each retry adds 1. The disconnect handler stops retrying
     * once it reaches 10.
     */
    int connectAttempts = 0;

    /**
     * Posts rssiRunnable. Only the RSSI poll uses it.
     */
    private Handler handler = new Handler();

    /**
     * Keyfob id used for the merchant API lookup
     */
    String keyfobId;

    /**
     * Keyfob MAC address
     */
    BigInteger keyfobMac;

    /**
     * Asks for one RSSI reading. It does so only while a gatt and a manager exist and the link is
     * not reported disconnected. The reading arrives in onGattUpdateReadRemoteRSSI, which calls
     * scheduleRssiRead again, so the result is roughly a one-second poll loop for as long as
     * readings keep coming.
     */
    private Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (gatt != null && bluetoothManager != null && !isBluetoothDisconnected(bluetoothManager)) {
                gatt.readRemoteRssi();
            }
        }
    };


    /**
     * Removes any queued run before posting, so at most one RSSI read is pending at a time. The
     * delay is 1000 ms.
     */
    private void scheduleRssiRead() {
        cancelRssiRead();
        handler.postDelayed(rssiRunnable, 1000);
    }

    /**
     * Stops the poll loop. Called on disconnect and in deinitialize.
     */
    private void cancelRssiRead() {
        handler.removeCallbacks(rssiRunnable);
    }

    /**
     * Keyfob UUID low half
     */
    BigInteger keyfobUuidLow;

    /**
     * Keyfob UUID high half
     */
    BigInteger keyfobUuidHigh;

    /**
     * Parsed as a decimal integer from the API's major field and written as setting 100.
     */
    int keyfobMajor;

    /**
     * Parsed as a decimal integer from the API's minor field and written as setting 101.
     */
    int keyfobMinor;

    /**
     * Receives the value whenever a setting packet arrives for
     * RevocationController.FACTORY_RESET_SETTING, for example after doReadFactoryResetSetting.
     */
    RevocationController.FactoryResetCallback factoryResetCallback;

    /**
     * Holds at most one pending keyfob request. Every path that reports a result sets it to null,
     * so each request is answered once.
     */
    LockConnectionService.KeyfobCallback keyfobCallback;

    /**
     * Static, so it is shared by every instance. It is added to 100 and passed to
     * Handler.postDelayed, which counts milliseconds. A value of 2000 therefore delays the
     * automatic disconnect by 2100 ms.
     */
    public static int PostLockDelaySeconds;

    /**
     * The index passed to commandSender.activate in finishActivation.
     */
    private int settingIndexToWrite = 0x02;

    protected Linka linka; // Set this field in order to marry this instance of LINKA controller with a linka object!
    private Context context;
    private OnRefreshListener refreshListener;
    private LinkaBLECommunicationManager communicationManager;
    private LinkaBLEConnectionManager connectionManager;
    private LockCommandSender commandSender;
    private LockGattUpdateReceiver gattUpdateReceiver;
    private LockBLEGenericListener bleListener;
    private BluetoothGatt gatt;
    /**
     * Carries the gatt, the characteristics, the action queue, the MAC address, the admin key, the
     * context packet and the active and enabled flags. Every command passes it to commandSender.
     * The discovery and context handlers fill it in.
     */
    public BleLockBundle lockControllerBundle = new BleLockBundle();
    private LINKA_BLE_Service.BluetoothGattCharacteristicBundle characteristicBundle;
    private BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions;

    /**
     * Refreshed from the merchant API in finishActivation. While true, doLock sends nothing and
     * returns false.
     */
    public boolean isButtonUsedForLocking = false;

    /**
     * The previous status packet. The status handler compares the new packet against it for
     * battery and tamper changes before replacing it.
     */
    protected LockStatusPacket lockStatusPacket;
    /**
     * Blocks doConnectDevice while an attempt is in flight. It is set before each connect and
     * cleared on the connected event or in doDisconnectDevice.
     */
    private boolean isConnecting;
    private boolean isDisconnected;

    /**
     * Set on each connected event. The first status packet after that consumes it to reset the
     * auth-seen flags.
     */
    private boolean isFreshConnection = false;
    public SettingConfiguration settingConfiguration;

    /**
     * Each flag records whether the matching auth state has already been seen since the last fresh
     * connection. The first sighting of a state is handled differently from repeats.
     */
    private boolean isAuthNoneSeen = false;
    private boolean isAuth4Seen = false;
    private boolean isAuth2Seen = false;
    /**
     * canRespond is set when a counter update has just been answered, and respondToPendingCallback
     * uses it up. responded is set once per authenticated session by markReadyIfAuthed.
     */
    private boolean canRespond = false;
    private boolean responded = false;
    /**
     * When set, the next context packet with an auth state other than NONE, or the next ack, runs
     * finishActivation and clears the flag.
     */
    private boolean activatePending;
    /**
     * Set by a fresh connect. While true, any disconnect leads to a retry. Cleared once
     * authenticated, once settled, or on the first retry.
     */
    private boolean tryConnectingUntilSettled = false;
    private boolean awaitingSettle;

    /**
     * authNoneCount counts repeated AUTH_NONE packets and triggers a bond attempt at 3. auth4Count
     * counts repeated NEEDS_ACTIVATION packets and re-arms activation at 5.
     */
    private int authNoneCount = 0;
    private int auth4Count = 0;

    /**
     * Set when an UNLOCKING state is seen. Cleared when the following UNLOCKED state triggers an
     * actuation read.
     */
    private boolean wasRetractingLocked = false;

    /**
     * Set when a LOCKING or UNLOCKING state is seen. The status handler then watches for a
     * limit-switch completion and clears it when one arrives.
     */
    private boolean awaitingLimitSwitch = false;
    /**
     * Mark a retraction caused by a stall or a jam. The next limit-switch completion then does not
     * trigger the automatic disconnect.
     */
    private boolean stallRetract = false;
    private boolean jamRetract = false;

    /**
     * The latest lock and auth state values from the status handler. lockState is -1 until the
     * first status packet arrives.
     */
    private byte lockState = -1;
    private byte authState = 0;

    /**
     * One-shot request. doConnectDevice clears it and refreshes the GATT cache on its fallback
     * path where the link is reported disconnected.
     */
    public boolean shouldRefreshBluetoothCache = false;

    /**
     * Set by deinitialize. Afterwards RSSI readings are dropped and the poll loop is not
     * rescheduled.
     */
    private boolean isDestroyed = false;
    /**
     * Firmware debug text. This class only appends to it.
     */
    public String lockLog = "";

    // Master key CRCs reported by a factory-reset lock
    private short factoryResetMk1Crc = (short) 0x6e19;
    /**
     * Compared with the context packet's mk2 CRC. Both CRCs must match the pair for the lock to be
     * flagged as factory reset.
     */
    private short factoryResetMk2Crc = (short) 0x50b6;
    /**
     * Set by the context handler. No code in this class sets it back to false, and while it is
     * true the master-key CRC check is skipped.
     */
    public boolean isCRCFactoryReset = false;

    /**
     * isCRCKeyMismatch reflects the latest key check. The notification flag is raised only on the
     * change from match to mismatch. lockD2crc keeps the lock's mismatching CRC.
     * doDisconnectDevice clears the two flags.
     */
    public boolean isCRCKeyMismatch = false;
    public boolean shouldSendCRCMismatchNotifacation = false;
    public int lockD2crc = 0;
    /**
     * Counts context packets, not clock time. At AUTHENTICATION_SECONDS_COMMAND, which is 10, an
     * authentication is sent again and the count restarts. finishActivation also restarts it.
     */
    public int authenticationCountSeconds = 0;
    public int AUTHENTICATION_SECONDS_COMMAND = 10;
    String logTag = "LockController";

    /**
     * Turned into bytes by KeyHashUtil.toBytes and checksummed with KeyHashUtil.crc. The result is
     * compared with the lock's mk2 CRC.
     */
    public String access_key_master_2 = "";

    /**
     * When true, a limit-switch completion does not schedule the automatic disconnect or empty the
     * settings queue.
     */
    public boolean DisableAutomaticDisconnect = false;
    /**
     * keyfobCheckCount is 0 when no check is running. doWriteKeyfobSettings sets it to 1 and each
     * status packet adds 1. The five ack flags are set by acks of setting writes to indices 97
     * through 101.
     */
    int keyfobCheckCount = 0;
    boolean ackKeyfobMac = false;
    boolean ackKeyfobMinor = false;
    boolean ackKeyfobMajor = false;
    boolean ackKeyfobUuidLow = false;
    boolean ackKeyfobUuidHigh = false;
    /**
     * Time of the last disconnect in epoch milliseconds, or -1 if none. A connected event within
     * 500 ms of it is ignored.
     */
    private long lastDisconnectTime = -1;


    // Callbacks
    public LockControllerPacketCallback lockControllerPacketCallback;

    // Refresh callback allows for the lock controller to trigger UI refresh
    public static interface OnRefreshListener {
        /**
         * Called after connection changes and after status and context packets.
         */
        void onRefresh(LockController lockController);

        /**
         * Called after setting packets and firmware version updates.
         */
        void onRefreshSettings(LockController lockController);
    }

    /**
     * Receives parsed packets and the warnings the status handler derives from them.
     */
    public static interface LinkaBLECommunicationManager {
        void onFetchLockSettingsPacket(LockController sender, LockSettingPacket packet);

        void onFetchLockInfoPacket(LockController sender, LockInfoPacket packet);

        void onFetchLockContextPacket(LockController sender, LockContextPacket packet);

        void onFetchLockStatusPacket(LockController sender, LockStatusPacket packet);

        /**
         * Called after commandSender.handleLockingBlocked when the lock reports that locking is
         * blocked.
         */
        void onFetchLockingBlockedError();

        /**
         * Fires when the battery drops from above 20 percent to 20 or below between two status
         * packets.
         */
        void onFetchLockBatteryLowWarning(LockController sender, LockStatusPacket packet);

        /**
         * Fires when the battery drops to 10 percent or below from above 10, or on the first
         * packet if it is already at or below 10.
         */
        void onFetchLockBatteryCriticallyLowWarning(LockController sender, LockStatusPacket packet);


        /**
         * Fires when the tamper state turns nonzero, including on the first packet.
         */
        void onFetchLockTamperWarning(LockController sender, LockStatusPacket packet);
    }

    public static interface LinkaBLEConnectionManager {
        /**
         * Called from finishActivation after activation and authentication have been sent.
         */
        void onSettled(LockController sender);

        /**
         * Called on a disconnect that is not retried, and after the automatic disconnect that
         * follows a lock or unlock.
         */
        void onLostConnection(LockController sender);

        void onConnect(LockController sender);

        /**
         * Called for each RSSI reading from the poll loop.
         */
        void onReadRSSI(LockController sender, int rssi);
    }

    /**
     * onUpdateCounter fires when an authenticated counter exchange completes. onTimeout fires from
     * timeoutRunnable. Either one ends the callback.
     */
    public static interface LockControllerPacketCallback {
        void onUpdateCounter();

        void onTimeout();
    }

    /**
     * Runs timeoutRunnable. cancelTimeout removes it once the callback has been answered.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Clears canRespond so a late counter update cannot also fire onUpdateCounter. It then reports
     * the timeout once and drops the callback.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            canRespond = false;
            if (lockControllerPacketCallback != null) {
                lockControllerPacketCallback.onTimeout();
                lockControllerPacketCallback = null;
            }
        }
    };

    /**
     * On each ack, the first ack only marks the first pass as done. Later acks write its
     * pendingKey at pendingIndex into the UPPER key slot.
     */
    public LockSetEncryptionKeyLogic lockControllerSetEncryptionKeyLogic = null;

    /**
     * Needs a non-null context and linka and marks linka as not connected. It neither connects nor
     * registers for events; initialize() does the latter.
     */
    public LockController(Context context, Linka linka, OnRefreshListener refreshListener, LockCommandSender commandSender) {
        this.context = context;
        this.linka = linka;
        this.linka.isConnected = false;
        this.refreshListener = refreshListener;
        this.commandSender = commandSender;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        this.refreshListener = l;
    }

    public void setConnectionManager(LinkaBLEConnectionManager conM) {
        connectionManager = conM;
    }

    public void setCommunicationManager(LinkaBLECommunicationManager comM) {
        communicationManager = comM;
    }

    // Connect to device
    public void doConnectDevice() {
        doConnectDevice(true);
    }

    /**
     * Does nothing while an attempt is in flight or linka is connected. A fresh call resets
     * connectAttempts to 0 and arms the retry flag. A retry from the disconnect handler passes
     * false and adds 1 to connectAttempts.
     */
    public void doConnectDevice(boolean isFresh) {
        if (!isConnecting && !linka.isConnected) {
            LogHelper.e("CONNECT", "Connecting to LINKA Device");
            if (isFresh) {
                tryConnectingUntilSettled = true;
                connectAttempts = 0;
            } else {
                connectAttempts++;
            }
            // A bonded device whose address matches the lock is tried first. If no adapter exists,
            // or none matches, the code falls through to a direct connect by address.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(linka.lock_address)) {
                        // The bundle's temperature is saved into linka whenever a matching bonded
                        // entry is found, before any connection check.
                        this.linka.temperature = lockControllerBundle.getTemperature();
                        this.linka.saveSettings();
                        // When the bundle is enabled, a matching entry that is not bonded is
                        // skipped and the loop continues.
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED && lockControllerBundle.enabled) {
                            continue;
                        }
                        // A new connection starts only if GATT reports this device disconnected.
                        // The return below runs either way, so a match that is already connected
                        // produces no new connect.
                        if (isDeviceDisconnected(bluetoothManager, device)) {
                            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                commandSender.prepareBondedDevice(device);
                            }
                            // Each attempt gets a new action queue. The discovery handler later
                            // copies it into the bundle.
                            queuedActions = new BluetoothLeQueuedService.BluetoothGattQueuedActions();
                            isConnecting = true;
                            gatt = commandSender.connect(linka.lock_address,
                                    null, queuedActions);
                        }
                        return;
                    }
                }
            }
            // Both branches connect the same way. The second branch, taken when the link is
            // reported disconnected, also refreshes the GATT cache once if
            // shouldRefreshBluetoothCache was set.
            if (!this.isBluetoothDisconnected(bluetoothManager)) {
                queuedActions = new BluetoothLeQueuedService.BluetoothGattQueuedActions();
                isConnecting = true;
                gatt = commandSender.connect(linka.lock_address, null,
                        queuedActions);
            } else {
                queuedActions = new BluetoothLeQueuedService.BluetoothGattQueuedActions();
                isConnecting = true;
                gatt = commandSender.connect(linka.lock_address, null,
                        queuedActions);
                if (shouldRefreshBluetoothCache) {
                    shouldRefreshBluetoothCache = false;
                    refreshBluetoothCache();
                }
            }
        }
    }

    /**
     * Clears the connection and CRC-mismatch flags on every call. Teardown and the refresh happen
     * only when a gatt exists. Since gatt is then set to null, a second call only clears flags
     * again.
     */
    public void doDisconnectDevice() {
        LogHelper.e("== ACTIVATE == ", "DISCONNECT ... !");
        this.isConnecting = false;
        this.linka.isConnected = false;
        this.isCRCKeyMismatch = false;
        this.shouldSendCRCMismatchNotifacation =false;
        if (commandSender != null && getGatt() != null) {
            LogHelper.i("Disconnect", "Disconnecting GATT");
            // Teardown order is disconnect, then close, then release of the sender.
            commandSender.disconnect(getGatt());
            commandSender.close(getGatt());
            commandSender.release();
            gatt = null;
            if (linka != null) {
                // Marks linka as not connected and passes no status packet.
                linka.updateFromStatusData(false, null);
            }
            if (this.refreshListener != null) {
                refreshListener.onRefresh(this);
            }
        }
    }

    /**
     * Bonds with the connected lock.
     *
     * @return result of the bond request, false without a connection
     */
    public boolean doBond() {
        // Returns the sender's bond result, or false without a sender or a gatt.
        if (commandSender != null && getGatt() != null) {
            return commandSender.bond(getGatt());
        }
        return false;
    }

    /**
     * Unbonds from the device
     */
    public void doUnbond() {
        LogHelper.e(" == WARNING == ", "do UNBOND .... !");
        // Called from the disconnect handler on every disconnect.
        commandSender.unbond(getGatt());
    }

    public boolean doDeleteAllBonds() {
        return commandSender.deleteAllBonds(lockControllerBundle);
    }

    /**
     * The argument may be null, in which case the field is used. With a manager, the result
     * reflects the current gatt's GATT state, and true means there is no gatt at all. Without any
     * manager it returns false.
     */
    private boolean isBluetoothDisconnected(BluetoothManager bluetoothManager) {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothManager == null) {
            bluetoothManager = this.bluetoothManager;
        }
        if (bluetoothManager != null) {
            BluetoothGatt gatt = getGatt();
            if (gatt != null) {
                final BluetoothDevice bluetoothDevice = gatt.getDevice();
                return bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED;
            }
            return true;
        }
        return false;
    }

    /**
     * Same fallback as isBluetoothDisconnected, but it checks the given device. Without any
     * manager it returns false, which makes doConnectDevice skip connecting to a bonded match.
     */
    private boolean isDeviceDisconnected(BluetoothManager bluetoothManager, BluetoothDevice bluetoothDevice) {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothManager == null) {
            bluetoothManager = this.bluetoothManager;
        }
        if (bluetoothManager != null) {
            return bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED;
        }
        return false;
    }

    public Linka getLinka() {
        return linka;
    }

    public void doSleep() {
        commandSender.sleep(lockControllerBundle);
    }

    public void doDefaultSettings() {
        commandSender.writeDefaultSettings(lockControllerBundle);
    }

    /**
     * The value read comes back as a setting packet, and the setting handler passes it to
     * factoryResetCallback.
     */
    public void doReadFactoryResetSetting() {
        commandSender.readFactoryResetSetting(lockControllerBundle);
    }

    public void doWriteFactoryResetSetting(int reset) {
        commandSender.writeFactoryResetSetting(reset, lockControllerBundle);
    }

    /**
     * Replaces any pending keyfob callback. The result comes through that callback: onSuccess once
     * the lock acks all writes, onError(21) when the API check fails or the answer holds no
     * keyfob, 23 on network failure, and 22 when the acks do not arrive in time.
     */
    public void findKeyfobInDb(String mac, LockConnectionService.KeyfobCallback callback) {
        // Reset first so that status packets arriving during the API call do not count toward the
        // ack wait.
        this.keyfobCheckCount = 0;
        this.keyfobCallback = callback;
        // Saved so that assignKeyfob can send it to the API after the lock acks all writes.
        keyfobId = mac;

        LinkaMerchantAPIServiceImpl.keyfob_get(mac, new Callback<LinkaAPIServiceResponse.GetKeyfobResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GetKeyfobResponse> call, Response<LinkaAPIServiceResponse.GetKeyfobResponse> response) {

                // Error 21 is sent unless the check passes and the body holds data. The inner test
                // repeats the null checks.
                if (LinkaMerchantAPIServiceImpl.check(response, false, LinkaAPIServiceConfig.getApplicationContext()) && response.body().data != null) {

                    if (response != null && response.body() != null && response.body().data != null) {

                        // Colons are removed and the rest is parsed as hex. For example,
                        // AA:BB:CC:DD:EE:FF becomes 0xAABBCCDDEEFF. A string that is not hex
                        // throws NumberFormatException inside this callback.
                        String macStripped = response.body().data.mac_address.replace(":", "");
                        keyfobMac = new BigInteger(macStripped, 16);

                        // Dashes are removed and 32 zeros appended, so both substrings stay in
                        // range even for a short uuid. The first 16 hex digits form the high half
                        // and the next 16 the low half. For example, "abcd" gives high
                        // abcd000000000000 and low 0.
                        String uuidStripped = response.body().data.uuid.replace("-", "") + "00000000000000000000000000000000";
                        String uuidHighStripped = uuidStripped.substring(0, 16);
                        String uuidLowStripped = uuidStripped.substring(16, 32);

                        keyfobUuidLow = new BigInteger(uuidLowStripped, 16);
                        keyfobUuidHigh = new BigInteger(uuidHighStripped, 16);

                        // Parsed as decimal. A non-numeric value throws inside this callback.
                        keyfobMinor = Integer.parseInt(response.body().data.minor);
                        keyfobMajor = Integer.parseInt(response.body().data.major);

                        LogHelper.e(logTag, "got keyfob info mac = " + mac + " uuid = " + keyfobUuidLow + " / " + keyfobUuidHigh + " minor = " + keyfobMinor + " major = " + keyfobMajor);

                        // The result comes later: acks set the five flags and the status handler
                        // checks them.
                        doWriteKeyfobSettings(keyfobMac, keyfobUuidLow, keyfobUuidHigh, keyfobMajor, keyfobMinor);
                    }
                } else {
                    if (keyfobCallback != null) {
                        keyfobCallback.onError(21);
                        keyfobCallback = null;
                    }


                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GetKeyfobResponse> call, Throwable t) {
                // A network failure maps to error 23.
                if (keyfobCallback != null) {
                    keyfobCallback.onError(23);
                    keyfobCallback = null;
                }

            }
        });


    }

    /**
     * Called only from the status handler once all five acks are in. onSuccess is called right
     * after without waiting, so this outcome is only logged.
     */
    void assignKeyfob() {
        LinkaMerchantAPIServiceImpl.keyfob_assign(keyfobId, linka.lock_mac_address, new Callback<LinkaAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {

                if (LinkaMerchantAPIServiceImpl.check(response, false, LinkaAPIServiceConfig.getApplicationContext())) {

                    LogHelper.e(logTag, "Assigned Keyfob success");

                } else {


                    LogHelper.e(logTag, "Assigned Keyfob error1");
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
                LogHelper.e(logTag, "Assigned Keyfob error2");
            }
        });


    }

    /**
     * Drops queued encrypted setting writes, clears the five ack flags, and sets keyfobCheckCount
     * to 1 to start the ten-packet wait. Indices used: 97 MAC, 98 uuidLow, 99 uuidHigh, 100 major,
     * 101 minor.
     */
    public void doWriteKeyfobSettings(BigInteger mac, BigInteger uuidLow, BigInteger uuidHigh, int major, int minor) {

        // Any queued encrypted writes are dropped and the five ack flags cleared before the new
        // writes are queued. Setting the count to 1 starts the status-packet wait.
        commandSender.emptyEncryptedSettingsQueue();
        ackKeyfobMac = false;
        keyfobCheckCount = 1;
        ackKeyfobMajor = false;
        ackKeyfobUuidLow = false;
        ackKeyfobUuidHigh = false;
        ackKeyfobMinor = false;


        // Each ack sets its own flag, so the acks may arrive in any order.
        commandSender.writeBigIntegerSetting(LockCommandSender.SETTING_KEYFOB_MAC, mac, lockControllerBundle);
        commandSender.writeBigIntegerSetting(98, uuidLow, lockControllerBundle);
        commandSender.writeBigIntegerSetting(99, uuidHigh, lockControllerBundle);
        commandSender.writeSetting("doWriteKeyfobSettings", 100, major, lockControllerBundle);
        commandSender.writeSetting("doWriteKeyfobSettings", 101, minor, lockControllerBundle);


    }

    public void doresetReboot() {
        commandSender.resetReboot(lockControllerBundle);
    }

    /**
     * Returns 0 after starting the upgrade, 709 if connected and authenticated but not unlocked,
     * and 708 otherwise. The linka.isConnected check comes first, so the status packet is read
     * only while connected.
     */
    public int doFwUpg() {
        if (linka.isConnected && this.lockStatusPacket.GetAuthState().getValue() == AuthState.AUTHENTICATED.getValue()) {
            if (linka.isUnlocked) {
                commandSender.startFirmwareUpgrade(lockControllerBundle);
                return 0;
            } else {
                return 709; // Error: E709 - Error: LockController is Locked
            }
        }
        return 708; // Error: E708 - Error: LockController is Not Connected or Authenticated
    }

    /**
     * Needs a live gatt and a bleService on the sender. Otherwise nothing happens.
     */
    public void refreshBluetoothCache() {
        if (getGatt() != null) {
            LINKA_BLE_Service bleService = commandSender.bleService;
            if (bleService != null) {
                bleService.refreshDeviceCache(getGatt());
            }
        }
    }

    public void doSiren(int time) {
        commandSender.siren(time, lockControllerBundle);
    }

    public void doStop() {
        commandSender.stop(lockControllerBundle);
    }

    /**
     * Locking will only exec if isButtonUsedForLocking is false. The value of isButtonUsedForLocking
     * will be retrieved and maintained within each LockController.
     *
     * @return true if locking is executed, false if it is not (isButtonUsedForLocking == true)
     */
    public boolean doLock() {
        // The merchant setting is loaded in finishActivation, so this check uses whatever value
        // was set last.
        if (isButtonUsedForLocking) {
            LogHelper.e("LockController", "Merchant Settings prevent locking command to be issued through app. Double press power button to lock.");
            return false;
        } else {
            commandSender.lock(lockControllerBundle);
            return true;
        }
    }

    /**
     * Unlocking always executes.
     *
     * @return true
     */
    public boolean doUnlock() {
        // Sent whatever isButtonUsedForLocking says.
        commandSender.unlock(lockControllerBundle);
        return true;
    }

    /**
     * Quick command scanning
     *
     * @return true
     */
    public boolean doQuickCommandScanning() {
        LogHelper.e("LockController", "Do Quick command scanning");
        commandSender.quickScan();
        return true;
    }

    /**
     * The MAC address and the admin key, fetched with getAdminKey(true), go into the bundle before
     * the quick command. The method returns true whatever the sender does.
     */
    public boolean doQuickCommandUnlock(int timeoutMS) {
        lockControllerBundle.setMacAddress(linka.getMACAddress());
        lockControllerBundle.setKey(LockCommandUtil.parseKey(linka.getAdminKey(true)),
                LockCommandUtil.ADMIN_KEY_ID, LockCommandUtil.Privilege.PRIV_ADMIN);
        commandSender.quickUnlock(linka.lock_mac_address, lockControllerBundle, timeoutMS);
        return true;
    }

    /**
     * Same setup as doQuickCommandUnlock, then a quick lock.
     */
    public boolean doQuickCommandLock(int timeoutMS) {
        lockControllerBundle.setMacAddress(linka.getMACAddress());
        lockControllerBundle.setKey(LockCommandUtil.parseKey(linka.getAdminKey(true)),
                LockCommandUtil.ADMIN_KEY_ID, LockCommandUtil.Privilege.PRIV_ADMIN);
        commandSender.quickLock(linka.lock_mac_address, lockControllerBundle, timeoutMS);
        return true;
    }

    public static enum AlarmSensitivity {
        GARAGE,
        SUBURBAN,
        METRO,
    }

    /**
     * Returns true without looking at the sender's result.
     */
    public boolean doSetAlarmSensitivity(AlarmSensitivity sensitivity) {
        commandSender.setAlarmSensitivity(lockControllerBundle, sensitivity);
        return true;
    }

    public boolean doReadActuations() {
        return commandSender.readActuations(lockControllerBundle);
    }

    public boolean doSetUnlockedBumpThreshold(int level) {
        // Maps level to threshold and sensitivity: 99 gives 3 and 1, 1 writes threshold 0 only, 11
        // gives 1 and 3, and anything else gives 2 and 4. Only the last write's result is
        // returned.
        if (level == 99) {
            commandSender.writeBumpThreshold(3, lockControllerBundle);
            return commandSender.writeBumpSensitivity(1, lockControllerBundle);
        } else if (level == 1) {
            return commandSender.writeBumpThreshold(0, lockControllerBundle);
        } else if (level == 11) {
            commandSender.writeBumpThreshold(1, lockControllerBundle);
            return commandSender.writeBumpSensitivity(3, lockControllerBundle);
        } else {
            commandSender.writeBumpThreshold(2, lockControllerBundle);
            return commandSender.writeBumpSensitivity(4, lockControllerBundle);
        }
    }

    public boolean doReadPAC() {
        return commandSender.readPac(lockControllerBundle);
    }

    public boolean doWritePAC(int pac) {
        return commandSender.writePac(pac, lockControllerBundle);
    }

    public boolean doReadLockSleep() {
        return commandSender.readLockSleep(lockControllerBundle);
    }

    public boolean doWriteLockSleep(int lockSleep) {
        return commandSender.writeLockSleep(lockSleep, lockControllerBundle);
    }

    public boolean doReadUnlockedDisconnectedSleep() {
        return commandSender.readUnlockedDisconnectedSleep(lockControllerBundle);
    }

    public boolean doWriteUnlockedDisconnectedSleep(int unlockedSleep) {
        return commandSender.writeUnlockedDisconnectedSleep(unlockedSleep, lockControllerBundle);
    }

    public boolean doReadAudioSetting() {
        return commandSender.readAudioSetting(lockControllerBundle);
    }

    /**
     * Reads index 0x53, the same index that doWriteGpsOffBattery writes through the char 'S'.
     */
    public boolean doReadGpsOffBattery() {
        return commandSender.readSetting("doReadGpsOffBattery", 0x53, lockControllerBundle);
    }

    public boolean doReadKeyfob() {
        return commandSender.readKeyfob(lockControllerBundle);
    }

    public boolean doWriteAudioSetting(int audio) {
        return commandSender.writeAudioSetting(audio, lockControllerBundle);
    }

    /**
     * Each setting writer passes a label, an index and the value to writeSetting and returns its
     * result. A char index such as 'C' is widened to its character code.
     */
    public boolean doWriteStatePing(int pm) {
        return commandSender.writeSetting("doWriteStatePing", 0x4a, pm, lockControllerBundle);
    }

    public boolean doWriteLockedPing(int lpm) {
        return commandSender.writeSetting("doWriteLockedPing", 0x4d, lpm, lockControllerBundle);
    }

    public boolean doWriteUnlockedPing(int upm) {
        return commandSender.writeSetting("doWriteUnlockedPing", 0x4c, upm, lockControllerBundle);
    }

    public boolean doWriteGpsMode(int gpm) {
        return commandSender.writeSetting("doWriteGpsMode", 0x46, gpm, lockControllerBundle);
    }

    public boolean doWriteGnssFilter(int gf) {
        return commandSender.writeSetting("doWriteGnssFilter", 0x47, gf, lockControllerBundle);
    }

    public boolean doWriteLoopControl(int lc) {
        return commandSender.writeSetting("doWriteLoopControl", 0x4f, lc, lockControllerBundle);
    }

    public boolean doWriteTheftInterval(int ti) {
        return commandSender.writeSetting("doWriteTheftInterval", 'C', ti, lockControllerBundle);
    }

    public boolean doWriteTheftDuration(int td) {
        return commandSender.writeSetting("doWriteTheftDuration", 'D', td, lockControllerBundle);
    }

    public boolean doWriteDisconnectedLock(int dc) {
        return commandSender.writeSetting("doWriteTheftDuration", '7', dc, lockControllerBundle);
    }

    public boolean doWriteFullGps(int fg) {
        return commandSender.writeSetting("doWriteTheftDuration", 'Q', fg, lockControllerBundle);
    }

    public boolean doWriteGpsOffBattery(int go) {
        return commandSender.writeSetting("doWriteGpsOffBattery", 'S', go, lockControllerBundle);
    }

    public boolean doWriteUnlockedMovement(int um) {
        return commandSender.writeSetting("doWriteUnlockedMovement", 'j', um, lockControllerBundle);
    }

    public boolean doWriteUnlockBattery(int ub) {
        return commandSender.writeSetting("doWriteTheftDuration", 'R', ub, lockControllerBundle);
    }

    public boolean doWriteLockBattery(int lb) {
        return commandSender.writeSetting("doWriteTheftDuration", '0', lb, lockControllerBundle);
    }

    public boolean doWriteModemType(int mt) {
        return commandSender.writeSetting("doWriteTheftDuration", '>', mt, lockControllerBundle);
    }

    public boolean doWritePeriodAInterval(int pi) {
        return commandSender.writeSetting("doWriteTheftDuration", 'A', pi, lockControllerBundle);
    }

    public boolean doWritePeriodBInterval(int pbi) {
        return commandSender.writeSetting("doWriteTheftDuration", 'B', pbi, lockControllerBundle);
    }

    public boolean doWritePeriodAStart(int pas) {
        return commandSender.writeSetting("doWriteTheftDuration", 'U', pas, lockControllerBundle);
    }

    public boolean doWritePeriodBStart(int pbs) {
        return commandSender.writeSetting("doWriteTheftDuration", 'V', pbs, lockControllerBundle);
    }

    public boolean doWriteAssistNow(int an) {
        return commandSender.writeSetting("doWriteTheftDuration", 'T', an, lockControllerBundle);
    }

    public boolean doWriteSleepBattery(int sb) {
        return commandSender.writeSetting("doWriteTheftDuration", 'W', sb, lockControllerBundle);
    }

    public boolean doWriteGnssMode(int gnm) {
        return commandSender.writeSetting("doWriteTheftDuration", 'F', gnm, lockControllerBundle);
    }

    public boolean doWriteIpAddr(int ia) {
        return commandSender.writeSetting("doWriteTheftDuration", 'H', ia, lockControllerBundle);
    }

    public boolean doWriteRemoteCommands(int rc) {
        return commandSender.writeSetting("doWriteTheftDuration", '[', rc, lockControllerBundle);
    }

    public boolean doWriteAutolock(int ja) {
        return commandSender.writeSetting("doWriteTheftDuration", 'f', ja, lockControllerBundle);
    }

    public boolean doWriteUnlockDuration(int ud) {
        return commandSender.writeSetting("doWriteUnlockDuration", 'I', ud, lockControllerBundle);
    }

    /**
     * For 0 or 1, 'Z' is set to that value. Any other value sets 'Z' to 1 and writes the code to
     * 'Y'; for example, 5 writes Z=1 and Y=5. It returns true whatever the writes return.
     */
    public boolean doWriteNetworkCode(int networkCode) {
        if (networkCode == 0) {
            commandSender.writeSetting("doWriteTheftDuration", 'Z', 0, lockControllerBundle);
        } else if (networkCode == 1) {
            commandSender.writeSetting("doWriteTheftDuration", 'Z', 1, lockControllerBundle);
        } else {
            // custom
            commandSender.writeSetting("doWriteTheftDuration", 'Z', 1, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", 'Y', networkCode, lockControllerBundle);
        }
        return true;
    }

    // 0 quiet
    // 1 loud
    // 2 medium
    public boolean doWriteVolume(int volume) {
        // Any value other than 1 or 2, including 0, writes 30. For example, 2 writes 95 and 1
        // writes 99.
        int rawVolume = 30;
        if (volume == 1) {
            rawVolume = 99;
        } else if (volume == 2) {
            rawVolume = 95;
        }
        return commandSender.writeSetting("doWriteTheftDuration", '9', rawVolume, lockControllerBundle);
    }

    /**
     * Each known speed writes a fixed set of values to '4', '5', '3', '*' and 'X'. Speed 101
     * leaves '5' alone. Any other speed writes nothing, yet it still returns true.
     */
    public boolean doWriteLeoSpeed(int speed) {
        if (speed == 0) {
            commandSender.writeSetting("doWriteTheftDuration", '4', 32, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '5', 32, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '3', 0, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '*', 40, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", 'X', 0, lockControllerBundle);
        } else if (speed == 1) {
            commandSender.writeSetting("doWriteTheftDuration", '4', 45, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '5', 32, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '3', 50, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '*', 40, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", 'X', 0, lockControllerBundle);
        } else if (speed == 2) {
            commandSender.writeSetting("doWriteTheftDuration", '4', 63, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '5', 63, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '3', 0, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '*', 40, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", 'X', 0, lockControllerBundle);
        } else if (speed == 99) {
            commandSender.writeSetting("doWriteTheftDuration", '4', 63, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '5', 32, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '3', 2, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '*', 8, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", 'X', 0, lockControllerBundle);
        } else if (speed == 101) {
            commandSender.writeSetting("doWriteTheftDuration", '4', 0, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '3', 100, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", '*', 1, lockControllerBundle);
            commandSender.writeSetting("doWriteTheftDuration", 'X', 1, lockControllerBundle);
        }
        return true;
    }

    /**
     * Returns the LINKA_BLE_Service.BluetoothGattCharacteristicBundle of the lock controller.
     *
     * @return the LINKA_BLE_Service.BluetoothGattCharacteristicBundle of the lock controller.
     */
    private LINKA_BLE_Service.BluetoothGattCharacteristicBundle getCharacteristicBundle() {
        return characteristicBundle;
    }

    /**
     * Returns BluetoothLeQueuedService.BluetoothGattQueuedActions of the lock controller.
     *
     * @return the BluetoothLeQueuedService.BluetoothGattQueuedActions of the lock controller.
     */
    private BluetoothLeQueuedService.BluetoothGattQueuedActions getQueuedActions() {
        return queuedActions;
    }

    /**
     * Returns the BluetoothGatt of the lock controller.
     *
     * @return the BluetoothGatt of the lock controller.
     */
    private BluetoothGatt getGatt() {
        return this.gatt;
    }

    /**
     * Helper method to reset all the internal objects of the BluetoothLockController and remarry
     * to a new LINKA object
     *
     * @param ctx
     * @param linka
     * @param refreshListener
     * @param sender
     */
    public void changeLinkaForThisLockController(Context ctx, Linka linka, OnRefreshListener refreshListener, LockCommandSender sender) {
        this.context = ctx;
        this.linka = linka;
        this.refreshListener = refreshListener;
        this.commandSender = sender;
    }

    /**
     * Order matters: activate, reload the merchant lock-button flag, send authentication, restart
     * the authentication count, then report settled. Clearing the retry flag last means later
     * disconnects are retried only for the listed reason codes.
     */
    private void finishActivation() {
        commandSender.activate(settingIndexToWrite, lockControllerBundle);

        isButtonUsedForLocking = LinkaAPIServiceConfig.getAPIProtocol().LinkaMerchantAPI_getIsButtonUsed();

        commandSender.sendAuthentication(lockControllerBundle);


        authenticationCountSeconds = 0;
        if (connectionManager != null) {
            connectionManager.onSettled(this);
        }
        tryConnectingUntilSettled = false;
    }

    /**
     * A public initialize method that needs to be called after marrying a new linka controller with a new lock controller
     */
    public void initialize() {
        if (bleListener == null) {
            bleListener = new LockBLEGenericListener() {
                @Override
                public void onGattUpdateConnected(LockGattUpdateReceiver lockGattUpdateReceiver) {
                    long currentTime = System.currentTimeMillis();
                    // Fires on the first connect, or when at least 500 ms have passed since the
                    // last disconnect. For example, a connect 300 ms after a disconnect is
                    // dropped.
                    if (lastDisconnectTime == -1 || (currentTime - lastDisconnectTime) >= 500) {
                        LogHelper.e("== CONNECT! ==", "CONNECTED ... ");
                        // Resets per-connection state, so the next status and context packets
                        // start the auth and activation logic again.
                        commandSender.isConnectionPending = false;
                        isConnecting = false;
                        isFreshConnection = true;
                        activatePending = false;
                        auth4Count = 0;
                        authNoneCount = 0;
                        linka.isConnected = true;
                        isAuthNoneSeen = false;
                        awaitingSettle = false;

                        linka.updateFromStatusData(true, null);
                        if (refreshListener != null) {
                            refreshListener.onRefresh(LockController.this);
                        }

                        if (connectionManager != null) {
                            connectionManager.onConnect(LockController.this);
                        }

                        // Starts the one-second RSSI poll.
                        scheduleRssiRead();
                    } else {
                        // Ignore a reconnect that follows a disconnect too closely
                        if (lastDisconnectTime != -1) {
                            LogHelper.e("LockController", "onGattUpdateConnected occurred too quickly: " + (currentTime - lastDisconnectTime) + "ms, ignoring!");
                        }
                    }
                }

                @Override
                public void onGattUpdateDisconnected(LockGattUpdateReceiver lockGattUpdateReceiver, int reason) {
                    LogHelper.e("== WARNING! ==", "DISCONNECTED ... ");
                    // Recorded first so that a quick reconnect event within 500 ms is ignored.
                    lastDisconnectTime = System.currentTimeMillis();
                    isDisconnected = false;
                    linka.updateFromStatusData(false, null);
                    // Unbonds on every disconnect before the state is torn down.
                    doUnbond();
                    if (refreshListener != null) {
                        refreshListener.onRefresh(LockController.this);
                    }
                    characteristicBundle = null;
                    doDisconnectDevice();

                    cancelRssiRead();

                    LogHelper.e("Ble Disconnection Status = ", reason + " tryConnectingUntilSettled " + tryConnectingUntilSettled);
                    // A retry happens for the reason codes 0x16 or 0x85, or while the
                    // fresh-connect flag is still set, and only while connectAttempts is below 10.
                    // Once it reaches 10 in this branch, neither a retry nor onLostConnection
                    // follows.
                    if (reason == 0x16 || reason == 0x85 || tryConnectingUntilSettled) {
                        // In these cases we want to try connecting again
                        if (connectAttempts < 10) {
                            // Cleared before retrying, and doConnectDevice(false) does not set it
                            // again. Later retries therefore depend only on the reason codes.
                            tryConnectingUntilSettled = false;
                            LogHelper.e("CONNECT", "Failure to connect, trying again");
                            doConnectDevice(false);
                        }
                    } else {
                        if (connectionManager != null) {
                            connectionManager.onLostConnection(LockController.this);

                        }
                    }
                }

                @Override
                public void onGattUpdateBonded(LockGattUpdateReceiver lockGattUpdateReceiver) {
                    LogHelper.e("SUCCESSFUL", "BONDED, SHOULD FETCH SETTINGS");
                }

                @Override
                public void onGattUpdateReadRemoteRSSI(LockGattUpdateReceiver lockGattUpdateReceiver, int rssi) {

                    // After deinitialize, readings are dropped and the poll stops.
                    if(isDestroyed){
                        return;
                    }

                    linka.updateRSSI(true, rssi);
                    scheduleRssiRead();

                    if (connectionManager != null) {
                        connectionManager.onReadRSSI(LockController.this, rssi);
                    }
                }

                @Override
                public void onGattLockingBlocked(LockGattUpdateReceiver lockGattUpdateReceiver, String mac) {
                    // Passes 0 to the sender before telling the communication manager.
                    commandSender.handleLockingBlocked(0, lockControllerBundle);
                    if (communicationManager != null) {
                        communicationManager.onFetchLockingBlockedError();
                    }
                }

                @Override
                public void onGattUpdateDiscovered(LockGattUpdateReceiver lockGattUpdateReceiver) {

                    // Fetches the characteristics and enables DATA notifications. The bundle gets
                    // the gatt, characteristics, queue and MAC only if that enable succeeds. DEBUG
                    // notifications are requested whenever characteristics exist.
                    if (commandSender != null && commandSender.bleService != null) {
                        // Fetch characteristic bundle
                        characteristicBundle = commandSender.bleService.getCharacteristicBundle(getGatt(), getQueuedActions());
                        if (characteristicBundle != null) {
                            if (commandSender.bleService.enableNotification(GattEventType.DATA, getGatt(), getCharacteristicBundle(), getQueuedActions())) {
                                lockControllerBundle.gatt = getGatt();
                                lockControllerBundle.characteristicBundle = getCharacteristicBundle();
                                lockControllerBundle.queuedActions = getQueuedActions();
                                lockControllerBundle.setMacAddress(linka.getMACAddress());
                            }
                            commandSender.bleService.enableNotification(GattEventType.DEBUG, getGatt(), getCharacteristicBundle(), getQueuedActions());
                        }
                    }
                }

                @Override
                public void onGattUpdateStatusPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockStatusPacket packet) {

                    // Stored in fields, so the context handler can check authState for activation.
                    lockState = packet.GetLockState().getValue();
                    authState = packet.GetAuthState().getValue();

                    if (communicationManager != null) {
                        communicationManager.onFetchLockStatusPacket(LockController.this, packet);
                    }

                    // If the first status after a connect is already authenticated, activation
                    // still runs on the next context packet or ack. The seen flags restart.
                    if (isFreshConnection) {
                        if (authState == AuthState.AUTHENTICATED.getValue()) {
                            activatePending = true;
                        }
                        isFreshConnection = false;
                        isAuthNoneSeen = false;
                        isAuth4Seen = false;
                        isAuth2Seen = false;
                    }

                    // The first AUTH_NONE is only noted. Later ones count, and at the count of 3,
                    // which is the fourth AUTH_NONE, a bond is tried if the device has none. Any
                    // exception, such as a null gatt, is ignored.
                    if (authState == AuthState.NONE.getValue()) {
                        if (!isAuthNoneSeen) {
                            isAuthNoneSeen = true;
                        } else {
                            LogHelper.e("WARNING!", "AUTH_NONE, count: " + authNoneCount);
                            authNoneCount++;
                            // After repeated AUTH_NONE, bond if the device is not bonded
                            if (authNoneCount == 3) {
                                try {
                                    BluetoothDevice device = getGatt().getDevice();
                                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                                        doBond();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    // The first NEEDS_ACTIVATION arms activation. The next five repeats count up
                    // to 5 and clear the seen flag, so the seventh in a row arms activation again.
                    if (authState == AuthState.NEEDS_ACTIVATION.getValue()) {
                        if (!isAuth4Seen) {
                            isAuth4Seen = true;
                            activatePending = true;
                        } else {
                            auth4Count += 1;
                            if (auth4Count >= 5) {
                                auth4Count = 0;
                                isAuth4Seen = false;
                            }
                        }
                        authNoneCount = 0;
                    }
                    // The first authenticated packet restarts the response flags for this session.
                    // Every authenticated packet stops retries and clears both counts.
                    if (authState == AuthState.AUTHENTICATED.getValue()) {
                        tryConnectingUntilSettled = false;
                        if (!isAuth2Seen) {
                            isAuth2Seen = true;
                            responded = false;
                            canRespond = false;
                        }
                        authNoneCount = 0;
                        auth4Count = 0;
                    }

                    // Lock motion is tracked only while activating or authenticated.
                    if (authState == AuthState.NEEDS_ACTIVATION.getValue() || authState == AuthState.AUTHENTICATED.getValue()) {
                        if (lockState == LockState.LOCKING.getValue()) {
                            awaitingLimitSwitch = true;
                        }
                        if (lockState == LockState.UNLOCKING.getValue()) {
                            wasRetractingLocked = true;
                            awaitingLimitSwitch = true;
                        }

                        if (packet.mTransitionReason == TransitionReasons.STALL) {
                            LogHelper.e("LockController", "Retracting due to stall");
                            stallRetract = true;
                        }

                        if (packet.mTransitionReason == TransitionReasons.JAM) {
                            LogHelper.e("LockController", "Retracting due to jam");
                            jamRetract = true;
                        }

                        // An UNLOCKED state after UNLOCKING triggers one actuations read.
                        if (lockState == LockState.UNLOCKED.getValue() && wasRetractingLocked) {
                            doReadActuations();
                            wasRetractingLocked = false;
                        }
                    }

                    // check if limit switch was reached
                    String packetStatus = packet.toString();

                    LogHelper.i("LockController", "Lock Status Packet: " + packetStatus);
                    if (awaitingLimitSwitch && (packetStatus.contains("Locked") || packetStatus.contains("Unlocked")) && packetStatus.contains("reason Limit sw")) {

                        awaitingLimitSwitch = false;
                        // A completion after a stall is consumed without disconnecting, and so is
                        // an Unlocked completion after a jam. Any other completion schedules the
                        // automatic disconnect.
                        if (stallRetract == true) {
                            stallRetract = false;
                        } else if (jamRetract == true && packetStatus.contains("Unlocked")) {
                            jamRetract = false;
                        } else {

                            LogHelper.e("LockController", "Detected Lock/Unlock via limit sw, disconnecting");

                            if (!DisableAutomaticDisconnect) {
                                // Disconnects after PostLockDelaySeconds + 100 ms. The settings
                                // queue is emptied right away, before that delay ends.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogHelper.e("LockController", "Detected Lock/Unlock via limit sw, disconnecting 2");

                                        doDisconnectDevice();

                                        if (connectionManager != null) {
                                            connectionManager.onLostConnection(LockController.this);
                                        }
                                    }
                                }, PostLockDelaySeconds + 100);
                                emptyEncryptedSettingsQueue();
                            }
                        }
                    }

                    // linka is updated after the limit checks and before the listener refresh.
                    linka.updateFromStatusData(true, packet);

                    if (refreshListener != null) {
                        refreshListener.onRefresh(LockController.this);
                    }

                    LockStatusPacket oldStatusPacket = lockStatusPacket;
                    // The previous packet must exist and be above 20. For example, 21 to 20 warns,
                    // but 20 to 19 does not, and a first packet never gives this warning.
                    if (oldStatusPacket != null && oldStatusPacket.GetBatteryPercent() > 20 && packet.GetBatteryPercent() <= 20 && communicationManager != null) {
                        communicationManager.onFetchLockBatteryLowWarning(LockController.this, packet);
                    }
                    if ((oldStatusPacket == null || oldStatusPacket.GetBatteryPercent() > 10) && packet.GetBatteryPercent() <= 10 && communicationManager != null) {
                        communicationManager.onFetchLockBatteryCriticallyLowWarning(LockController.this, packet);
                    }

                    if ((oldStatusPacket == null || oldStatusPacket.GetTamperSate() == 0) && packet.GetTamperSate() != 0 && communicationManager != null) {
                        communicationManager.onFetchLockTamperWarning(LockController.this, packet);
                    }

                    LogHelper.e(logTag, "got status packet");
                    // The write sets the count to 1. If all five acks are in when a status packet
                    // arrives, the assignment and onSuccess follow. Otherwise the tenth status
                    // packet lifts the count to 11 and reports error 22.
                    if (keyfobCheckCount > 0) {
                        keyfobCheckCount++;
                        LogHelper.e(logTag, "check read keyfob");

                        if (ackKeyfobUuidLow && ackKeyfobUuidHigh && ackKeyfobMinor && ackKeyfobMajor && ackKeyfobMac) {

                            LogHelper.e(logTag, "check read keyfob yes");
                            keyfobCheckCount = 0;
                            if (keyfobCallback != null) {
                                assignKeyfob();
                                keyfobCallback.onSuccess();
                                keyfobCallback = null;
                            }


                        } else {
                            LogHelper.e(logTag, "check read no");
                            if (keyfobCheckCount > 10) {
                                LogHelper.e(logTag, "check read no 1");
                                keyfobCheckCount = 0;
                                if (keyfobCallback != null) {
                                    keyfobCallback.onError(22);
                                    keyfobCallback = null;
                                }
                            }
                        }

                    }
                    // Stored last, so the comparisons above used the previous packet.
                    lockStatusPacket = packet;
                }


                @Override
                public void onGattUpdateSettingPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockSettingPacket packet) {

                    // A nonzero counter that updates the context packet is answered with a counter
                    // response and allows one callback answer.
                    if (lockControllerBundle != null && lockControllerBundle.contextPacket != null && packet.getCounter() != 0) {
                        if (lockControllerBundle.contextPacket.updateCounter(packet.getCounter())) {
                            lockControllerBundle.onCounterUpdated();
                            canRespond = true;
                            commandSender.sendCounterResponse(lockControllerBundle, "onGattUpdateSettingPacketUpdated");
                        }
                    }

                    int index = packet.settingIndex();
                    int value = packet.value();

                    LogHelper.e("SETTINGS RECV", index + " - " + value);

                    // Any setting packet marks linka connected.
                    linka.isConnected = true;

                    if (index == RevocationController.FACTORY_RESET_SETTING) {
                        if (factoryResetCallback != null) {
                            factoryResetCallback.onReadSetting(value);
                        }
                    }

                    if (index == LockCommandSender.SETTING_PAC) {
                        // pac
                        linka.pac = value;
                        linka.saveSettings();
                    }

                    if (index == LockCommandSender.SETTING_ACTUATIONS) {
                        // total actuations
                        linka.actuations = value;
                        linka.saveSettings();
                    }

                    // ON sets both flags, TONES_ONLY sets only the unlock sound, SIREN_ONLY sets
                    // only the tamper siren, and any other value clears both.
                    if (index == LockCommandSender.SETTING_AUDIO) {
                        int audioConfig = value;
                        boolean audioUnlock = false;
                        boolean audioTamper = false;

                        if (audioConfig == LockConnectionService.AUDIO.ON) {
                            audioUnlock = true;
                            audioTamper = true;
                        } else if (audioConfig == LockConnectionService.AUDIO.TONES_ONLY) {
                            audioUnlock = true;
                        } else if (audioConfig == LockConnectionService.AUDIO.SIREN_ONLY) {
                            audioTamper = true;
                        }

                        linka.settings_audible_locking_unlocking = audioUnlock;
                        linka.settings_tamper_siren= audioTamper;

                        linka.saveSettings();
                    }

                    if (refreshListener != null) {
                        refreshListener.onRefreshSettings(LockController.this);
                    }

                    if (communicationManager != null) {
                        communicationManager.onFetchLockSettingsPacket(LockController.this, packet);
                    }
                }

                @Override
                public void onGattUpdateContextPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockContextPacket packet) {

                    // Both master key CRCs matching the factory values means the lock was factory reset
                    if (packet != null) {
                        if (packet.getMk1CRC() == factoryResetMk1Crc && packet.getMk2CRC() == factoryResetMk2Crc) {
                            LogHelper.e("Lock Controller", "Lock is Factory reset ERROR!!!");
                            isCRCFactoryReset = true;
                        }
                    }

                    // Checks the master key only when no factory reset was seen and a key string
                    // exists. The active flag tested here is the one the previous context packet
                    // set, because the switch below runs after this check.
                    if (!isCRCFactoryReset && access_key_master_2 != null && lockControllerBundle.active) {

                        byte[] masterKeyBytes = KeyHashUtil.toBytes(access_key_master_2);
                        int masterKeyCRC = KeyHashUtil.crc(masterKeyBytes, masterKeyBytes.length);

                        // Masking makes the short's bits unsigned. For example, a short of -1
                        // becomes 0xFFFF and can equal the int CRC.
                        int lockKeyCRC = 0xFFFF & packet.getMk2CRC();
                        if (lockKeyCRC == masterKeyCRC) {
                            isCRCKeyMismatch = false;
                            shouldSendCRCMismatchNotifacation = false;
                        } else {
                            LogHelper.e("Lock Controller", "Key mismatch!!!");
                            lockD2crc = lockKeyCRC;
                            // The notification flag rises only on the first mismatch after a match
                            // or a disconnect.
                            if(!isCRCKeyMismatch){
                                shouldSendCRCMismatchNotifacation = true;
                            }
                            isCRCKeyMismatch = true;
                        }

                    }


                    // Encryption version decides how the bundle builds its packets
                    switch (packet.getEncVer()) {
                        case 0:
                        default:
                            lockControllerBundle.active = false;
                            lockControllerBundle.enabled = true;
                            break;
                        case 2:
                            lockControllerBundle.active = true;
                            lockControllerBundle.enabled = false;
                            break;
                        case 3:
                            lockControllerBundle.active = true;
                            lockControllerBundle.enabled = true;
                            break;
                    }

                    // Authentication is resent on every tenth context packet.
                    authenticationCountSeconds++;
                    if (authenticationCountSeconds >= AUTHENTICATION_SECONDS_COMMAND) {

                        commandSender.sendAuthentication(lockControllerBundle);
                        authenticationCountSeconds = 0;

                    }

                    // The admin key is chosen by the active flag the switch above just set, then
                    // stored with admin privilege.
                    lockControllerBundle.setKey(LockCommandUtil.parseKey(linka.getAdminKey(lockControllerBundle.active)),
                            LockCommandUtil.ADMIN_KEY_ID, LockCommandUtil.Privilege.PRIV_ADMIN);

                    LogHelper.e("ContextPacket", "Counter: " + packet.getCounter());

                    // A counter update from the context packet is answered here and allows one
                    // callback answer.
                    if (lockControllerBundle.updateContext(packet)) {
                        canRespond = true;
                        commandSender.sendCounterResponse(lockControllerBundle, "onGattUpdateContextPacketUpdated");
                    }

                    if (refreshListener != null) {
                        refreshListener.onRefresh(LockController.this);
                    }

                    if (communicationManager != null) {
                        communicationManager.onFetchLockContextPacket(LockController.this, packet);
                    }

                    // Activation waits for a context packet whose latest status auth state is not
                    // NONE. Otherwise the pending callback may be answered.
                    if (activatePending && authState != AuthState.NONE.getValue()) {
                        activatePending = false;
                        LogHelper.e("LockController", "doActivate 2");
                        finishActivation();
                    } else {
                        markReadyIfAuthed();
                        respondToPendingCallback();
                    }
                }

                @Override
                public void onGattUpdateInfoPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockInfoPacket lockInfoPacket) {
                    if (communicationManager != null) {
                        communicationManager.onFetchLockInfoPacket(LockController.this, lockInfoPacket);
                    }
                }

                @Override
                public void onGattUpdateNak(LockGattUpdateReceiver lockGattUpdateReceiver, CommandResult commandResult) {
                    LogHelper.e("LockController", "Nak for command " + commandResult.getCommand() + " (" + commandResult.getSettingIndex() + ") counter=" + commandResult.getCounter());
                    if (lockControllerBundle != null && lockControllerBundle.contextPacket != null) {
                        // The nak's counter is answered the same way as an ack's.
                        if (lockControllerBundle.contextPacket.updateCounter(commandResult.getCounter())) {
                            lockControllerBundle.onCounterUpdated();
                            canRespond = true;
                            LogHelper.e("Nak", "Counter: " + commandResult.getCounter() + ", Can Respond: " + (canRespond ? "true" : "false") + ", Responded: " + (!responded ? "false" : "true"));
                            commandSender.sendCounterResponse(lockControllerBundle, "onGattUpdateNak");
                        }
                    }
                    // Runs after every nak, so a pending callback either fires or loses
                    // canRespond.
                    respondToPendingCallback();
                }

                @Override
                public void onGattUpdateAck(LockGattUpdateReceiver lockGattUpdateReceiver, CommandResult commandResult) {
                    LogHelper.e("LockController", "Ack for command " + commandResult.getCommand() + " (" + commandResult.getSettingIndex() + ") counter=" + commandResult.getCounter());

                    if (lockControllerBundle != null && lockControllerBundle.contextPacket != null) {
                        if (lockControllerBundle.contextPacket.updateCounter(commandResult.getCounter())) {
                            lockControllerBundle.onCounterUpdated();
                            canRespond = true;
                            LogHelper.i("Ack", "Counter: " + commandResult.getCounter() + ", Can Respond: " + (canRespond ? "true" : "false") + ", Responded: " + (!responded ? "false" : "true"));
                            commandSender.sendCounterResponse(lockControllerBundle, "onGattUpdateAck");
                        }
                    }

                    // Only acks for setting writes set keyfob flags. Index 97 is
                    // SETTING_KEYFOB_MAC, and 98 to 101 are the uuid halves, major and minor.
                    if (commandResult.getCommand() == LockCommandUtil.Command.SETTING_WRITE) {
                        if (commandResult.getSettingIndex() == LockCommandSender.SETTING_KEYFOB_MAC) {
                            LogHelper.e(logTag, "Got ack 1");
                            ackKeyfobMac = true;
                        }
                        if (commandResult.getSettingIndex() == 98) {
                            LogHelper.e(logTag, "Got ack 2");
                            ackKeyfobUuidLow = true;
                        }
                        if (commandResult.getSettingIndex() == 99) {
                            LogHelper.e(logTag, "Got ack 3");
                            ackKeyfobUuidHigh = true;
                        }
                        if (commandResult.getSettingIndex() == 100) {
                            LogHelper.e(logTag, "Got ack 4");
                            ackKeyfobMajor = true;
                        }
                        if (commandResult.getSettingIndex() == 101) {
                            LogHelper.e(logTag, "Got ack 5");
                            ackKeyfobMinor = true;
                        }
                    }

                    // The first ack after the logic object is set only ends its first pass. Each
                    // later ack writes the pending key to the upper slot.
                    if(lockControllerSetEncryptionKeyLogic != null && lockControllerSetEncryptionKeyLogic.firstPassDone) {
                        // Not In first pass
                        lockControllerSetEncryptionKeyLogic.writeKey(lockControllerSetEncryptionKeyLogic.pendingKey, lockControllerSetEncryptionKeyLogic.pendingIndex, LockCommandUtil.KeySlot.UPPER);
                    } else if(lockControllerSetEncryptionKeyLogic != null) {
                        // In first pass
                        lockControllerSetEncryptionKeyLogic.setFirstPassDone(true);
                    }

                    // Unlike the context path, this runs activation without checking the auth
                    // state.
                    if (activatePending) {
                        activatePending = false;
                        LogHelper.e("LockController", "doActivate 1");
                        finishActivation();
                    } else {
                        markReadyIfAuthed();
                        respondToPendingCallback();
                    }

                }

                @Override
                public void onGattUpdateFirmwareVersionInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String firmwareVersion) {
                    // The version is stored in both the bundle and linka and saved.
                    lockControllerBundle.setFirmwareVersion(firmwareVersion);
                    linka.fw_version = firmwareVersion;
                    linka.saveSettings();
                    if (refreshListener != null) {
                        refreshListener.onRefreshSettings(LockController.this);
                    }
                }

                @Override
                public void onGattUpdateFirmwareDebugInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String debugInfo) {
                    LogHelper.e("Log", debugInfo);
                    lockLog += debugInfo;
                }

                // Bad encrypted packets are ignored.
                @Override
                public void onGattBadEncPkt(LockGattUpdateReceiver lockGattUpdateReceiver, String reason) {
                }


            };
        }
        if (gattUpdateReceiver == null) {
            gattUpdateReceiver = new LockGattUpdateReceiver(context, commandSender, bleListener, linka);
            // register() is called only when a receiver is created or re-pointed, so calling
            // initialize again for the same lock does not register twice.
            gattUpdateReceiver.register();
        } else if (!gattUpdateReceiver.linka.lock_address.equals(this.linka.lock_address)) {
            // The receiver belongs to another lock, update it
            gattUpdateReceiver.updateLockGattUpdateReceiver(context, commandSender, bleListener, linka);
            gattUpdateReceiver.register();
        }
    }

    /**
     * Marks the session as answered once it is authenticated and a counter update is pending.
     * responded restarts when AUTHENTICATED is first seen after a connect.
     */
    private void markReadyIfAuthed() {
        if (isAuth2Seen && !responded && canRespond) {
            responded = true;
        }
    }

    /**
     * With a callback pending, it fires onUpdateCounter only when authenticated and a counter
     * update just happened. Either way canRespond is cleared, so each counter update can answer at
     * most one callback.
     */
    private void respondToPendingCallback() {
        if (lockControllerPacketCallback != null) {
            if (isAuth2Seen && canRespond) {
                canRespond = false;
                lockControllerPacketCallback.onUpdateCounter();
                lockControllerPacketCallback = null;
                // The timeout is cancelled so onTimeout cannot fire for an answered callback.
                cancelTimeout();
            } else {
                canRespond = false;
            }
        }
    }

    public void setFactoryResetCallbacks(RevocationController.FactoryResetCallback callback) {
        this.factoryResetCallback = callback;
    }

    public void removeFactoryResetCallback() {
        this.factoryResetCallback = null;
    }

    private void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    public void emptyEncryptedSettingsQueue() {

        commandSender.emptyEncryptedSettingsQueue();

    }

    /**
     * Unregisters the receiver, tears down the link, and drops the listener, receiver and gatt.
     * isDestroyed stays set, so if initialize runs again the RSSI readings are still dropped.
     */
    public void deinitialize() {
        if(gattUpdateReceiver != null) {
            gattUpdateReceiver.unregister();
        }
        if(commandSender!=null){
            commandSender.disconnect(getGatt());
            commandSender.close(getGatt());
            commandSender.release();
        }
        this.bleListener = null;
        this.gattUpdateReceiver = null;
        this.gatt = null;
        cancelRssiRead();
        isDestroyed=true;
    }

    /**
     * Adds one to an uppercase hex MAC string from the last digit. F becomes 0 with a carry,
     * colons are skipped, and 9 becomes A. For example, AA:BB:CC:DD:EE:FF becomes
     * AA:BB:CC:DD:EF:00. If every digit is F, the index goes below zero and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String incrementMacAddress(String mac) {
        String result = "";
        boolean run = true;
        int index = mac.length() - 1;
        while (run) {
            String prefix = mac.substring(0, index);
            char cVal = mac.charAt(index);
            // At the last character the suffix is empty. Otherwise it is everything after the
            // index.
            String suffix = mac.substring(index + 1 < mac.length() ? index + 1 : mac.length(), mac.length());
            if (cVal == 'F') {
                // carry into the previous digit
                mac = prefix + "" + '0' + suffix;
                index--;
            } else if (cVal == '9') {
                result = prefix + "A" + suffix;
                run = false;
            } else if (cVal == ':') {
                index--;
            } else {
                // Any other character, lowercase letters included, goes up by one code point. For
                // example, 'a' becomes 'b' and 'f' becomes 'g'.
                result = prefix + "" + ((char) (cVal + 1)) + suffix;
                run = false;
            }
        }
        return result;
    }

    public void revokeKeyfob() {

        // Writes zero to the keyfob MAC setting. Its ack sets ackKeyfobMac but starts no check.
        commandSender.writeBigIntegerSetting(LockCommandSender.SETTING_KEYFOB_MAC, BigInteger.ZERO, lockControllerBundle);


    }

    /**
     * Returns an empty string for 0. Otherwise it returns uppercase hex with no padding or colons;
     * for example, 0x0A1B2C3D4E5F gives A1B2C3D4E5F, dropping the leading zero. A negative value
     * gives 16 digits.
     */
    public static String keyfobMacFromInt(long mac) {
        if (mac == 0) {
            return "";
        }
        return Long.toHexString(mac).toUpperCase();
    }
}
