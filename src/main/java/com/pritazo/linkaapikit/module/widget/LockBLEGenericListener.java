/*
 * Callbacks through which a LockGattUpdateReceiver passes on what one lock reports: connection
 * events, RSSI readings, the four packet kinds, command acknowledgements and firmware strings.
 * Every method receives the receiver itself, so one listener can serve several locks and tell
 * which one spoke.
 */
package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;

import lockprotocol.CommandResult;

/**
 * What a LockGattUpdateReceiver hears from its lock.
 */
public interface LockBLEGenericListener {

    void onGattUpdateConnected(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateDisconnected(LockGattUpdateReceiver lockGattUpdateReceiver, int reason);

    void onGattUpdateBonded(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateReadRemoteRSSI(LockGattUpdateReceiver lockGattUpdateReceiver, int rssi);

    /**
     * Carries the MAC of the lock that reported locking as blocked.
     */
    void onGattLockingBlocked(LockGattUpdateReceiver lockGattUpdateReceiver, String mac);

    void onGattUpdateDiscovered(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateStatusPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockStatusPacket packet);

    void onGattUpdateSettingPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockSettingPacket packet);

    void onGattUpdateContextPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockContextPacket packet);

    void onGattUpdateInfoPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockInfoPacket lockInfoPacket);

    /**
     * Nak and Ack each deliver the CommandResult of the lock's answer.
     */
    void onGattUpdateNak(LockGattUpdateReceiver lockGattUpdateReceiver, CommandResult commandResult);

    void onGattUpdateAck(LockGattUpdateReceiver lockGattUpdateReceiver, CommandResult commandResult);

    void onGattUpdateFirmwareVersionInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String firmwareVersion);

    void onGattUpdateFirmwareDebugInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String debugInfo);

    /**
     * The reason arrives as text for a packet the receiver classed as bad.
     */
    void onGattBadEncPkt(LockGattUpdateReceiver lockGattUpdateReceiver, String reason);
}
