/*
 * Reads and writes a protected container: a compact version byte (always 1), a flags byte, the key
 * reference, a sized IV, a sized payload and, when signed, a sized signature. readContainer checks
 * the version and flags, then hands the reader to decodeContainer, which looks the key block up in
 * the certificate store, verifies the signature against the bytes gathered in prefix and decrypts.
 * writeContainer resolves the key first, then builds the whole container in memory through
 * writePayload before copying it to the output. The protocol version given at construction only
 * decides where an explicit IV goes when writing.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.CryptoTransform;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.crypto.CipherHelper;
import net.dalsalix.mc.utils.SniffingInputStream;
import net.dalsalix.nfc.Utils;

/**
 * Implementation of a IO processor for a TLCP protected payload container.
 */
public class ContainerCodec extends Codec {

    /**
     * Creates a new container codec instance.
     */
    public ContainerCodec(CertificateStore certificateStore, int version) {
        this.certificateStore = certificateStore;
        this.version = version;
    }

    private final CertificateStore certificateStore;
    /**
     * Only read in writePayload, where 7 or higher moves the container's explicit IV out of the
     * signature input and into the stream.
     */
    private final int version;

    /**
     * Builds a cipher from CipherHelper for the key's algorithm and sets the key material and the
     * given IV on it; the decode and encode paths both go through here.
     */
    private CipherAlgorithm createCipher(SymmetricKey key, byte[] iv) throws ProtocolException {
        CipherAlgorithm cipher = CipherHelper.createCipher(key.getCipherAlgorithm());
        cipher.setKey(key.getKey());
        cipher.setIv(iv);
        return cipher;
    }

    /**
     * Expects the reader to sit right after the flags byte. All fields are read before the key
     * check, so a container whose key is unknown still leaves the stream positioned past its end.
     */
    private Container decodeContainer(TlcpDataReader reader, ByteArrayOutputStream prefix, boolean sign, boolean encrypt)
            throws IOException, ProtocolException {

        byte[] keyBlock = readKeyBlock(reader);
        SymmetricKey key = this.certificateStore.readSymmetricKey(keyBlock);

        byte[] iv = reader.readSizedBytes();
        byte[] payload = reader.readSizedBytes();
        // Taken after the payload and before the signature is read, so the signed message spans
        // the version byte through the payload but not the signature itself.
        byte[] message = sign ? prefix.toByteArray() : null;
        byte[] signature = sign ? reader.readSizedBytes() : null;

        // Returning null instead of throwing lets a caller such as FirstMatchCodec go on to its
        // next codec.
        if (key == null) {
            // No matching key - skip.
            return null;
        }

        // Create a cipher for the decoding.
        CipherAlgorithm cipher = createCipher(key, iv);

        // Only containers that are both signed and encrypted are decoded; any other combination
        // stops here with code 0.
        if (!sign || !encrypt) {
            throw new ProtocolException(0, "Must sign AND encrypt.");
        }

        if (sign) {
            // Verify signature of the message.
            byte[] expectedSignature = CipherHelper.createSignatureBuilder(key.getHashAlgorithm())
                    .buildSignature(key, message, iv, null);

            // The expected signature is rebuilt from the key, the gathered prefix bytes and the
            // container IV; any difference raises code 2 before decryption is attempted.
            if (!Arrays.equals(signature, expectedSignature)) {
                // Invalid signature!
                throw new ProtocolException(2, "Signature invalid.");
            }
        }

        // Decrypt payload.
        byte[] decryptedPayload;

        try {
            if (encrypt) {
                CryptoTransform decrypter = cipher.createDecrypter();
                decryptedPayload = decrypter.doFinal(payload, 0, payload.length);
            } else {
                decryptedPayload = payload;
            }
        } catch (CryptoException ex) {
            // Wrapped as IOException so readContainer turns it into ProtocolException code 28.
            throw new IOException(ex);
        }

        // The raw key block read from the stream becomes the key reference, and no explicit IV is
        // kept.
        return new Container(sign, encrypt, keyBlock, decryptedPayload, null);
    }

    @Override
    public Object decode(InputStream stream) {
        return readContainer(stream);
    }

    @Override
    public void encode(OutputStream stream, Object o) throws ProtocolException {

        writeContainer(stream, (Container) o);
    }

    private void writePayload(Container container, SymmetricKey key, ByteArrayOutputStream payload, TlcpDataWriter writer) throws ProtocolException {
        // A fresh IV is drawn for every write from CipherHelper.generateKey for the key's
        // algorithm; it is written in the clear and used for both encryption and the signature.
        byte[] iv = CipherHelper.generateKey(key.getCipherAlgorithm());
        byte[] signatureIv = container.getIv();
        CipherAlgorithm cipher = createCipher(key, iv);

        CryptoTransform encrypter;
        try {
            encrypter = cipher.createEncrypter();
        }
        catch (CryptoException ex) {
            throw new ProtocolException(0, ex);
        }

        // Write IV.
        writer.writeSized(iv);

        // From version 7 the container's explicit IV is written as its own sized field after the
        // generated IV and left out of the signature input; below 7 it is not written and goes to
        // the signature builder instead.
        if (this.version >= 7) {
            signatureIv = null;

            if (container.getIv() != null) {
                writer.writeSized(container.getIv());
            }
        }

        // Write payload.
        byte[] rawPayload = container.getPayload();

        // The encrypter is created unconditionally, but the payload is only encrypted when the
        // container's flag asks for it; failures become code 28.
        if (container.getEncrypted()) {
            try {
                rawPayload = encrypter.doFinal(rawPayload, 0, rawPayload.length);
            } catch (Exception e) {
                throw new ProtocolException(28, e);
            }
        }

        writer.writeSized(rawPayload);

        // Write signature.
        if (container.getSigned()) {
            // Taken before the signature is appended, so it covers the version byte, flags, key
            // ref, IVs and payload.
            byte[] message = payload.toByteArray();
            byte[] signature = CipherHelper.createSignatureBuilder(key.getHashAlgorithm())
                    .buildSignature(key, message, iv, signatureIv);
            writer.writeSized(signature);
        }
    }

    /**
     * Writes a container to a stream.
     * @param output The stream to write the container to.
     * @param container The container to write to the stream.
     * @throws ProtocolException on protocol violations.
     */
    public void writeContainer(OutputStream output, Container container)
            throws ProtocolException {

        // The key is resolved before anything is written, so an unknown key ref fails with code 0
        // and leaves the output untouched. The stream later receives the key's own ref, not the
        // container's.
        SymmetricKey key = certificateStore.readSymmetricKey(container.getKeyRef());

        if (key == null) {
            throw new ProtocolException(0);
        }

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        TlcpDataWriter writer = new TlcpDataWriter(payload);

        int flags = 0;

        // Bit 0x02 is always set (the only layout readContainer decodes), 0x04 marks encryption,
        // 0x08 a signature and 0x10 an explicit IV; a signed, encrypted container without IV gets
        // 0x0E.
        flags |= 2| (container.getEncrypted() ? 0x04 : 0x00) |  (container.getSigned() ? 0x08 : 0x00);

        if (container.getIv() != null) {
            flags |= 0x10;
        }

        // Version.
        try {
            // The value 1 has one significant bit, so writeCompactByte emits it as the single byte
            // 0x01.
            writer.writeCompactByte((byte) 1);
            writer.writeByte((byte) flags);
            writer.writeRaw(key.getKeyRef());
            writePayload(container, key, payload, writer);
            // Everything is buffered first, so an exception while building leaves the output
            // stream unwritten.
            payload.writeTo(output);
        } catch (IOException e) {
            throw new ProtocolException(28, e);
        }
    }

    /**
     * Reads a container from a stream.
     * @param stream The stream to read the container from.
     * @return The container.
     */
    public Container readContainer(InputStream stream) {

        try {
            try {
                // prefix is handed to the sniffing stream, and its contents later serve as the
                // signed message in decodeContainer.
                ByteArrayOutputStream prefix = new ByteArrayOutputStream();
                SniffingInputStream sniffingInputStream = new SniffingInputStream(stream, prefix, true);
                TlcpDataReader reader = new TlcpDataReader(sniffingInputStream);
                byte v = reader.readCompactByte();

                if (v != 1) {
                    throw new ProtocolException(27, "Unsupported symmetric key version " + v);
                }

                // Bits used: 0x02 version-2 payload layout, 0x04 encrypted, 0x08 signed, 0x10
                // explicit IV, 0x20 message digest, 0x40 successor.
                int flags = reader.readUInt8() & 0xFF;

                boolean hasVersion2Payload = (flags & 0x02) != 0;
                boolean sign = (flags & 0x08) != 0;
                boolean hasIv = (flags & 0x10) != 0;

                boolean encrypt = (flags & 0x04) != 0;

                boolean hasSuccessor = (flags & 0x40) != 0;
                boolean hasMessageDigest = (flags & 0x20) != 0;

                // A container must carry a signature, encryption or a digest; none of them gives
                // code 29.
                if (!sign && !encrypt && !hasMessageDigest) {
                    throw new ProtocolException(29, "A crpyt container must be used for signature, encryption or message digest.");
                }

                // Explicit IV, digest and successor containers are rejected; the
                // UnsupportedOperationException passes through the outer catch unchanged.
                if (hasIv) {
                    // Not yet supported.
                    throw new UnsupportedOperationException();
                }

                if (hasMessageDigest) {
                    // Not yet supported.
                    throw new UnsupportedOperationException();
                }

                if (hasSuccessor) {
                    // Not yet supported.
                    throw new UnsupportedOperationException();
                }

                if (!sign && !encrypt) {
                    // Not yet supported.
                    throw new UnsupportedOperationException();
                }

                if (hasVersion2Payload) {
                    return decodeContainer(reader, prefix, sign, encrypt);
                } else {
                    // Not yet supported.
                    throw new UnsupportedOperationException();
                }
            } catch (IOException e) {
                // The original IOException, including decryption failures wrapped in
                // decodeContainer, is dropped; only code 28 remains.
                throw new ProtocolException(28);
            }
        } catch (Throwable thrown) {
            // Rethrows ProtocolException and other checked exceptions unchanged without declaring
            // them, since decode has no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A length-prefixed block followed by 4 fixed bytes, returned together as one array.
     */
    private static byte[] readHeaderBlock(TlcpDataReader reader) {
        return Utils.concatBytes(readLengthPrefixed(reader), reader.readBytes(4));
    }

    private static byte[] readLengthPrefixed(TlcpDataReader reader) {
        byte[] lengthBytes = reader.readBytes(2);
        // The 2-byte length is little-endian: bytes 0x05 0x01 give 5 + 256 = 261 content bytes.
        // The length bytes stay in the returned array.
        int len = (lengthBytes[0] & 0xff) + ((lengthBytes[1] & 0xff) << 8);
        byte[] content = reader.readBytes(len);

        return Utils.concatBytes(lengthBytes, content);
    }

    /**
     * Three blocks of the same shape in a row, each 2 length bytes, that many content bytes and 4
     * more; kept raw so the certificate store and the returned container see the exact wire bytes.
     */
    private static byte[] readKeyBlock(TlcpDataReader reader) {
        byte[] firstHeader = readHeaderBlock(reader);
        byte[] secondHeader = readHeaderBlock(reader);
        byte[] thirdBlock = readLengthPrefixed(reader);
        byte[] thirdSuffix = reader.readBytes(4);

        return Utils.concatBytes(firstHeader, secondHeader, thirdBlock, thirdSuffix);
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so any throwable leaves as is; the return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
