/*
 * Decodes a record by taking the bytes of the stream as its payload, without parsing any header,
 * and tags it with the record type fixed at construction.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.utils.StreamUtils;

/**
 * Implementation of the TLCP codec for pass-through packets.
 */
@SuppressWarnings("WeakerAccess")
public class PassThroughCodec extends Codec {

    private final RecordType recordType;

    public PassThroughCodec(RecordType recordType) {

        this.recordType = recordType;
    }

    @Override
    public Object decode(InputStream stream) {
        return readPassThrough(stream);
    }

    public PassThroughRecord readPassThrough(InputStream stream) {
        try {
            byte[] payload;

            try {
                payload = StreamUtils.readToEnd(stream);
            } catch (IOException e) {
                // I/O failures become code 0, keeping only the message text and not the cause.
                throw new ProtocolException(0, e.getMessage());
            }

            return new PassThroughRecord(recordType, payload);
        } catch (Throwable thrown) {
            // Rethrows the ProtocolException unchecked, because decode declares no exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
