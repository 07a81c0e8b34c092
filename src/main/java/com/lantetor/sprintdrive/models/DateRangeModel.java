package com.lantetor.sprintdrive.models;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A time range in epoch milliseconds that runs from the given start to the last millisecond of
 * that start's day in the given time zone.
 */
public class DateRangeModel {

    private long start;
    private long end;

    public DateRangeModel(long start, TimeZone timezone) {
        this.start = start;
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(start);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        this.end = calendar.getTimeInMillis();
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
