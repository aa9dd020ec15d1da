/*
 * Holds the state of one key write between acks. The constructor sends the lower half. The public
 * fields let the ack-driven caller keep the key, slot index and pass flag, and it calls writeKey
 * again with UPPER; upperWritten turns the second UPPER call into completion rather than another
 * send.
 */
package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;

/**
 * Writes one key to a key slot of a connected lock, in two halves, driven by the lock's acks
 * (LockController.onGattUpdateAck): the lower half goes out at once, behind the USE_KEY command
 * queued just before it; that command's ack marks the first pass done; the next ack (the lower
 * half's) sends the upper half, and the ack after it completes the write.
 */
public class LockSetEncryptionKeyLogic {

    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * Only changed through setFirstPassDone or directly, since this class never reads it.
     */
    public boolean firstPassDone = false;
    public byte[] pendingKey;
    public int pendingIndex;

    private final LockController controller;
    private final LockCommandSender commandSender;
    private final ResultListener listener;
    /**
     * True once the upper half has been sent; it marks the next UPPER call as the ack that ends
     * the write.
     */
    private boolean upperWritten = false;

    LockSetEncryptionKeyLogic(LockController controller, LockCommandSender commandSender, byte[] key, int index, ResultListener listener) {
        this.controller = controller;
        this.commandSender = commandSender;
        this.pendingKey = key;
        this.pendingIndex = index;
        this.listener = listener;
        writeKey(key, index, LockCommandUtil.KeySlot.LOWER);
    }

    public void setFirstPassDone(boolean firstPassDone) {
        this.firstPassDone = firstPassDone;
    }

    public void writeKey(byte[] key, int index, LockCommandUtil.KeySlot slot) {
        // Worked order: LOWER sends and leaves the flag false, the first UPPER sends and sets it,
        // and the second UPPER sends nothing and reports success. The controller's reference is
        // cleared before onResult, so the listener can start the next write at once.
        if (slot == LockCommandUtil.KeySlot.UPPER && upperWritten) {
            controller.lockControllerSetEncryptionKeyLogic = null;
            listener.onResult(true);
            return;
        }
        // A LOWER call after an UPPER resets the flag, so the next UPPER sends again instead of
        // completing.
        upperWritten = slot == LockCommandUtil.KeySlot.UPPER;
        commandSender.writeKeyHalf(key, index, slot, controller.lockControllerBundle);
    }
}
