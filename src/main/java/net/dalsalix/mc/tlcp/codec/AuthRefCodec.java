/*
 * Encodes an AuthRef body: a compact byte 2, the raw key reference, then the target key index as
 * UInt16.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.AuthRef;

public class AuthRefCodec extends Codec<AuthRef>
{

    @Override
    protected void encodeBody(TlcpDataWriter output, AuthRef value, int version)
    {
        output.writeCompactByte((byte) 2);
        output.writeRaw(value.getKeyRef());
        output.writeUInt16(value.getTrgKeyIdx());
    }
}
