/*
 * Formats the current time, or a given epoch-millisecond value, into fixed text patterns, and
 * parses the dashed date-time pattern back into a Date. Each method uses one shared static
 * formatter, built at class load with the default locale and default time zone.
 */
package app.net2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateFormats {
    private static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    public static String formatMinuteSecond() {
        return minuteSecondFormat.format(new Date());
    }

    public static String formatHourMinute() {
        return hourMinuteFormat.format(new Date());
    }

    public static String formatIsoNow() {
        return isoDateFormat.format(new Date());
    }

    public static String formatDateTime() {
        return dateFormat.format(new Date());
    }

    /**
     * Produces exactly the same text as formatDateTime(), using the same formatter.
     */
    public static String formatCurrentDateTime() {
        return dateFormat.format(new Date());
    }

    public static String formatCompactNow() {
        return compactDateFormat.format(new Date());
    }

    public static String formatCompact(long millis) {
        return compactDateFormat.format(new Date(millis));
    }

    public static String formatTimeNow() {
        return timeFormat.format(new Date());
    }

    /**
     * Uses dateTimeFormat, whose pattern is identical to dateFormat's. Its output therefore
     * matches formatDateTime() for the same instant.
     */
    public static String formatDateTime(long millis) {
        return dateTimeFormat.format(new Date(millis));
    }

    /**
     * Expects text in the form yyyy-MM-dd HH:mm:ss. Text that fails to parse returns null instead
     * of throwing, so callers must check the result.
     */
    public static Date parseDateTime(String dateString) {
        try {
            return dateTimeFormat.parse(dateString);
        } catch (ParseException e) {
        }
        return null;
    }
}
