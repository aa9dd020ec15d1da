/*
 * Converts between ISO 8601 style date-time text and GregorianCalendar or Date values. Formatting
 * writes a fixed pattern with milliseconds and the calendar zone's offset at that instant. Parsing
 * matches one regular expression, range-checks each captured field through Parse, and builds a
 * calendar in the given offset or in the default zone. toDate adds strict field validation on top
 * of parseDateTime, and every rejected input surfaces as NumberFormatException.
 */
package net.dalsalix.mc.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ISODateTimeFormatParser {

    /**
     * Group indexes into DateTimePattern; the skipped numbers are wrapper groups, e.g. group 7
     * holds seconds plus fraction, and groups 12 to 15 split the offset.
     */
    private static final int YearGroup = 1;
    private static final int MonthGroup = 2;
    private static final int DayGroup = 3;
    private static final int TimeGroup = 4;
    private static final int HourGroup = 5;
    private static final int MinuteGroup = 6;
    private static final int SecondGroup = 8;
    private static final int FractionGroup = 10;
    private static final int TimeZoneGroup = 11;
    /**
     * The '-' and ':' separators are optional, so both "2021-03-04T05:06" and "20210304T0506"
     * match; seconds, fraction and zone are optional, and the whole time part can be left out.
     */
    private static final Pattern DateTimePattern = Pattern.compile(
            "^(-?\\d{4})-?(\\d{2})-?(\\d{2})(T(\\d{2}):?(\\d{2}):?((\\d{2})([.,](\\d+))?)?(Z|(([+-]\\d{2})(:?(\\d{2}))?))?)?$");

    /**
     * Returns def when the group is absent, or throws when def is null; a leading '+' is stripped
     * first, and values outside min..max are rejected, e.g. month "13" throws.
     */
    private static int Parse(String s, int min, int max, Integer def) {
        if (s == null) {
            if (def == null) {
                throw new NumberFormatException();
            }
            return def;
        }

        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        int parsed = Integer.parseInt(s, 10);
        if (parsed < min || parsed > max) {
            throw new NumberFormatException();
        }
        return parsed;
    }

    public static String fromDate(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        return fromDate(calendar);
    }

    public static String fromDate(GregorianCalendar calendar) {
        String ret = String.format("%04d-%02d-%02d" + "T" + "%02d:%02d:%02d.%03d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));

        TimeZone tz = calendar.getTimeZone();
        if (tz != null) {
            // Offset at this instant, so daylight saving is included; e.g. 5400000 ms gives hour 1
            // and minutes 30, printed "+01:30".
            int offset = tz.getOffset(calendar.getTimeInMillis());
            int offsetHour = offset / 3600000;
            int offsetMinutes = Math.abs(offset) / 60000 % 60;
            ret += String.format("%+03d:%02d", offsetHour, offsetMinutes);
        }

        return ret;
    }

    public static GregorianCalendar parseDateTime(String text) {
        Matcher matcher = DateTimePattern.matcher(text);
        if (matcher == null || !matcher.matches()) {
            throw new NumberFormatException();
        }

        int year = Parse(matcher.group(YearGroup), -9999, 9999, null);
        int month = Parse(matcher.group(MonthGroup), 1, 12, null);
        int day = Parse(matcher.group(DayGroup), 1, 31, null);

        // Time groups default to 0, so a date-only text yields midnight.
        int hour = Parse(matcher.group(HourGroup), 00, 23, 0);
        int minute = Parse(matcher.group(MinuteGroup), 00, 59, 0);
        int second = Parse(matcher.group(SecondGroup), 00, 59, 0);

        String fractionalSeconds = matcher.group(FractionGroup);
        // The fraction is padded with zeros and cut to three digits: ".8" gives 800 ms and
        // ".123456" gives 123 ms.
        int milliseconds = fractionalSeconds == null ? 0
                : Parse((fractionalSeconds + "000").substring(0, 3), 00, 999, 0);

        String timeZone = matcher.group(TimeZoneGroup);

        // Negative years and year zero pass the pattern and Parse, but they are refused here.
        if (year < 1)
            throw new NumberFormatException("year not supported");

        GregorianCalendar calendar = new GregorianCalendar();
        // Drops the current time that the constructor filled in, so that only the parsed fields
        // count.
        calendar.clear();

        if (timeZone != null) {
            TimeZone tz;
            if ("Z".equals(timeZone)) {
                tz = TimeZone.getTimeZone("GMT");
            } else {
                // Offsets such as "+01:00", "+0100" or "+01" become custom zone IDs like
                // "GMT+01:00".
                tz = TimeZone.getTimeZone("GMT" + timeZone);
            }
            calendar.setTimeZone(tz);
            // Explicit offset given: no daylight saving adjustment
            calendar.set(Calendar.DST_OFFSET, 0);
        }

        // Without a zone group the calendar keeps the default time zone; Calendar months are
        // zero-based, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, milliseconds);

        return calendar;
    }

    public static Date toDate(String date) {
        GregorianCalendar calendar = parseDateTime(date);

        // Non-lenient mode makes getTime check the fields, so "2021-02-30" throws instead of
        // rolling over into March.
        calendar.setLenient(false);
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            throw new NumberFormatException();
        }
    }
}
