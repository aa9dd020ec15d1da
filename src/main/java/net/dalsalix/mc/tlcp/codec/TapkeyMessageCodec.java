/*
 * Reads and writes a message as a list of records: a compact-byte count, then per record a meta
 * byte, an optional extended header and a sized payload. readRecord and writeRecord are the static
 * per-record halves that readMessage and writeMessage apply to each list item.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

/**
 * Implementation of the TLCP codec for Tapkey messages.
 */
public class TapkeyMessageCodec extends Codec {
    
    public static TapkeyRecord readRecord(TlcpDataReader reader) {
        int meta = reader.readUInt8();
        boolean hasExtendedHeader = (meta & 0x80) != 0;
        // The low 7 bits index RecordType.values(), so wire codes follow the enum's declaration
        // order; meta 0x83 means an extended header and the fourth constant. An index past the
        // enum's end throws ArrayIndexOutOfBoundsException.
        RecordType recordType = RecordType.values()[meta & 0x7f];
        int extendedFlags = 0;
        
        if (hasExtendedHeader) {
            extendedFlags = reader.readUInt8();
        }
        
        Integer relatedTo = null;
        
        // Bit 0x01 of the extended flags announces a one-byte related record number; without an
        // extended header the flags stay 0 and nothing is read.
        if ((extendedFlags & 0x01) != 0) {
            relatedTo = reader.readUInt8();
        }
        
        byte[] payload = reader.readSizedBytes();
        
        return new TapkeyRecord(recordType, relatedTo, payload);
    }
    
    public static void writeRecord(TlcpDataWriter writer, TapkeyRecord record) {
        if (record.getRecordType() != null) {
            boolean hasExtendedHeader = record.getRelatesToRecordNo() != null;

            // The ordinal is the inverse of the values() lookup in readRecord; the extended
            // header, with flags byte 1, is written only when there is a related record.
            int meta = record.getRecordType().ordinal();
            writer.writeByte((byte) (hasExtendedHeader ? meta | 0x80 : meta));

            if (hasExtendedHeader) {
                writer.writeByte((byte) 1);
                // Written as one byte; readRecord reads it unsigned, so 200 comes back as 200.
                writer.writeByte(record.getRelatesToRecordNo().byteValue());
            }

            writer.writeSized(record.getPayload());
        } else {
            // Without a record type the payload is written raw, with no meta byte or length.
            writer.writeRaw(record.getPayload());
        }
    }
    
    @SuppressWarnings({"unused", "WeakerAccess"})
    protected void writeMessage(TlcpDataWriter writer, TapkeyMessage message, int version) {
        writer.writeList(message.getRecords(), new Action2<TapkeyRecord, TlcpDataWriter, IOException>() {
            public void write(TapkeyRecord record, TlcpDataWriter writer) {
                writeRecord(writer, record);
            }

            @Override
            public void invoke(TapkeyRecord tapkeyRecord, TlcpDataWriter writer) {
                this.write(tapkeyRecord, writer);
            }
        });
    }
    
    @SuppressWarnings("WeakerAccess")
    protected TapkeyMessage readMessage(TlcpDataReader reader, @SuppressWarnings("unused") int version)
            throws ProtocolException {
        Func1<TlcpDataReader, TapkeyRecord, IOException> recordReader = new Func1<TlcpDataReader, TapkeyRecord, IOException>() {
            public TapkeyRecord read(TlcpDataReader reader) {
                return readRecord(reader);
            }

            @Override
            public TapkeyRecord invoke(TlcpDataReader reader) {
                return this.read(reader);
            }
        };

        try {
            // The reader rethrows I/O errors without declaring them; this keeps the catch below valid.
            if (false) {
                throw (IOException) null;
            }

            List<TapkeyRecord> records = reader.readList(TapkeyRecord.class, recordReader);
            return new TapkeyMessage(records);
        } catch (IOException e) {
            // I/O errors from reading the list surface as code 28.
            throw new ProtocolException(28, e);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object decodeBody(TlcpDataReader reader, int version) throws ProtocolException {
        return readMessage(reader, version);
    }

    @Override
    protected void encodeBody(TlcpDataWriter writer, Object item, int version) {
        // item must be a TapkeyMessage; anything else throws ClassCastException.
        TapkeyMessage tapkeyMessage = (TapkeyMessage) item;
        writeMessage(writer, tapkeyMessage, version);
    }
}
