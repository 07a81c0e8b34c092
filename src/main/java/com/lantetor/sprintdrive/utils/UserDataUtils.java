/*
 * Restores the signed-in user's data and server base URL, preferring the in-memory AppData copy
 * and falling back to values stored in private shared preferences and the local database. It can
 * also wipe all local state and relaunch the app. Both getters cache what they load back into
 * AppData, so later calls skip the preference and database reads.
 */
package com.lantetor.sprintdrive.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.UserData;

import java.io.File;

public final class UserDataUtils {
    private static final String TAG = UserDataUtils.class.getSimpleName();

    public static final UserData getUserData(Context context){
        UserData userData = AppData.getInstance().getUserData();
        // The fallback runs only when nothing is cached and a context is given. A stored id of 0
        // (the default when absent) or a missing base URL leaves the result null.
        if(userData == null && context != null){
            SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
            long userId = sharedPref.getLong("b64145fa89623d0c45c96380bc2bbe78", 0);
            if(userId > 0){
                String base_url = sharedPref.getString("7a00fe47f5643751ff232c0bde3bfe13", null);
                if(base_url != null) {
                    Long userId_Long = new Long(userId);
                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    // The user is looked up by both id and base URL, and restoring a user also
                    // marks them as clocked in.
                    userData = db.getUserData(userId_Long, base_url);
                    AppData.getInstance().setUserData(userData);
                    AppData.getInstance().setIs_clocked_in(true);
                }
            }
        }
        return userData;
    }

    public static final String getBaseUrl(Context context){
        String base_url = AppData.getInstance().getBaseUrl();
        if(base_url == null){
            SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
            long userId = sharedPref.getLong("b64145fa89623d0c45c96380bc2bbe78", 0);
            if(userId > 0){
                base_url = sharedPref.getString("7a00fe47f5643751ff232c0bde3bfe13", null);
                AppData.getInstance().setBaseUrl(base_url);
            }
        }
        // Never returns null: with no cached or stored URL the result is an empty string, which is
        // not cached.
        if(base_url == null){
            base_url = "";
        }
        Log.d(TAG, "getBaseUrl base_url=" + base_url);
        return base_url;
    }

    public static final void resetData(Context context) {
        boolean deleted = false;
        try {
            // The parent of the cache folder is the app's private data folder, so this removes
            // shared preferences, databases and files together.
            File dir = context.getCacheDir().getParentFile();
            // Deletes each entry with its contents, skipping any that cannot be removed, and
            // cleanup still runs. If listing throws, no cleanup or restart happens.
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Saved state is also cleared through the database and app-state helpers, and the
            // photo on external storage lies outside the deleted folder, so it is removed
            // separately.
            if (deleted) {
                SprintDriveDb db = SprintDriveDb.getInstance(context);
                db.clearSavedUser();
                AppStateUtils.setVehicle_load_list_id(context, null);
                AppStateUtils.setRouteCode(context, "");
                ImageUtils.deleteImageFile(context, "driver.jpg");
                restartApp(context);
            }
        }
    }

    /**
     * Deleting first handles files and empty folders in one step. A folder that refuses is emptied
     * recursively and then deleted again, and a second failure is ignored.
     */
    private static void deleteRecursive(File file) {
        if (file.delete()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void restartApp(Context context)
    {
        Intent mStartActivity = new Intent(context,SplashScreenActivity.class);
        // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier restart intent that
        // is still pending.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The splash screen is scheduled 100 ms ahead and the process is then ended, so nothing
        // after a call to this method runs.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
