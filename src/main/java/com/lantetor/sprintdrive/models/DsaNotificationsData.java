/*
 * Stores route notifications and the ids of notifications already read as two JSON strings in one
 * private preference file, using Gson. getAllUnread combines the two: it loads both lists and
 * keeps each notification whose operations_notification_id, written as a decimal string, is absent
 * from the read list. The lists are saved and cleared independently, and clearAll removes both.
 * The getters return an empty list when the context is null or nothing is stored.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DsaNotificationsData {

    private final static String TAG = DsaNotificationsData.class.getSimpleName();

    /**
     * Opaque fixed names; changing them leaves previously saved notifications unreachable.
     */
    private final static String SHARED_PREF_NAME = "84378dd9a7de84be6873542b03395c48";
    private final static String KEY_NOTIFICATIONS = "f5fbb57a0cb63be6b127f862a63610f6";
    private final static String KEY_READ_NOTIFICATIONS = "848564607479778e4a0aca58fb0b58a5";

    /**
     * A null list is stored as an empty string, which getNotifications reads back as an empty
     * list.
     */
    public static final void saveNotifications(Context context, List<RouteNotification> notifications) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson g = new Gson();
            String jsonText = "";
            if (notifications != null) {
                jsonText = g.toJson(notifications);
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_NOTIFICATIONS, jsonText);
            editor.commit();
        }
    }

    /**
     * Decodes into an array and copies it into an ArrayList, so the caller gets a list that can
     * grow, which Arrays.asList alone would not give.
     */
    public static final List<RouteNotification> getNotifications(Context context) {
        List<RouteNotification> notifications = new ArrayList<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson g = new Gson();
                String jsonText = sharedPref.getString(KEY_NOTIFICATIONS, null);
                if (jsonText != null && jsonText.length() > 0) {
                    RouteNotification[] notification_array = g.fromJson(jsonText, RouteNotification[].class);
                    notifications = new ArrayList<>(Arrays.asList(notification_array));
                }
            }
        }
        return notifications;
    }

    /**
     * For example, with notifications 5, 7 and 9 and read ids ["7"], the result holds 5 and 9. Ids
     * match only in plain Long.toString form, so "07" would not count as read.
     */
    public static final List<RouteNotification> getAllUnread(Context context) {

        List<RouteNotification> notifications = DsaNotificationsData.getNotifications(context);
        List<String> read_notifications = DsaNotificationsData.getReadNotifications(context);

        List<RouteNotification> unread = new ArrayList<>();
        for (RouteNotification n: notifications) {
            String notification_id = Long.toString(n.operations_notification_id);
            if (read_notifications.contains(notification_id)) { continue; }

            unread.add(n);
        }

        return unread;
    }

    /**
     * Removes only the notification list; read ids stay until clearReadNotifications is called.
     */
    public static final void clearNotifications(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_NOTIFICATIONS);
                editor.commit();
            }
        }
    }

    /**
     * Replaces the whole stored list, so marking one more id as read means saving the full list
     * again.
     */
    public static final void setReadNotifications(Context context, List<String> read_notifications) {

        if (context == null) { return; }

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson g = new Gson();
            String jsonText = "";
            if (read_notifications != null) {
                jsonText = g.toJson(read_notifications);
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_READ_NOTIFICATIONS, jsonText);
            editor.commit();
        }
    }

    /**
     * Same array-then-ArrayList pattern as getNotifications, giving an empty modifiable list when
     * nothing is stored.
     */
    public static final List<String> getReadNotifications(Context context) {
        List<String> read_notifications = new ArrayList<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson g = new Gson();
                String jsonText = sharedPref.getString(KEY_READ_NOTIFICATIONS, null);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] read_notifications_array = g.fromJson(jsonText, String[].class);
                    read_notifications = new ArrayList<>(Arrays.asList(read_notifications_array));
                }
            }
        }
        return read_notifications;
    }

    public static final void clearReadNotifications(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_READ_NOTIFICATIONS);
                editor.commit();
            }
        }
    }

    /**
     * Clears both keys, each of which does nothing on its own when the context is null.
     */
    public static final void clearAll(Context context) {
        DsaNotificationsData.clearNotifications(context);
        DsaNotificationsData.clearReadNotifications(context);
    }
}
