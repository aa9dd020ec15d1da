/*
 * Formats byte arrays as upper-case hex through CodecUtils and joins byte arrays.
 */
package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;

import net.dalsalix.mc.tlcp.codec.CodecUtils;

public final class Utils {

    private Utils() {
    }

    /**
     * A tag or lock id as upper-case hex bytes separated by colons, e.g. "04:A1:FF".
     */
    public static String getReadableUid(byte[] uid) {
        // Upper-casing here keeps the output independent of the case CodecUtils uses.
        return CodecUtils.toHex(uid, ":").toUpperCase();
    }

    /**
     * Upper-case hex without separators, e.g. "04A1FF".
     */
    public static String bytesToHexString(byte[] data) {
        return CodecUtils.toHex(data).toUpperCase();
    }

    public static byte[] concatBytes(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are appended in argument order; with no parts the result is an empty array.
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
