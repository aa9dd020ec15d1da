/*
 * Static helpers around the codecs: byte-array wrappers for encoding and decoding, parsing a
 * serialized entity id into a chain of EntityId objects, and converting a single-segment lock id
 * to and from hex text. fromPureLockIdStr builds its bytes with serializeWithWriter, and
 * formatPureLockId renders them with toHex.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.EntityId;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public class CodecUtils
{
    /**
     * Reads length-prefixed segments until neither the reader nor the stream reports remaining
     * bytes, then links them from last to first, so segments [a, b] give EntityId(EntityId(null,
     * b), a); empty input yields null.
     */
    public static EntityId DeserializeEntityId(byte[] entityIdSerialized)
            throws IOException
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(entityIdSerialized);
        TlcpDataReader dataReader = new TlcpDataReader(inputStream);

        List<byte[]> ids = new ArrayList<>();
        while (dataReader.available() > 0 || inputStream.available() > 0)
        {
            ids.add(dataReader.readSizedBytes());
        }

        EntityId current = null;
        for (int i = ids.size() - 1; i >= 0; --i)
        {
            current = new EntityId(current, ids.get(i));
        }

        return current;
    }

    public static <T> byte[] Serialize(Codec<T> codec, T value) throws ProtocolException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        codec.encode(output, value);
        return output.toByteArray();
    }

    public static byte[] SerializeMessage(TapkeyMessage message) throws ProtocolException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new TapkeyMessageCodec().encode(output, message);
        return output.toByteArray();
    }

    public static byte[] SerializeRecord(TapkeyRecord record)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        TapkeyMessageCodec.writeRecord(new TlcpDataWriter(output), record);
        return output.toByteArray();
    }

    /**
     * A null list gives null; otherwise each raw byte array becomes a TapkeyRecord with a null
     * first argument, in list order.
     */
    public static TapkeyMessage buildMessageFromRecords(List<byte[]> recordsData)
    {
        if (recordsData == null)
        {
            return null;
        }
        List<TapkeyRecord> records = new ArrayList<>();
        for (byte[] recordData : recordsData)
        {
            records.add(new TapkeyRecord(null, recordData));
        }
        return new TapkeyMessage(records);
    }

    public static <T> T deserialize(byte[] serialized, Codec<T> decoder)
    {
        return decoder.decode(new ByteArrayInputStream(serialized));
    }

    /**
     * Only single-segment ids are accepted; the own-id bytes become uppercase hex, e.g. bytes
     * 0x0a, 0xff with delimiter ":" give "0A:FF".
     */
    public static String formatPureLockId(byte[] pureLockId, String delimiter)
    {
        EntityId parsed;
        try
        {
            parsed = DeserializeEntityId(pureLockId);
        }
        catch (IOException e)
        {
            throw new RuntimeException();
        }

        if (parsed.getParentId() != null)
        {
            throw new RuntimeException("Nested entity ids not supported.");
        }

        String hex = toHex(parsed.getOwnId(), delimiter);

        return hex.toUpperCase();
    }

    /**
     * Parses the hex string, then writes a 16-bit length followed by the raw bytes, so "0AFF"
     * becomes length 2 and bytes 0x0A 0xFF.
     */
    public static byte[] fromPureLockIdStr(String pureLockIdStr)
    {
        byte[] pureLockId = parseFromHex(pureLockIdStr);

        return serializeWithWriter(writer -> {
            try
            {
                if (false) throw (IOException) null; // the writer rethrows I/O errors undeclared
                writer.writeUInt16(pureLockId.length);
                writer.writeRaw(pureLockId);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Null throws IllegalArgumentException and an odd length throws NumberFormatException; an
     * empty string gives an empty array. Each character pair is parsed base 16 and cast to a byte,
     * so "ff" becomes -1, and a non-hex pair makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] parseFromHex(String str)
    {
        if (str == null)
        {
            throw new IllegalArgumentException();
        }

        int stringLength = str.length();
        if ((stringLength % 2) != 0)
        {
            throw new NumberFormatException();
        }

        byte[] result = new byte[stringLength / 2];
        for (int i = 0; i < result.length; ++i)
        {
            int charIdx = i * 2;
            result[i] = (byte) Integer.parseInt(str.substring(charIdx, charIdx + 2), 16);
        }
        return result;
    }

    /**
     * Runs the callback against a writer over a fresh in-memory buffer and returns whatever it
     * wrote.
     */
    public static byte[] serializeWithWriter(Action1<TlcpDataWriter, RuntimeException> writeFn)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeFn.invoke(new TlcpDataWriter(out));
        return out.toByteArray();
    }

    public static String toHex(byte[] data)
    {
        return toHex(data, null);
    }

    /**
     * Two lowercase hex digits per byte, with the delimiter only between bytes; %02x formats a
     * negative byte as unsigned, so bytes {1, -1} with "-" give "01-ff". A null delimiter means
     * none.
     */
    public static String toHex(byte[] data, String delimiter)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        Formatter formatter = new Formatter(sb);

        boolean first = true;
        for (byte byt : data)
        {
            if (delimiter != null && !first)
            {
                formatter.flush();
                sb.append(delimiter);
            }

            formatter.format("%02x", byt);

            first = false;
        }

        formatter.close();

        return sb.toString();
    }
}
