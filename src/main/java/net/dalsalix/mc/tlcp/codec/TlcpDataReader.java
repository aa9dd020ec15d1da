package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

/**
 * A reader for reading data passed into/from TLCP packets.
 */
public class TlcpDataReader {

    /**
     * Constructor
     *
     * @param input The stream to read packet data from.
     */
    public TlcpDataReader(InputStream input) {

        // DataInputStream supplies readFully, so short input ends in EOFException instead of a
        // partial read.
        this.input = new DataInputStream(input);
    }
    
    private final DataInputStream input;

    public int available() throws IOException {

        return input.available();
    }

    /**
     * Reads a list of items of a specific type <code>T</code> from the stream.
     *
     * @param type   The type of the items to read from the list.
     * @param reader A function providing the implementation of reading a specific item from the stream.
     * @param <T>    The type of the items to read.
     * @return The list.
     */
    public <T> List<T> readList(Class<T> type, Func1<TlcpDataReader, T, ? extends IOException> reader) {

        // The item count is stored as a single compact byte, read as 0 to 255.
        int size = readCompactByte() & 0xFF;
        List<T> items = new ArrayList<>(size);

        try {
            for (int i = 0; i< size; i++) {
                items.add(reader.invoke(this));
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        return items;
    }

    /**
     * EOFException and other I/O errors are rethrown unchecked. A negative length throws
     * NegativeArraySizeException.
     */
    public byte[] readBytes(int length) {
        try {
            byte[] b = new byte[length];
            input.readFully(b);
            return b;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public long readUInt48() {
        return BitConverter.ToUInt48(readFixedBytes(6));
    }

    public byte[] readFixedBytes(int length) {
        return readBytes(length);
    }

    public long readUInt32() {
        return BitConverter.ToUInt32(readFixedBytes(4));
    }

    /**
     * Compact primitive: leading 0xFF bytes and the leading one bits of the first other byte count
     * the value bytes that follow. The first byte's remaining low bits hold the top value byte.
     * The result is little-endian and always maxSize bytes long.
     */
    public byte[] readPrimitive(int maxSize) {
        try {
            short prefix;
            int numPrefixBytes = 0;
            for (prefix = input.readByte(); prefix == -1; prefix = input.readByte()) {
                numPrefixBytes++;
            }

            int bitoffset = 1;

            // Iterate over significant bits of the first byte.
            for (; bitoffset < 8; bitoffset++) {
                int bit = ((prefix << (bitoffset - 1)) & 0xff) >>> 7;

                if (bit == 0) {
                    break;
                }
            }

            // Each 0xFF prefix byte adds 7 bytes, plus one per leading one bit. For 0x81 0x23: one
            // leading one gives bitoffset 2, so 1 byte follows.
            int numBytes = numPrefixBytes * 8 + bitoffset - numPrefixBytes - 1;
            byte firstByte = (byte) (((byte) (((1 << (8 - bitoffset)) - 1)) & prefix));
            // For 0x81 0x23 the first byte keeps 0x01, so size is 2 and the value is 0x0123; with
            // maxSize 1 that throws.
            int size = (firstByte != (byte) 0 ? 1 : 0) + numBytes;

            if (size > maxSize) {
                throw new IOException("Primitive doesn't fit in expected size (" + size + "/" + maxSize + ").");
            }

            // High bytes beyond size stay zero.
            byte[] buffer = new byte[maxSize];

            if (firstByte != (byte) 0) {
                buffer[size - 1] = firstByte;
            }

            for (int i = 0; i < numBytes; i++) {
                // Following bytes arrive most significant first and are stored from the top down.
                buffer[numBytes - i - 1] = input.readByte();
            }

            return buffer;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a 16-bit unsigned integer from the current stream and
     * advances the current position of the stream by two.
     *
     * @return The 16-bit unsigned integer read from the current stream.
     */
    public int readUInt16() {
        return BitConverter.ToUInt16(readFixedBytes(2));
    }

    /**
     * Reads a 8-bit unsigned integer from the current stream and
     * advances the current position of the stream by one.
     *
     * @return The 8-bit unsigned integer read from the current stream.
     */
    public int readUInt8() {

        byte[] buffer = readFixedBytes(1);
        // Masked so bytes of 0x80 and above give 128..255 instead of negative values.
        return ((int) buffer[0]) & 0x000000ff;
    }

    /**
     * Reads a single byte stored in the compact primitive encoding.
     *
     * @return The byte read from the current stream.
     */
    public byte readCompactByte() {
        return readPrimitive(1)[0];
    }

    /**
     * Reads a sized byte sequence from the current stream.
     * The size of the byte sequence is encoded as a 16-bit integer
     * preceding the response data.
     *
     * <code>[ 2 bytes: length ]  [ .. content ... ]</code>
     *
     * @return A byte array.
     */
    public byte[] readSizedBytes() {

        // Lengths range from 0 to 65535; 0 yields an empty array.
        int length = readUInt16();
        return readBytes(length);
    }

    /**
     * Reads a byte sized byte sequence from the current stream.
     * The sequence is encoded as a 8-bit length, followed by the content itself.
     *
     * <code>[ 1 byte: length ] [ .. content ... ]</code>
     *
     * @return A byte array.
     */
    public byte[] readByteSizedBytes() {

        int length = readUInt8();
        return readBytes(length);
    }

    /**
     * Reads a date with a time component.
     *
     * <code>[ 48-bit millis since 2000 ]</code>
     * @return A DateTime object.
     */
    public TkDateTime readDateTime() {

        long tlcpTime = readUInt48();
        return new TkDateTime(tlcpTime);
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
