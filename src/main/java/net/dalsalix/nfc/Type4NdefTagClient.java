/*
 * Reads and writes a Type 4 tag's NDEF message through ISO 7816 file commands. connect selects the
 * NDEF application and parses the capability container into the read and write chunk limits, the
 * NDEF file id and its size. getMaxSize, getNdefMessage and writeNdefMessage all rely on those
 * fields, so connect must run first. Every transfer is split into chunks no larger than the card's
 * limits.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads and writes the NDEF message of an NFC Forum Type 4 tag: the NDEF tag application holds a
 * capability container file (E103), which names the NDEF file; that file holds the message's
 * length (NLEN, 2 bytes) followed by the message.
 */
public class Type4NdefTagClient implements NdefConnection {
    private static final byte[] NDEF_TAG_APPLICATION = {
            (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
    private static final int CC_FILE_ID = 0xE103;

    private final TapkeyExtendedIso7816Client client;
    /**
     * getCachedNdefMessage returns this as given, without any card access.
     */
    private final byte[] precachedNdef;

    /**
     * MLe and MLc from the container: the most bytes allowed per READ BINARY and per UPDATE
     * BINARY.
     */
    private int maxReadLength;
    private int maxWriteLength;
    private int ndefFileId;
    private int maxNdefFileSize;

    public Type4NdefTagClient(TapkeyExtendedIso7816Client client, byte[] precachedNdef) {
        this.client = client;
        this.precachedNdef = precachedNdef;
    }

    /**
     * Connects and reads the capability container.
     */
    @Override
    public void connect() throws IOException {
        client.getConnection().connect();
        client.selectApplication(NDEF_TAG_APPLICATION);
        client.selectFile(CC_FILE_ID);

        // 15 bytes reach the end of the NDEF file control TLV.
        byte[] cc = client.readBinary(0, 15);
        // CCLEN, mapping version, MLe, MLc, then the NDEF file control TLV (T = 04, L = 06).
        if (cc.length < 15 || cc[7] != 0x04) {
            throw new IOException("No NDEF file in the capability container.");
        }

        // The offsets follow the layout above: MLe at 3, MLc at 5, the file id at 9 and the
        // maximum file size at 11.
        maxReadLength = readShort(cc, 3);
        maxWriteLength = readShort(cc, 5);
        ndefFileId = readShort(cc, 9);
        maxNdefFileSize = readShort(cc, 11);
    }

    @Override
    public void close() throws IOException {
        client.getConnection().close();
    }

    @Override
    public String describe() {
        return "type4->" + client.getConnection().describe();
    }

    @Override
    public byte[] getCachedNdefMessage() {
        return precachedNdef;
    }

    @Override
    public int getMaxSize() {
        // Two bytes of the file hold NLEN, so a 1024-byte file holds a message of at most 1022
        // bytes.
        return maxNdefFileSize - 2;
    }

    @Override
    public byte[] getNdefMessage() throws IOException {
        client.selectFile(ndefFileId);
        // NLEN is big-endian; a length of zero returns an empty array without further reads.
        int length = readShort(client.readBinary(0, 2), 0);

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (message.size() < length) {
            // Data starts after NLEN: length 300 with MLe 255 reads 255 bytes at offset 2, then 45
            // bytes at 257.
            byte[] chunk = client.readBinary(2 + message.size(), Math.min(maxReadLength, length - message.size()));
            // Without this check, an empty reply would loop forever.
            if (chunk.length == 0) {
                throw new IOException("NDEF file ends early.");
            }
            message.write(chunk, 0, chunk.length);
        }

        return message.toByteArray();
    }

    /**
     * Clears NLEN first and sets it last, so that a reader never sees a half written message.
     */
    @Override
    public void writeNdefMessage(byte[] message) throws IOException {
        if (message.length > getMaxSize()) {
            throw new IOException("NDEF message too long.");
        }

        client.selectFile(ndefFileId);
        client.updateBinary(0, new byte[] { 0, 0 });
        // Example: 300 bytes with MLc 200 are written as 200 bytes at offset 2, then 100 bytes at
        // 202.
        for (int offset = 0; offset < message.length; offset += maxWriteLength) {
            int length = Math.min(maxWriteLength, message.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(message, offset, chunk, 0, length);
            client.updateBinary(2 + offset, chunk);
        }
        client.updateBinary(0, new byte[] { (byte) (message.length >> 8), (byte) message.length });
    }

    private static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
