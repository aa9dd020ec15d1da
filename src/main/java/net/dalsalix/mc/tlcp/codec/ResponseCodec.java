/*
 * Decodes a response body made of a flags byte, a compact response-kind code, a compact response
 * code, then optional description and extra-data byte fields. decodeBody hands off to
 * decodeResponse, which looks up a ResponseKind from the kind code. If that kind carries a decoder
 * and extra data was sent, the raw extra bytes are turned into a typed object by one of the static
 * parse methods. Kinds without a decoder leave the raw bytes, or null, in the Response. Each parse
 * method reads its own field layout from a fresh reader over the extra-data array.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Log;

public class ResponseCodec extends Codec {
    private static final String logTag = "o";

    @Override
    protected Object decodeBody(TlcpDataReader reader, int schemeVersion) throws IOException {
        return decodeResponse(reader, schemeVersion);
    }

    /**
     * The fields must be read in this fixed order: flags, kind, response code, description, extra
     * data. Reading them out of order would misalign every later field. An unknown kind fails
     * before the response code is read.
     */
    protected Response decodeResponse(TlcpDataReader reader, int schemeVersion) throws IOException {
        int flags = reader.readUInt8();
        ResponseKind responseKind = ResponseKind.fromCode(reader.readCompactByte());
        if(responseKind == null) {
            throw new IOException("unknown response kind");
        }
        byte responseCode = reader.readCompactByte();

        // Bit 0 of flags marks a description and bit 1 marks extra data. With flags 0x03 both are
        // read, description first; with 0x02 only the extra data is read and description stays
        // null.
        byte[] description = (flags & 1) != 0 ? reader.readSizedBytes() : null;
        byte[] rawExtraData = null;
        if((flags & 2) != 0) {
            rawExtraData = reader.readSizedBytes();
        }

        // The kind's decoder is applied only when extra data was sent.
        Object extraData = responseKind.getDecoder() != null && rawExtraData != null ?
                responseKind.getDecoder().invoke(rawExtraData) :
                rawExtraData;

        return new Response(responseCode, description, extraData);
    }

    /**
     * A fixed set of eight private singletons that outside code can reach only through fromCode,
     * so kinds can be compared by identity. Each may carry a decoder for its extra data.
     */
    public static class ResponseKind {
        /**
         * Codes 0x00 through 0x07 each map to one kind. Any other code returns null, which
         * decodeResponse turns into an IOException.
         */
        public static ResponseKind fromCode(int code) {
            switch(code) {
                default:
                    return null;

                case 0x00:
                    return Empty;

                case 0x01:
                    return Bare;

                case 0x02:
                    return Rebind;

                case 0x03:
                    return Plain;

                case 0x04:
                    return PushRecords;

                case 0x05:
                    return PublicState;

                case 0x06:
                    return CustomCommands;

                case 0x07:
                    return TriggerLock;
            }
        }

        public Func1<byte[], ?, IOException> getDecoder() {
            return decoder;
        }

        /**
         * Null for Empty, Bare and Plain, whose extra data stays as raw bytes.
         */
        final Func1<byte[], ?, IOException> decoder;

        private ResponseKind() {
            this(null);
        }

        private ResponseKind(Func1<byte[], ?, IOException> decoder) {
            this.decoder = decoder;
        }

        private static final ResponseKind Empty = new ResponseKind();

        private static final ResponseKind Bare = new ResponseKind();

        private static final ResponseKind Rebind = new ResponseKind(ResponseCodec::parseRebindResponse);

        private static final ResponseKind Plain = new ResponseKind();

        private static final ResponseKind PushRecords = new ResponseKind(ResponseCodec::parseGetPushRecordsResponse);

        private static final ResponseKind PublicState = new ResponseKind(ResponseCodec::parsePublicStateResponse);

        private static final ResponseKind CustomCommands =
                new ResponseKind(ResponseCodec::parseCustomCommandsDescriptorResponse);

        private static final ResponseKind TriggerLock =
                new ResponseKind(ResponseCodec::parseTriggerLockResponse);
    }

    /**
     * Layout is a sized record, a flags byte, and a 16-bit count of remaining records when flag
     * bit 2 is set. Null or empty input is logged and yields null rather than an error.
     */
    private static GetPushRecordsCommand.ResponseData parseGetPushRecordsResponse(byte[] data) throws IOException {
        if(data == null || data.length == 0) {
            Log.i(logTag, "GetPushRecords response contained empty extra data");
            return null;
        }

        TlcpDataReader dataReader = new TlcpDataReader(new ByteArrayInputStream(data));

        byte[] record = dataReader.readSizedBytes();
        int recordsFlags = dataReader.readUInt8();

        int nofRemaining = 0;
        boolean hasCount = (recordsFlags & 4) != 0;
        boolean completeRecords = (recordsFlags & 1) != 0;
        // An explicit count overrides bit 0. Flags 0x05 with a count of 0 gives no more records,
        // flags 0x01 gives more, and flags 0x00 gives none.
        if(hasCount) {
            nofRemaining = dataReader.readUInt16();
        } else if(completeRecords) {
            // Without an explicit count, flag 1 alone signals that more records are available.
            nofRemaining = 1;
        }

        return new GetPushRecordsCommand.ResponseData(nofRemaining > 0, record);
    }

    /**
     * Reads two sized byte fields in a row: the target id, then the nonce.
     */
    private static RebindCommand.ResponseData parseRebindResponse(byte[] data) throws IOException {
        TlcpDataReader dataReader = new TlcpDataReader(new ByteArrayInputStream(data));

        byte[] targetId = dataReader.readSizedBytes();
        byte[] nonce = dataReader.readSizedBytes();

        return new RebindCommand.ResponseData(targetId, nonce);
    }

    /**
     * Rewraps ProtocolException as IOException so the method fits the decoder signature, which may
     * only throw IOException.
     */
    private static PublicState parsePublicStateResponse(byte[] data) throws IOException {
        try {
            return (PublicState) CodecUtils.deserialize(data, new PublicStateCodec());
        } catch(ProtocolException e) {
            throw new IOException(e);
        }
    }

    /**
     * The outer flags byte must be exactly 1 and the inner flags byte exactly 0, with the 16-bit
     * manufacturer id between them. Any other flag value aborts with an IOException before the
     * descriptor list is read.
     */
    private static GetCustomCommandsDescriptorCommand.ResponseData parseCustomCommandsDescriptorResponse(
            byte[] data) throws IOException {
        TlcpDataReader dataReader = new TlcpDataReader(new ByteArrayInputStream(data));

        int outerFlags = dataReader.readUInt8();
        if(outerFlags != 1) {
            throw new IOException("unexpected outer flags");
        }

        int manufacturerId = dataReader.readUInt16();

        int innerFlags = dataReader.readUInt8();
        if(innerFlags != 0) {
            throw new IOException("unexpected inner flags");
        }

        List<CustomCommandDescriptor> descriptors =
                dataReader.readList(
                        CustomCommandDescriptor.class,
                        d -> {
                            try {
                                // Each element is read by a fresh CustomCommandCodec with version
                                // 0. A ProtocolException is rethrown as IOException, the only
                                // checked exception this method declares.
                                return new CustomCommandCodec().readCommand(d, 0);
                            } catch(ProtocolException e) {
                                throw new IOException(e);
                            }
                        });

        return new GetCustomCommandsDescriptorCommand.ResponseData(manufacturerId, descriptors);
    }

    private static TriggerLockCommand.ResponseData parseTriggerLockResponse(byte[] data) throws IOException {
        TlcpDataReader dataReader = new TlcpDataReader(new ByteArrayInputStream(data));

        int flags = dataReader.readUInt8();
        // Bit 0 of the flags byte marks a sized custom-data field; when that bit is clear, the
        // custom data is null.
        byte[] customData = (flags & 1) != 0 ? dataReader.readSizedBytes() : null;

        return new TriggerLockCommand.ResponseData(customData);
    }
}
