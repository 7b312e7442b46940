/*
 * Converts between calendar fields, epoch milliseconds and text. Field-based methods take a
 * 1-based month and convert it to Calendar's 0-based month. formatIso and formatCompact validate
 * ranges and zero-pad each field, while the millisecond and Date methods use a per-call
 * SimpleDateFormat fixed to Locale.US and an explicit zone. The Local and Utc variants differ only
 * in the time zone of the Calendar they build, and no field-based string carries a zone marker.
 */
package com.sydavo.ble;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A wrapper class for working with dates and times.
 */
final class DateUtils
{
    private static String amMarker = "AM";
    private static String pmMarker = "PM";

    public static long toMillisLocal(int y, int m, int d, int h, int mi, int s)
    {
        // Starts from a calendar at the current time in the default zone, so every field down to
        // milliseconds is set to avoid leftovers. Values are not validated and the lenient
        // calendar rolls them over; for example, d=32 with m=1 gives February 1.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, y);
        // Calendar months are 0-based, so m=3 is stored as 2.
        calendar.set(Calendar.MONTH, m - 1);
        calendar.set(Calendar.DATE, d);
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, mi);
        calendar.set(Calendar.SECOND, s);
        calendar.set(Calendar.MILLISECOND, 0);
        java.util.Date time = calendar.getTime();
        return time.getTime();
    }

    public static String formatIso(int y, int m, int d, int h, int mi, int s, int millis)
    {
        // For example, (12, 3, 5, 7, 8, 9, 45) gives "0012-03-05T07:08:09.045". millis is not
        // range-checked and no zone suffix is added.
        validateFields(y, m, d, h, mi, s);
        StringBuffer b = new StringBuffer();
        String yString = StringUtils.zeroPadInt(y, 4);
        String mString = StringUtils.zeroPadInt(m, 2);
        String dString = StringUtils.zeroPadInt(d, 2);
        String hString = StringUtils.zeroPadInt(h, 2);
        String miString = StringUtils.zeroPadInt(mi, 2);
        String sString = StringUtils.zeroPadInt(s, 2);
        String millisString = StringUtils.zeroPadInt(millis, 3);
        b.append(yString);
        b.append('-');
        b.append(mString);
        b.append('-');
        b.append(dString);
        b.append('T');
        b.append(hString);
        b.append(':');
        b.append(miString);
        b.append(':');
        b.append(sString);
        b.append('.');
        b.append(millisString);
        return b.toString();
    }

    public static String formatIsoMillis(Long millis)
    {
        // Renders the instant in UTC with a literal Z; a null argument yields null.
        return formatMillis(millis, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    public static String formatMillis(Long millis, String format, TimeZone timeZone)
    {
        if (millis != null)
        {
            return formatDate(new Date(millis), format, timeZone);
        }
        return null;
    }

    public static String formatCalendar(Calendar calendar)
    {
        // Reads the fields in the calendar's own time zone and adds 1 back to the 0-based month.
        return formatIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
    }

    public static String formatDate(Date date, String format, TimeZone timeZone)
    {
        String ret = null;
        if (date != null)
        {
            // A new formatter is created on each call, since SimpleDateFormat holds mutable state
            // and is not safe to share across threads.
            SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
            fmt.setTimeZone(timeZone);
            // setCalendar replaces the formatter's calendar along with its zone, so this calendar
            // is built in timeZone to keep the zone set just above.
            GregorianCalendar calendarToSet = new GregorianCalendar(timeZone, Locale.US);
            fmt.setCalendar(calendarToSet);
            ret = fmt.format(date);
        }
        return ret;
    }

    public static Calendar toLocalCalendar(long millis)
    {
        Calendar cal = new GregorianCalendar();
        Date date = new Date(millis);
        cal.setTime(date);
        return cal;
    }

    public static Date parseIso(String iso)
    {
        // Input must follow the pattern, including fractional seconds and a trailing Z; otherwise
        // parseDate returns null.
        return parseDate(iso, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    private static Date parseDate(String str, String format, TimeZone timeZone)
    {
        Date ret = null;
        if (str != null && format != null)
        {
            try
            {
                SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
                fmt.setTimeZone(timeZone);
                GregorianCalendar calendarToSet = new GregorianCalendar(timeZone, Locale.US);
                fmt.setCalendar(calendarToSet);
                ret = fmt.parse(str);
            }
            catch (Exception ex)
            {
                // unparseable input yields null
            }
        }
        return ret;
    }

    public static long toMillisUtc(int y, int m, int d, int h, int mi, int s)
    {
        Calendar calendar = new GregorianCalendar();
        // Setting the zone before the fields makes them read as UTC wall time.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m - 1);
        calendar.set(Calendar.DATE, d);
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, mi);
        calendar.set(Calendar.SECOND, s);
        calendar.set(Calendar.MILLISECOND, 0);
        java.util.Date time = calendar.getTime();
        return time.getTime();
    }

    public static Calendar toUtcCalendar(long millis)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(millis);
        cal.setTime(date);
        return cal;
    }

    public static String formatCompact(int y, int m, int d, int h, int mi, int s)
    {
        // Same fields as formatIso without separators or milliseconds; for example, (12, 3, 5, 7,
        // 8, 9) gives "00120305070809".
        validateFields(y, m, d, h, mi, s);
        StringBuffer b = new StringBuffer();
        String yString = StringUtils.zeroPadInt(y, 4);
        String mString = StringUtils.zeroPadInt(m, 2);
        String dString = StringUtils.zeroPadInt(d, 2);
        String hString = StringUtils.zeroPadInt(h, 2);
        String miString = StringUtils.zeroPadInt(mi, 2);
        String sString = StringUtils.zeroPadInt(s, 2);
        b.append(yString);
        b.append(mString);
        b.append(dString);
        b.append(hString);
        b.append(miString);
        b.append(sString);
        return b.toString();
    }

    public static String formatLocalMillis(long millis)
    {
        return formatCalendar(toLocalCalendar(millis));
    }

    /**
     * The same instant gives different text than formatLocalMillis unless the default zone is UTC,
     * and neither output says which zone was used.
     */
    public static String formatUtcMillis(long millis)
    {
        return formatCalendar(toUtcCalendar(millis));
    }

    private static void validateFields(int y, int m, int d, int h, int mi, int s)
    {
        // Day is checked only against 1 to 31, not the month's length. s=-1 passes, and zeroPadInt
        // then renders it as "-1".
        if (y < 1 || y > 9999)
        {
            throw new IllegalArgumentException("year is out of bounds");
        }
        else if (m < 1 || m > 12)
        {
            throw new IllegalArgumentException("month is out of bounds");
        }
        else if (d < 1 || d > 31)
        {
            throw new IllegalArgumentException("day is out of bounds");
        }
        else if (h < 0 || h > 23)
        {
            throw new IllegalArgumentException("hour is out of bounds");
        }
        else if (mi < 0 || mi > 59)
        {
            throw new IllegalArgumentException("minute is out of bounds");
        }
        else if (s != -1 && (s < 0 || s > 59))
        {
            throw new IllegalArgumentException("second is out of bounds");
        }
    }
}
