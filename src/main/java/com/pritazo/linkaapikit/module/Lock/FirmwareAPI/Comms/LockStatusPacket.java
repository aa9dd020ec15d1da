/*
 * Keeps a received status packet and decodes its fields on demand, except the transition reason,
 * which is read at construction. encode writes the same ten-byte layout. Unknown codes map
 * differently: an unlisted lock state gives null, and an unlisted auth state gives NONE.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

import lockstatus.TransitionReasons;

/**
 * The lock's status: 0 type, 1 lock state, 2 auth state, 3 battery percent, 4-5 battery mV,
 * 6 tamper state, 7-8 state flags, 9 transition reason; numbers little-endian. A lock whose
 * locking is blocked sends the one byte TYPE_LOCKING_BLOCKED instead.
 */
public class LockStatusPacket {

    public static final byte TYPE = 0x01;
    public static final byte TYPE_LOCKING_BLOCKED = 0x07;

    public enum LockState {
        LOCKING(1, "Locking"),
        UNLOCKING(2, "Unlocking"),
        LOCKED(3, "Locked"),
        UNLOCKED(4, "Unlocked");

        private final byte value;
        private final String label;

        LockState(int value, String label) {
            this.value = (byte) value;
            this.label = label;
        }

        public byte getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum AuthState {
        NONE(0),
        AUTHENTICATED(2),
        NEEDS_ACTIVATION(4);

        private final byte value;

        AuthState(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    private final byte[] data;
    public int mTransitionReason;

    public LockStatusPacket(byte[] data) {
        this.data = data;
        // Reading byte 9 here means the constructor needs a full ten-byte status, not the one-byte
        // TYPE_LOCKING_BLOCKED form.
        mTransitionReason = data[9] & 0xFF;
    }

    public static byte[] encode(LockState state, AuthState auth, int batteryPercent, int batteryMillivolts,
                                int tamper, int stateFlags, int transitionReason) {
        byte[] data = new byte[10];
        data[0] = TYPE;
        // The enum values go in as their byte codes, so every encoded packet decodes back to the
        // same states.
        data[1] = state.value;
        data[2] = auth.value;
        data[3] = (byte) batteryPercent;
        // Millivolts go in as an unsigned 16-bit number, which GetBatteryVoltage divides by 1000.
        LockCommandUtil.putLE(data, 4, batteryMillivolts, 2);
        data[6] = (byte) tamper;
        LockCommandUtil.putLE(data, 7, stateFlags, 2);
        data[9] = (byte) transitionReason;
        return data;
    }

    public LockState GetLockState() {
        for (LockState state : LockState.values()) {
            // Both sides are bytes, so the comparison needs no masking.
            if (state.value == data[1]) {
                return state;
            }
        }
        // A null here prints as "null" in toString.
        return null;
    }

    public AuthState GetAuthState() {
        for (AuthState state : AuthState.values()) {
            if (state.value == data[2]) {
                return state;
            }
        }
        // Values 1 and 3, among others, fall back to NONE, so NONE does not prove the byte was 0.
        return AuthState.NONE;
    }

    public int GetBatteryPercent() {
        return data[3] & 0xFF;
    }

    public double GetBatteryVoltage() {
        // e.g. bytes 0E 10 read as 4110 mV, giving 4.11 volts.
        return LockCommandUtil.getLE(data, 4, 2) / 1000.0;
    }

    public int GetTamperSate() {
        return data[6] & 0xFF;
    }

    public int GetStateFlags() {
        return (int) LockCommandUtil.getLE(data, 7, 2);
    }

    @Override
    public String toString() {
        return GetLockState() + ", reason " + TransitionReasons.describe(mTransitionReason) + ", battery "
                + GetBatteryPercent() + "%";
    }
}
