package com.lantetor.sprintdrive.utils;

import android.content.Context;

import com.lantetor.sprintdrive.models.DateRangeModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text and durations. Patterns are SimpleDateFormat patterns, read in the US locale.
 */
public final class DateUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String millisDateToString(TimeZone timezone, long millis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(timezone);
        return formatter.format(new Date(millis));
    }

    /**
     * Epoch milliseconds of the text read in the given zone; 0 when the text is null or does not
     * match the pattern.
     */
    public static long dateStringToMillis(TimeZone timezone, String date, String format) {
        if (date == null) {
            return 0L;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(timezone);
        try {
            return formatter.parse(date).getTime();
        } catch (ParseException ex) {
            return 0L;
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" in the given zone and gives the range from that time to the end
     * of its day. Text that does not match gives the range from now to the end of today.
     */
    public static DateRangeModel getOneDayRangeFromString(TimeZone timezone, String date) {
        long start = dateStringToMillis(timezone, date, "yyyy-MM-dd HH:mm:ss");
        if (start == 0L) {
            start = System.currentTimeMillis();
        }
        return new DateRangeModel(start, timezone);
    }

    /**
     * True when more than limit milliseconds lie between from and to.
     */
    public static boolean isAboveLimit(long from, long to, long limit) {
        return (to - from) > limit;
    }

    /**
     * Whole days from the first date to the second, both read with the pattern in the given zone,
     * e.g. yesterday to today gives 1.
     */
    public static long getDaysBetweenDates(TimeZone timezone, String format, String from, String to) {
        long fromMillis = dateStringToMillis(timezone, from, format);
        long toMillis = dateStringToMillis(timezone, to, format);
        return Math.round((double) (toMillis - fromMillis) / DAY_MILLIS);
    }

    /**
     * A duration in words, e.g. 480000 gives "8 minutes" and 3723000 "1 hour 2 minutes 3 seconds"
     * (seconds only when showSeconds is true). Zero parts are left out; "0 seconds" or
     * "0 minutes" when nothing is left.
     */
    public static String convertDuration(Context context, long millis, boolean showSeconds) {
        long seconds = Math.abs(millis) / 1000;
        StringBuilder builder = new StringBuilder();
        appendUnit(builder, seconds / 3600, "hour");
        appendUnit(builder, (seconds / 60) % 60, "minute");
        if (showSeconds) {
            appendUnit(builder, seconds % 60, "second");
        }
        if (builder.length() == 0) {
            builder.append(showSeconds ? "0 seconds" : "0 minutes");
        }
        return builder.toString();
    }

    /**
     * Seconds in words, e.g. 30 gives "30 seconds" and 90 "1 minute 30 seconds".
     */
    public static String convertSecsToMinsSecs(Context context, int secs) {
        return convertDuration(context, secs * 1000L, true);
    }

    private static void appendUnit(StringBuilder builder, long count, String unit) {
        if (count > 0) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(count).append(" ").append(unit).append(count == 1 ? "" : "s");
        }
    }
}
