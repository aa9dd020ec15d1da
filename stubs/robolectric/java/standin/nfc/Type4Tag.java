package standin.nfc;

import android.nfc.TagLostException;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.nfc.IsoDepConnection;

/**
 * Stand-in for an NFC Forum Type 4 tag (mapping version 2.0) in the reader's field, answering ISO
 * 7816-4 APDUs: SELECT of the NDEF tag application and of its files (capability container E103,
 * NDEF file E104), READ BINARY and UPDATE BINARY. It can leave the field and come back.
 */
public class Type4Tag implements IsoDepConnection {
    private static final byte[] NDEF_TAG_APPLICATION = {
            (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };

    private final byte[] ccFile;
    private final byte[] ndefFile;
    private boolean applicationSelected;
    private byte[] selectedFile;
    private int exchangesUntilLost = -1;
    private int timeout;

    /**
     * @param maxRead largest READ BINARY answer (MLe), @param maxWrite largest UPDATE BINARY (MLc).
     */
    public Type4Tag(byte[] ndefMessage, int ndefFileSize, int maxRead, int maxWrite) {
        ccFile = new byte[] { 0x00, 0x0F, 0x20, (byte) (maxRead >> 8), (byte) maxRead,
                (byte) (maxWrite >> 8), (byte) maxWrite, 0x04, 0x06, (byte) 0xE1, 0x04,
                (byte) (ndefFileSize >> 8), (byte) ndefFileSize, 0x00, 0x00 };
        ndefFile = new byte[ndefFileSize];
        ndefFile[0] = (byte) (ndefMessage.length >> 8);
        ndefFile[1] = (byte) ndefMessage.length;
        System.arraycopy(ndefMessage, 0, ndefFile, 2, ndefMessage.length);
    }

    public synchronized byte[] getNdefMessage() {
        int length = ((ndefFile[0] & 0xFF) << 8) | (ndefFile[1] & 0xFF);
        return Arrays.copyOfRange(ndefFile, 2, 2 + length);
    }

    /**
     * The tag leaves the field after this many more exchanges; a negative count brings it back.
     */
    public synchronized void leaveFieldAfter(int exchanges) {
        exchangesUntilLost = exchanges;
    }

    @Override
    public synchronized void connect() throws IOException {
        if (exchangesUntilLost == 0) {
            throw new TagLostException();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public String describe() {
        return "type4 tag stand-in";
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (exchangesUntilLost == 0) {
            // Out of the field the tag loses power and with it what was selected.
            applicationSelected = false;
            selectedFile = null;
            throw new TagLostException();
        }
        if (exchangesUntilLost > 0) {
            exchangesUntilLost--;
        }

        int ins = apdu[1] & 0xFF;
        int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        boolean extended = apdu.length > 5 && apdu[4] == 0;
        int lcLength = extended ? 3 : 1;
        int lc = apdu.length <= 5 ? 0 : extended ? ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF) : apdu[4] & 0xFF;
        byte[] data = apdu.length <= 5 || ins == 0xB0 ? new byte[0] : Arrays.copyOfRange(apdu, 4 + lcLength, 4 + lcLength + lc);

        switch (ins) {
            case 0xA4:
                if (p1p2 == 0x0400) {
                    applicationSelected = Arrays.equals(data, NDEF_TAG_APPLICATION);
                    return status(applicationSelected ? 0x9000 : 0x6A82);
                }
                // Any P1P2 other than 0400 is taken as a select by file id, whereas ISO 7816-4
                // uses P1 to choose how a file is selected, with 00 meaning by file identifier.
                int fileId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                selectedFile = !applicationSelected ? null : fileId == 0xE103 ? ccFile : fileId == 0xE104 ? ndefFile : null;
                return status(selectedFile != null ? 0x9000 : 0x6A82);

            case 0xB0: {
                if (selectedFile == null) {
                    return status(0x6986);
                }
                int le = extended ? ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF) : apdu[4] & 0xFF;
                le = le == 0 ? (extended ? 65536 : 256) : le;
                if (p1p2 > selectedFile.length) {
                    return status(0x6B00);
                }
                byte[] read = Arrays.copyOfRange(selectedFile, p1p2, Math.min(selectedFile.length, p1p2 + le));
                byte[] response = Arrays.copyOf(read, read.length + 2);
                response[read.length] = (byte) 0x90;
                return response;
            }

            case 0xD6:
                if (selectedFile != ndefFile) {
                    return status(0x6986);
                }
                if (p1p2 + data.length > ndefFile.length) {
                    return status(0x6B00);
                }
                System.arraycopy(data, 0, ndefFile, p1p2, data.length);
                return status(0x9000);

            default:
                return status(0x6D00);
        }
    }

    private static byte[] status(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }
}
