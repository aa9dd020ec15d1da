package net.dalsalix.mc.tlcp;

public class Constants
{
    /**
     * The upper bound is inclusive. Together with the next constant, firmware versions 0x06 to
     * 0x3F (6 to 63) are supported.
     */
    public static final int SUPPORTED_FW_VERSION_UNTIL_INCL = 0x3F;
    public static final int SUPPORTED_FW_VERSION_FROM = 0x06;



    /**
     * Record type used to locate protocol messages stored as binary data (e. g. NDEF records).
     */
    public static final byte[] TK_NDEF_RECORD_TYPE = "tapkey.net:1".getBytes();

    /**
     * Expected maximum deviation between time on the phone and the lock.
     */
    public static final long DATETIME_DEVIATION_MAX_EXPECTED_MS = 0x927C0;

    /**
     * 0xEA60 is 60000 ms, one minute.
     */
    public static final long DATETIME_DEVIATION_SYNC_THRESHOLD_1_MS = 0xEA60;

    /**
     * 0x927C0 is 600000 ms, ten minutes, the same as the maximum expected deviation.
     */
    public static final long DATETIME_DEVIATION_SYNC_THRESHOLD_2_MS = 0x927C0;

    public static final long DATETIME_DEVIATION_MAX_WARNING_THRESHOLD_MS = 0xEA60;
}
