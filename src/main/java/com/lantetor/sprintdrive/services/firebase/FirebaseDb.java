/*
 * Writes per-user records to Firebase Realtime Database and uploads log files to Firebase Storage,
 * reporting outcomes through IPushCallback. pushToken stores the messaging token with device and
 * app details, confirmCommandRcpt stamps when a remote command arrived, and pushLogs uploads one
 * file. Each database method registers a single-value read listener on its node before issuing the
 * write, so the callback reports how that read ended, not whether the write landed. Node and path
 * names come from the app_name string resource with spaces removed and the username with dots
 * removed.
 */
package com.lantetor.sprintdrive.services.firebase;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppInfoData;
import com.lantetor.sprintdrive.models.FirebaseUserData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.io.File;
import java.util.TimeZone;

public class FirebaseDb {

    private static final String TAG = "FirebaseDb";

    /**
     * Every call site accepts a null callback, in which case nothing is reported.
     */
    public interface IPushCallback {
        void onSuccess();
        void onFail();
    }

    /**
     * With no stored user data nothing is written and the callback never fires. Otherwise setValue
     * replaces whatever the username child under the users node held.
     */
    public static final void pushToken(final Context context, String token, final IPushCallback callback) {
        UserData userData = UserDataUtils.getUserData(context);
        if (userData != null) {
            String username = userData.username;
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // Spaces are stripped from the app name, so an app name "My App" gives the node
            // "MyAppusers".
            String app_name = context.getResources().getString(R.string.app_name).replaceAll(" ", "");
            Log.d(TAG, "app_name=" + app_name);
            DatabaseReference users_ref = database.getReference(app_name + "users");
            // The listener reads the whole users node once. onDataChange fires whatever the data
            // holds, and onCancelled, for example when database rules deny the read, maps to
            // onFail.
            users_ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "onDataChange");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "onCancelled");
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            });

            // Realtime Database keys may not contain '.', so "driver.one" becomes "driverone". Two
            // usernames that differ only in dots therefore share one node.
            username = username.replaceAll("\\.", "");
            Log.d(TAG, "username=" + username);

            AppData appData = AppData.getInstance();
            AppInfoData appInfoData  = appData.getAppInfoData();
            FirebaseUserData fbUserData = new FirebaseUserData();
            fbUserData.base_url = userData.base_url;
            fbUserData.token = token;
            // This fallback version string is kept only when AppData has no AppInfoData loaded.
            fbUserData.app_version = "2.1.106";
            if (appInfoData != null) {
                fbUserData.app_version = appInfoData.versionName;
            }
            fbUserData.device = Build.MANUFACTURER + "-" + Build.MODEL;
            fbUserData.android_sdk = Integer.toString(Build.VERSION.SDK_INT);
            // The time comes from the server-synced clock and is formatted in GMT, so records from
            // devices in different zones line up.
            long currentTime = SprintDriveServerTime.getInstance(context).getCurrentTime(context);
            fbUserData.date = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), currentTime, "MMMM dd, yyyy HH:mm:ss");

            users_ref.child(username).setValue(fbUserData);
        }
    }

    /**
     * The receipt time goes to the node named by the app name plus "_notification_received", under
     * username and then command. A repeated command overwrites its earlier time. Without user data
     * the callback never fires.
     */
    public static void confirmCommandRcpt(final Context context, final String command, final IPushCallback callback) {
        UserData userData = UserDataUtils.getUserData(context);
        if (userData != null) {
            String username = userData.username;
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            String app_name = context.getResources().getString(R.string.app_name).replaceAll(" ", "");
            Log.d(TAG, "app_name=" + app_name);
            DatabaseReference ref = database.getReference(app_name + "_notification_received");
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "onDataChange");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "onCancelled");
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            });

            username = username.replaceAll("\\.", "");
            Log.d(TAG, "username=" + username);
            // Unlike pushToken, this uses the device clock in the default time zone, so receipt
            // times are local device times.
            String date = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            ref.child(username).child(command).setValue(date);
        }
    }

    /**
     * Uploads to the app name, then "logs", the username and the file name. A same-named file for
     * the same user replaces the earlier one. The folder is "na" when no user data is stored.
     */
    public static final void pushLogs(final Context context, File file, final IPushCallback callback) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        String app_name = context.getResources().getString(R.string.app_name).replaceAll(" ", "");
        String username = "na";
        UserData userData = UserDataUtils.getUserData(context);
        if (userData != null) {
            username = userData.username;
        }
        username = username.replaceAll("\\.", "");

        StorageReference fileRef = storageRef.child(app_name).child("logs").child(username).child(file.getName());
        // The authority must match a FileProvider declared in the manifest, and the file must sit
        // in one of its paths. Otherwise getUriForFile throws IllegalArgumentException before any
        // upload starts.
        Uri uri = FileProvider.getUriForFile(context, "com.lantetor.sprintdrive.provider", file);
        UploadTask uploadTask = fileRef.putFile(uri);

        // Only one of these two listeners runs for the upload.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(TAG, "onFailure");
                if (callback != null) {
                    callback.onFail();
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "onSuccess");
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }
}
