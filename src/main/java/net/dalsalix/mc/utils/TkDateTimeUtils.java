/*
 * Converts between Date and RFC 3339 text, and hands both directions to ISODateTimeFormatParser.
 */
package net.dalsalix.mc.utils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates as the server exchanges them: RFC 3339 (ISO 8601 date-time with zone).
 */
public final class TkDateTimeUtils {

    private TkDateTimeUtils() {
    }

    /**
     * Reads an RFC 3339 date-time, with "Z" or an offset, as {@link ISODateTimeFormatParser} and
     * {@link #toRfcDate} write it.
     */
    public static Date parseRfcDate(String text) {
        // Null text gives null without reaching the parser.
        return text == null ? null : ISODateTimeFormatParser.toDate(text);
    }

    /**
     * Writes a date in UTC, with milliseconds.
     */
    public static String toRfcDate(Date date) {
        // The UTC calendar makes the output independent of the device's default time zone.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return ISODateTimeFormatParser.fromDate(calendar);
    }
}
