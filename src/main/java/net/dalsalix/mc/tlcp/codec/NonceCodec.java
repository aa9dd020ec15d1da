package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Nonce;

/**
 * Implementation of the TLCP codec for nonce packets.
 */
public class NonceCodec extends Codec {

    @SuppressWarnings("WeakerAccess")
    protected Nonce readNonce(TlcpDataReader reader, @SuppressWarnings("unused") int version) {

        // A nonce content is just a plain byte sequence.
        byte[] nonceData = reader.readSizedBytes();
        return new Nonce(nonceData);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object decodeBody(TlcpDataReader reader, int version) {
        return readNonce(reader, version);
    }
}
