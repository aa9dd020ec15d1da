/*
 * Computes the 16-bit CRC described below over a byte prefix.
 */
package lockprotocol;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;

/**
 * The lock reports a 16-bit hash of each master key in its context packet: CRC-16/CCITT-FALSE
 * (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR). The same CRC closes
 * every command block.
 */
public class KeyHashUtil {

    public static byte[] toBytes(String hex) {
        return LockCommandUtil.addressBytes(hex);
    }

    /**
     * Only the first len bytes count, for example a block without its closing CRC; "123456789"
     * yields 0x29B1.
     */
    public static int crc(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits shifted past bit 15 never feed back into the result, so masking here drops them
        // once.
        return crc & 0xFFFF;
    }
}
