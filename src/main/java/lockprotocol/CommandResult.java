/*
 * Reads and writes the seven-byte ack or nak packet laid out below; encode builds one, the getters
 * parse one held by reference.
 */
package lockprotocol;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;

/**
 * The lock's answer to a command frame, sent as an ack or a nak packet:
 * 0 type, 1 command, 2 setting index, 3-6 the lock's counter after the command (little-endian).
 */
public class CommandResult {

    public static final byte TYPE_ACK = 0x05;
    public static final byte TYPE_NAK = 0x06;

    private final byte[] data;

    public CommandResult(byte[] data) {
        this.data = data;
    }

    public static byte[] encode(boolean ack, int command, int settingIndex, int counter) {
        // The casts keep only the low eight bits, so command 0x1A5 is written as 0xA5.
        byte[] data = {ack ? TYPE_ACK : TYPE_NAK, (byte) command, (byte) settingIndex, 0, 0, 0, 0};
        LockCommandUtil.putLE(data, 3, counter, 4);
        return data;
    }

    public LockCommandUtil.Command getCommand() {
        return LockCommandUtil.Command.of(data[1]);
    }

    public int getSettingIndex() {
        // Masked to read the byte unsigned: 0xFF gives 255, not -1.
        return data[2] & 0xFF;
    }

    public int getCounter() {
        return (int) LockCommandUtil.getLE(data, 3, 4);
    }
}
