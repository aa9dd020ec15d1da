/*
 * Base for the TLCP codecs: decode reads a leading compact version byte, requires it to be 1, and
 * hands the rest to decodeBody, while encode writes version 1 as a plain byte and then calls
 * encodeBody. Subclasses override one or both body methods, and the defaults throw
 * UnsupportedOperationException. I/O failures in either direction surface as ProtocolException
 * code 28.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolException;

public abstract class Codec<T>
{

    @SneakyThrows
    public T decode(InputStream input)
    {
        TlcpDataReader dataReader = new TlcpDataReader(input);

        byte version;
        try
        {
            if (false) throw (IOException) null; // the reader rethrows I/O errors undeclared
            version = dataReader.readCompactByte();
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }

        if (version != 1)
        {
            throw new ProtocolException(27,
                    "Unknown version " + version);
        }

        try
        {
            return decodeBody(dataReader, version);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }
    }

    protected T decodeBody(TlcpDataReader input, int version)
            throws IOException, ProtocolException
    {
        throw new UnsupportedOperationException();
    }

    public void encode(OutputStream output, T value) throws ProtocolException
    {
        TlcpDataWriter dataWriter = new TlcpDataWriter(output);

        int version = 1;
        try
        {
            dataWriter.writeByte((byte) version);
            encodeBody(dataWriter, value, version);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }
    }

    protected void encodeBody(TlcpDataWriter output, T value, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

}
