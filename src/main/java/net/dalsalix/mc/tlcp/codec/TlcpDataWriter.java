/*
 * Writes TLCP packet fields to a stream: single bytes, 16- and 48-bit integers via BitConverter,
 * dates, raw and 16-bit length-prefixed byte arrays, lists with a compact count, and the compact
 * primitive encoding that TlcpDataReader.readPrimitive decodes. I/O errors from the wrapped stream
 * are rethrown unchecked, so none of the write methods declares them.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

/**
 * A writer for writing data passed into/from TLCP packets.
 */
public class TlcpDataWriter {

    /**
     * Constructor
     *
     * @param output The stream to write data to.
     */
    public TlcpDataWriter(OutputStream output) {

        this.output = new DataOutputStream(output);
    }

    private final DataOutputStream output;

    /**
     * Counts down from bit 7 to the highest set bit and returns its position plus one: 0x05 gives
     * 3, 0x80 gives 8, 0 gives 0.
     */
    private static int bitLength(byte b) {

        int i = 8;

        while (i > 0 && ((((1 << (i - 1)) & (int) b) & 0xff) >>> i - 1) == 0) {
            i--;
        }

        return i;
    }

    /**
     * Treats the array as little-endian: {0x00, 0x01} has 2 significant bytes and 8 + 1 = 9 bits.
     */
    private static int bitLengthOf(byte[] data) {

        int size = significantLength(data);

        if (size == 0) {
            return 0;
        }

        return 8 * (size - 1) + bitLength(data[size - 1]);
    }

    private static int significantLength(byte[] data) {

        int size = data.length;

        // Ignore trailing zeros.
        while (size > 0 && data[size - 1] == 0) {
            size--;
        }

        return size;
    }

    public void writeByte(byte value) {

        writeBytes(new byte[]{value});
    }

    public void writeUInt16(int value) {

        writeBytes(BitConverter.GetUInt16Bytes(value));
    }

    public void writeUInt48(long value) {

        writeBytes(BitConverter.GetUInt48Bytes(value));
    }

    public <T> void writeList(List<T> items, Action2<T, TlcpDataWriter, ? extends IOException> writer) {
        
        // A null list is written as a count of 0, the same as an empty one.
        if (items == null) {
            writeCompactByte((byte) 0);
            return;
        }
        
        writeCompactByte((byte) items.size());
        
        try {
            for (T item: items) {
                writer.invoke(item, this);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void writeDateTime(TkDateTime value) {

        writeUInt48(value.getMillisSince2000());
    }

    public void writeRaw(byte[] source) {

        try {
            output.write(source);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void writeCompactByte(byte value) {

        writePrimitive(new byte[] { value });
    }

    public void writeBytes(byte[] source) {

        try {
            output.write(source);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each output byte holds 7 value bits, and each extra byte is announced by one leading 1-bit
     * in the first byte, with full groups of 8 written as 0xFF bytes; the rest follows most
     * significant byte first. {0x05} becomes the single byte 0x05; {0x00, 0x01} has 9 bits, so
     * length is 2, the prefix mask 0x80, the first byte 0x81 and then 0x00.
     */
    public void writePrimitive(byte[] value) {

        try {

            int size = bitLengthOf(value);

            // Zero, including an empty array, is one 0x00 byte.
            if (size == 0) {
                output.write(0);
                return;
            }

            int bits = size + 6;
            int length = bits / 7;
            int prefixes = length - 1;
            int prefixBytes = prefixes / 8;

            // Write prefix bytes.
            for (int i = 0; i < prefixBytes; i++) {
                output.write(0xff);
            }

            // Write prefix.
            int relevantPrefixBits = prefixes % 8 + 1 - 1;
            byte prefixMask = (byte) (((1 << relevantPrefixBits) - 1) << 8 - relevantPrefixBits);

            // Number of bytes following the first byte.
            int byteSize = length - prefixBytes - 1;
            // When the value has no byte at index byteSize the first byte holds only the prefix:
            // {0x80} becomes 0x80 0x80.
            byte firstByte = value.length > byteSize ? (byte) (prefixMask | value[byteSize]) : prefixMask;

            // Write prefix/first byte.
            output.write(firstByte);

            // Write remaining bytes.
            for (int i = 0; i < byteSize; i++) {
                output.write(value[byteSize - i - 1]);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void writeSized(byte[] value) {

        // null is written as a zero length, the same as an empty array.
        if (value == null) {
            writeUInt16(0);
            return;
        }

        writeUInt16(value.length);
        writeRaw(value);
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
