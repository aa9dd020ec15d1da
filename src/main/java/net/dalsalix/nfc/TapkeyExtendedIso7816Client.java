/*
 * Builds ISO 7816-4 command APDUs, sends them through the IsoDepConnection and strips the status
 * word from each reply. The select, read and update helpers all go through command, which chooses
 * short or extended encoding from the data length and Le, and turns any status other than 9000
 * into an IOException.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Sends ISO 7816-4 commands (SELECT, READ BINARY, UPDATE BINARY) over an ISO-DEP connection.
 * Commands whose data or expected response exceed the short APDU limits use extended length
 * when it is allowed.
 */
public class TapkeyExtendedIso7816Client {
    private final IsoDepConnection connection;
    /**
     * When false, any command that needs extended length fails before anything is sent.
     */
    private final boolean extendedLengthAllowed;

    public TapkeyExtendedIso7816Client(IsoDepConnection connection, boolean extendedLengthAllowed) {
        this.connection = connection;
        this.extendedLengthAllowed = extendedLengthAllowed;
    }

    public IsoDepConnection getConnection() {
        return connection;
    }

    public void selectApplication(byte[] aid) throws IOException {
        // Le 256 asks for up to 256 reply bytes and is encoded as a single zero byte.
        command(0x00, 0xA4, 0x04, 0x00, aid, 256);
    }

    /**
     * Selects an elementary file by its id, without asking for its control information.
     */
    public void selectFile(int fileId) throws IOException {
        // The file id goes out as two big-endian bytes, so E103 is sent as E1 03.
        command(0x00, 0xA4, 0x00, 0x0C, new byte[] { (byte) (fileId >> 8), (byte) fileId }, 0);
    }

    public byte[] readBinary(int offset, int length) throws IOException {
        // Example: offset 0x0102 with length 15 gives 00 B0 01 02 0F.
        return command(0x00, 0xB0, offset >> 8, offset, null, length);
    }

    public void updateBinary(int offset, byte[] data) throws IOException {
        command(0x00, 0xD6, offset >> 8, offset, data, 0);
    }

    /**
     * Sends a command APDU and returns the response data. A status other than 9000 fails with an
     * IOException that names it.
     */
    public byte[] command(int cla, int ins, int p1, int p2, byte[] data, int le) throws IOException {
        int lc = data == null ? 0 : data.length;
        // Short APDUs carry at most 255 data bytes and an Le of up to 256; going beyond either
        // forces extended encoding.
        boolean extended = lc > 255 || le > 256;
        if (extended && !extendedLengthAllowed) {
            throw new IOException("Extended length APDUs aren't allowed.");
        }

        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(cla);
        apdu.write(ins);
        apdu.write(p1);
        apdu.write(p2);
        if (lc > 0) {
            if (extended) {
                // Extended Lc is a zero byte followed by two length bytes, so 300 bytes become 00
                // 01 2C; write(int) keeps only the low byte.
                apdu.write(0);
                apdu.write(lc >> 8);
            }
            apdu.write(lc);
            apdu.write(data, 0, lc);
        }
        if (le > 0) {
            if (extended) {
                // With no data the extended marker zero goes before Le; after an Lc it is not
                // repeated.
                if (lc == 0) {
                    apdu.write(0);
                }
                apdu.write(le >> 8);
            }
            // Le 256 (or 65536) is written as zero.
            apdu.write(le);
        }

        byte[] response = connection.transceive(apdu.toByteArray());
        if (response == null || response.length < 2) {
            throw new IOException("Response without status word.");
        }

        int sw = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
        if (sw != 0x9000) {
            throw new IOException(String.format("Command %02X failed with status %04X.", ins, sw));
        }

        // Returns the data without the status word, so a bare 90 00 gives an empty array.
        return Arrays.copyOf(response, response.length - 2);
    }
}
