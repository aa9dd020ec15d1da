package net.dalsalix.mc.ble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Parses the length-type-value entries of raw BLE advertising data.
 */
public class BleAdvertisingUtils {

    /**
     * Extracts all manufacturer specific data items from BLE advertising data.
     * @param advertisingData Raw advertising data.
     * @return Iterable over all manufacturer specific data items, without the company code.
     */
    public static Iterable<byte[]> getManufacturerSpecificDataFromAdvertising(final byte[] advertisingData) {

        // Each iterator() call parses the array from the start, so the result can be iterated more
        // than once.
        return new Iterable<byte[]>() {
            @Override
            public Iterator<byte[]> iterator() {

                return new Iterator<byte[]>() {

                    // Little-endian matches the byte order of the company code, which is read but
                    // discarded.
                    private ByteBuffer buffer = ByteBuffer.wrap(advertisingData).order(ByteOrder.LITTLE_ENDIAN);
                    private byte[] next;
                    // null means the next item has not been looked up yet. true or false caches
                    // the result of moveNext.
                    private Boolean hasNext;

                    /**
                     * Looks for the next manufacturer specific advertising data item.
                     * @return True if a next item exists, false if not.
                     */
                    private boolean moveNext() {

                        // An entry needs at least a length byte, a type byte and one more byte.
                        // Fewer trailing bytes end the iteration.
                        while (buffer.remaining() > 2) {

                            // The length counts the type byte and the data, but not the length
                            // byte itself.
                            int len = buffer.get() & 0xFF;

                            // size 0 indicates end.
                            if (len == 0) {

                                return false;
                            }

                            // entry (type and data) must fit into the remaining data.
                            if (len > buffer.remaining()) {

                                next = null;
                                return false;
                            }

                            // advertising data entry type
                            byte type = buffer.get();

                            // skip and do an other iteration
                            if (type != BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA)
                            {
                                // skip the rest of this entry.
                                ((Buffer) buffer).position(buffer.position() + len - 1);
                                continue;
                            }

                            if (len < 4) {

                                // Expect at least four bytes (len, type, company code)

                                // skip the rest of this entry and do another round.
                                ((Buffer) buffer).position(buffer.position() + len - 1);
                                continue;
                            }

                            // skip company code
                            buffer.getShort();

                            // Subtracts the type byte and the two-byte company code. For example,
                            // a length of 6 leaves 3 payload bytes.
                            len -= 3;

                            byte[] data = new byte[len];

                            // Already read: LEN, TYPE, uint16_t
                            buffer.get(data);

                            next = data;

                            return true;
                        }

                        next = null;
                        return false;
                    }

                    @Override
                    public boolean hasNext() {

                        if (this.hasNext == null) { this.hasNext = this.moveNext(); }

                        return  this.hasNext;
                    }

                    @Override
                    public byte[] next() {

                        // next() also works without a prior hasNext() call.
                        if (this.hasNext == null) { this.hasNext = this.moveNext(); }

                        if (!this.hasNext) { throw new NoSuchElementException(); }

                        byte[] data = this.next;
                        this.next = null;
                        // Resetting the cache makes the next hasNext() or next() parse further.
                        this.hasNext = null;

                        return  data;
                    }

                    private static final byte BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte) 0xFF;
                };
            }
        };
    }
}
