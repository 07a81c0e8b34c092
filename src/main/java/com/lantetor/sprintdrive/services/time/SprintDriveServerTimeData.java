/*
 * Persists the server-time anchor in one private SharedPreferences file under three keys: the
 * server epoch millis as a string, the elapsedRealtime value paired with it, and the wall-clock
 * time of the last update. Each accessor opens the file itself. When the context is null, each
 * accessor does nothing or returns null or 0. Writes use commit, so a value is written to disk
 * before the method returns and a read right after sees it.
 */
package com.lantetor.sprintdrive.services.time;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SprintDriveServerTimeData {

    // @formatter:off
    private static final String PREF_NAME = "9dec95f44255c41f99960d1117efc42c";
    /**
     * Opaque key names; changing any of them leaves earlier stored values unreachable, so they
     * read back as absent.
     */
    private static final String PREF_KEY_SERVER_TIME    = "32dcc8b963752a2cec1f612f20c85819";
    private static final String PREF_KEY_ELAPSED_REAL_TIME  = "39cfb704b2ffec2caf81bf29415e83fa";
    private static final String PREF_KEY_LAST_UPDATE    = "1eb0e20ffb4acc27fd032a3fe443b6a6";

    /**
     * Zone for the Calendars built from stored millis; a Date's epoch value is the same in any
     * zone.
     */
    public static final String TIMEZONE_SERVER = "GMT";
    // @formatter:on

    public static final void setServerDate(Context context, Date value) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    if (value != null) {
                        // Stored as a decimal string and read back with Long.parseLong.
                        editor.putString(PREF_KEY_SERVER_TIME, Long.toString(value.getTime()));
                    } else {
                        // Null removes the key, so getServerDate then returns null.
                        editor.remove(PREF_KEY_SERVER_TIME);
                    }
                    editor.commit();
                }
            }
        }
    }

    public static final Date getServerDate(Context context) {
        Date value = null;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                String s_value = pref.getString(PREF_KEY_SERVER_TIME, null);
                // A missing or empty string means no anchor; a non-numeric string would make
                // parseLong throw NumberFormatException.
                if ((s_value != null) && (s_value.length() > 0)) {
                    Long date_long = Long.parseLong(s_value);
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_SERVER));
                    cal.setTimeInMillis(date_long);
                    value = cal.getTime();
                }
            }
        }
        return value;
    }

    public static final void setTimerElapsedRealTime(Context context, long value) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putLong(PREF_KEY_ELAPSED_REAL_TIME, value);
                    editor.commit();
                }
            }
        }
    }

    public static final long getTimerElapsedRealTime(Context context) {
        long value = 0;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                // Reads as 0 when never written, the same value the caller uses for no anchor.
                value = pref.getLong(PREF_KEY_ELAPSED_REAL_TIME, 0);
            }
        }
        return value;
    }

    public static final void setLastUpdate(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    // Stamps the wall clock at the time of the call rather than taking a value
                    // from the caller.
                    editor.putLong(PREF_KEY_LAST_UPDATE, System.currentTimeMillis());
                    editor.commit();
                }
            }
        }
    }

    public static final long getLastUpdate(Context context) {
        long value = 0;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                // Defaults to 0, which isTimeUpdated sees as far outside its six-hour window.
                value = pref.getLong(PREF_KEY_LAST_UPDATE, 0);
            }
        }
        return value;
    }
}
