/*
 * Drives a LockController, which it builds itself, through pairing. The communication manager it
 * installs only keeps the latest context packet. The connection manager reports one outcome and
 * only one: on the first settle, onPaired when isCRCFactoryReset is set, otherwise onKeyCrcError;
 * or onPairingFailed when the connection drops before that. After onPaired the caller writes keys
 * with doAction_SetEncryptionKey, the first into the master slot and then the admin slot, waiting
 * for each ResultListener.onResult before the next call, and finishes with deinitialize.
 */
package com.pritazo.linkaapikit.module.widget;

import android.content.Context;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.model.Linka;

/**
 * Connects to a lock that has no keys of ours yet, for LinkaMerchantlock to write them. The lock
 * is paired once the connection has settled, if it still holds its factory master keys; a lock
 * with other keys is reported with the CRC of its master key instead.
 */
public class LockPairingController {

    /**
     * At most one of the three methods is ever called per controller, because reported is never
     * reset.
     */
    public interface PairingListener {
        void onPaired(LockPairingController controller);

        void onPairingFailed();

        /**
         * crc is 0 when no context packet arrived before the connection settled.
         */
        void onKeyCrcError(short crc);
    }

    public interface DeinitListener {
        void onDeinitialized();
    }

    /**
     * The same bundle object the LockController holds; doAction_SetEncryptionKey reads the key
     * slot ids from its queue.
     */
    public BleLockBundle lockControllerBundle;

    private final LockController lockController;
    private final LockCommandSender commandSender;
    private final PairingListener listener;
    /**
     * Only the most recent packet, overwritten on each fetch; read just once, when the connection
     * settles.
     */
    private LockContextPacket contextPacket;
    /**
     * Set before the listener is called and never cleared, so calling initialize again after
     * deinitialize produces no further reports.
     */
    private boolean reported = false;
    /**
     * Counts calls that passed the connection check, not writes that succeeded. Three calls give
     * master, then admin, then admin again.
     */
    private int keysWritten = 0;

    public LockPairingController(Context context, Linka linka, LockCommandSender commandSender, PairingListener listener) {
        this.lockController = new LockController(context, linka, null, commandSender);
        this.lockControllerBundle = lockController.lockControllerBundle;
        this.commandSender = commandSender;
        this.listener = listener;
    }

    /**
     * Attaches to the lock's events; connects at once when connect is true.
     */
    public void initialize(boolean connect) {
        lockController.DisableAutomaticDisconnect = true;
        lockController.setCommunicationManager(new LockController.LinkaBLECommunicationManager() {
            @Override
            public void onFetchLockContextPacket(LockController sender, LockContextPacket packet) {
                contextPacket = packet;
            }

            @Override
            public void onFetchLockSettingsPacket(LockController sender, LockSettingPacket packet) {
            }

            @Override
            public void onFetchLockInfoPacket(LockController sender, LockInfoPacket packet) {
            }

            @Override
            public void onFetchLockStatusPacket(LockController sender, LockStatusPacket packet) {
            }

            @Override
            public void onFetchLockingBlockedError() {
            }

            @Override
            public void onFetchLockBatteryLowWarning(LockController sender, LockStatusPacket packet) {
            }

            @Override
            public void onFetchLockBatteryCriticallyLowWarning(LockController sender, LockStatusPacket packet) {
            }

            @Override
            public void onFetchLockTamperWarning(LockController sender, LockStatusPacket packet) {
            }
        });
        lockController.setConnectionManager(new LockController.LinkaBLEConnectionManager() {
            @Override
            public void onSettled(LockController sender) {
                // A later settle, for example after a reconnect, must not report a second time.
                if (reported) {
                    return;
                }
                reported = true;
                if (lockController.isCRCFactoryReset) {
                    listener.onPaired(LockPairingController.this);
                } else {
                    // getMk2CRC is the value reported as the master key's CRC.
                    listener.onKeyCrcError(contextPacket == null ? 0 : contextPacket.getMk2CRC());
                }
            }

            @Override
            public void onLostConnection(LockController sender) {
                // Once an outcome has been reported, a lost connection is ignored. Before that, it
                // reports failure and also blocks a later onSettled.
                if (!reported) {
                    reported = true;
                    listener.onPairingFailed();
                }
            }

            @Override
            public void onConnect(LockController sender) {
            }

            @Override
            public void onReadRSSI(LockController sender, int rssi) {
            }
        });
        // Called after both managers are set, so callbacks arising from initialize already reach
        // them.
        lockController.initialize();
        if (connect) {
            lockController.doConnectDevice();
        }
    }

    public void deinitialize(DeinitListener deinitListener) {
        lockController.deinitialize();
        if (deinitListener != null) {
            // Called synchronously, right after lockController.deinitialize returns; a null
            // listener is skipped.
            deinitListener.onDeinitialized();
        }
    }

    /**
     * Writes a key to the lock: the first key of a pairing goes to the master slot, the next to
     * the admin slot. False when the lock is not connected.
     */
    public boolean doAction_SetEncryptionKey(byte[] key, LockSetEncryptionKeyLogic.ResultListener resultListener) {
        // An early return leaves keysWritten unchanged, so a refused call does not use up the
        // master slot.
        if (key == null || !lockController.getLinka().isConnected) {
            return false;
        }
        // The post-increment tests the old count: 0 picks the master key id, and any later count
        // picks the admin key id.
        int keyId = keysWritten++ == 0 ? lockControllerBundle.queue.getMasterKeyId() : lockControllerBundle.queue.getAdminKeyId();
        // The constructor sends the lower key half at once. Assigning it here replaces any write
        // still in progress, whose listener then never hears back, which is why each write must
        // finish before the next call.
        lockController.lockControllerSetEncryptionKeyLogic =
                new LockSetEncryptionKeyLogic(lockController, commandSender, key, keyId, resultListener);
        return true;
    }
}
