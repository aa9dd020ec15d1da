package net.dalsalix.nfc;

import java.io.ByteArrayOutputStream;

public final class Utils {

    private Utils() {
    }

    /**
     * A tag or lock id as upper-case hex bytes separated by colons, e.g. "04:A1:FF".
     */
    public static String getReadableUid(byte[] uid) {
        StringBuilder sb = new StringBuilder();
        for (byte b : uid) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Upper-case hex without separators, e.g. "04A1FF".
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] concatBytes(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
