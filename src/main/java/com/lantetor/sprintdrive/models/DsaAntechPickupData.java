/*
 * Keeps the state of one pickup in progress as JSON strings in a single private SharedPreferences
 * file, using Gson. The stored state covers an arrived flag, counted items, attachments per item,
 * proof attachments, package types and a contact person. Each kind has its own key with save, get
 * and clear methods, and the collection getters return an empty collection rather than null when
 * nothing is stored. processData runs an AsyncTask that reads the items, attachments, proof
 * attachments, contact person and the in-memory FlagData. It writes a tracking log and attachment
 * rows to SprintDriveDb, clears those keys, resets the flags, and then calls back on the main
 * thread. Data must therefore be saved before processData runs.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantetor.sprintdrive.api.AntechPackageType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class DsaAntechPickupData {

    private final static String TAG = DsaAntechPickupData.class.getSimpleName();

    /**
     * Every key below lives in this one preference file. The names are opaque fixed strings, so
     * changing any of them leaves data saved earlier unreachable.
     */
    private final static String SHARED_PREF_NAME = "dff353ae4f65a4db159d06fde954d734";
    private final static String KEY_HAS_SAVED_ARRIVED = "88bd05d882b42a862a40ee5502aba147";
    private final static String KEY_ITEMS = "ca92d159a66c884287bdb49e78000a7a";
    private final static String KEY_ATTACHMENTS = "e22bda0343aa872722b82cc997ece031";
    private final static String KEY_POD_ATTACHMENTS = "df2ce4641fa3c7cf9e1f6c4148ad30c5";
    private final static String KEY_ITEM_TYPES = "e2121518a8cb1138faec78c73471bb33";
    private final static String KEY_CONTACT_PERSON = "f63f1fb03ee7f215660b96445ff67759";

    /**
     * Only true is written; false removes the key, so hasSavedArrived falls back to its default.
     * commit() writes synchronously and its success result is ignored. processData never resets
     * this flag.
     */
    public static final void setSavedArrived(Context context, boolean b) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (b) { editor.putBoolean(KEY_HAS_SAVED_ARRIVED, b); }
            else { editor.remove(KEY_HAS_SAVED_ARRIVED); }
            editor.commit();
        }
    }

    /**
     * Returns false both when the context is null and when the key was never stored or was
     * removed.
     */
    public static final boolean hasSavedArrived(Context context) {
        if (context == null) { return false; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            return sharedPref.getBoolean(KEY_HAS_SAVED_ARRIVED, false);
        }
        return false;
    }

    /**
     * A null map is stored as an empty string. getItems treats an empty string like a missing key
     * and returns an empty map, so saving null behaves like a clear. The whole map replaces
     * whatever was stored before.
     */
    public static final void saveItems(Context context, HashMap<String, DsaAntechPickupItemData> items) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson g = new Gson();
            String jsonText = "";
            if (items != null) {
                jsonText = g.toJson(items);
            }
            Log.d(TAG, "saveItems jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_ITEMS, jsonText);
            editor.commit();
        }
    }

    /**
     * The result starts as an empty map and is replaced only when a non-empty JSON string is
     * found. A missing key and a stored "" both yield an empty map.
     */
    public static final HashMap<String, DsaAntechPickupItemData> getItems(Context context) {
        HashMap<String, DsaAntechPickupItemData> items = new HashMap<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson g = new Gson();
                String jsonText = sharedPref.getString(KEY_ITEMS, null);
                Log.d(TAG, "getItems jsonText=" + jsonText);
                if (jsonText != null && jsonText.length() > 0) {
                    // The TypeToken keeps the generic value type at runtime, so Gson builds
                    // DsaAntechPickupItemData objects instead of plain maps.
                    java.lang.reflect.Type type = new TypeToken<HashMap<String, DsaAntechPickupItemData>>() {}.getType();
                    items = g.fromJson(jsonText, type);
                }
            }
        }
        return items;
    }

    /**
     * Removes the key entirely, unlike saveItems(null), which stores an empty string; both read
     * back as an empty map.
     */
    public static final void clearItems(Context context) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(KEY_ITEMS);
            editor.commit();
        }
    }

    /**
     * The map keys are item index strings. processData looks up each item's list by
     * DsaAntechPickupItemData.index, so these keys must equal those index values exactly.
     */
    public static final void saveAttachments(Context context, HashMap<String, List<DsaAntechPickupItemAttachment>> attachments) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson g = new Gson();
            String jsonText = "";
            if (attachments != null) {
                jsonText = g.toJson(attachments);
            }
            Log.d(TAG, "saveAttachments jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_ATTACHMENTS, jsonText);
            editor.commit();
        }
    }

    /**
     * Same pattern as getItems: an empty map unless a non-empty JSON string is stored, with a
     * TypeToken keeping the nested List element type.
     */
    public static final HashMap<String, List<DsaAntechPickupItemAttachment>> getAttachments(Context context) {
        HashMap<String, List<DsaAntechPickupItemAttachment>> attachments = new HashMap<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson g = new Gson();
                String jsonText = sharedPref.getString(KEY_ATTACHMENTS, null);
                Log.d(TAG, "getAttachments jsonText=" + jsonText);
                if (jsonText != null && jsonText.length() > 0) {
                    java.lang.reflect.Type type = new TypeToken<HashMap<String, List<DsaAntechPickupItemAttachment>>>() {}.getType();
                    attachments = g.fromJson(jsonText, type);
                }
            }
        }
        return attachments;
    }

    public static final void clearAttachments(Context context) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(KEY_ATTACHMENTS);
            editor.commit();
        }
    }

    /**
     * Proof attachments form one flat list that is not tied to any item. processData stores each
     * of them with the note "Proof of delivery", not with its own note.
     */
    public static final void savePodAttachments(Context context, List<DsaAntechPickupItemAttachment> attachments) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson g = new Gson();
            String jsonText = "";
            if (attachments != null) {
                jsonText = g.toJson(attachments);
            }
            Log.d(TAG, "savePodAttachments jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_POD_ATTACHMENTS, jsonText);
            editor.commit();
        }
    }

    /**
     * Returns an empty list when nothing is stored, which lets processData call size() without a
     * null check.
     */
    public static final List<DsaAntechPickupItemAttachment> getPodAttachments(Context context) {
        List<DsaAntechPickupItemAttachment> attachments = new ArrayList<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                String jsonText = sharedPref.getString(KEY_POD_ATTACHMENTS, null);
                Log.d(TAG, "getPodAttachments jsonText=" + jsonText);
                if (jsonText != null && jsonText.length() > 0) {
                    Gson g = new Gson();
                    java.lang.reflect.Type type = new TypeToken<List<DsaAntechPickupItemAttachment>>() {}.getType();
                    attachments = g.fromJson(jsonText, type);
                }
            }
        }
        return attachments;
    }

    public static final void clearPodAttachments(Context context) {
        if (context == null) { return; }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(KEY_POD_ATTACHMENTS);
            editor.commit();
        }
    }

    /**
     * Replaces the whole stored list, and null is stored as an empty string. processData does not
     * clear this key, so package types persist from one pickup to the next.
     */
    public static final void setPackageTypes(Context context, List<AntechPackageType> package_types) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson g = new Gson();
                String jsonText = "";
                if (package_types != null) {
                    jsonText = g.toJson(package_types);
                }
                Log.d(TAG, "jsonText=" + jsonText);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(KEY_ITEM_TYPES, jsonText);
                editor.commit();
            }
        }
    }

    /**
     * Gson decodes into an array, which is then copied into an ArrayList. Arrays.asList alone
     * would return a fixed-size list, so the copy lets callers add or remove entries.
     */
    public static final List<AntechPackageType> getPackageTypes(Context context) {
        List<AntechPackageType> package_types = new ArrayList<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson g = new Gson();
                String jsonText = sharedPref.getString(KEY_ITEM_TYPES, null);
                if (jsonText != null && jsonText.length() > 0) {
                    AntechPackageType[] package_type_array = g.fromJson(jsonText, AntechPackageType[].class);
                    package_types = new ArrayList<>(Arrays.asList(package_type_array));
                }
            }
        }
        return package_types;
    }

    /**
     * Returns "" when the context is null or no name is stored. processData copies this value into
     * the tracking log's notes.
     */
    public static final String getContactPerson(Context context) {
        String contact_person = "";
        if (context != null) {
            contact_person = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CONTACT_PERSON, "");
        }
        return contact_person;
    }

    /**
     * A null name removes the key rather than storing the string "null".
     */
    public static final void setContactPerson(Context context, String contact_person) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (contact_person != null) {
                    editor.putString(KEY_CONTACT_PERSON, contact_person);
                } else {
                    editor.remove(KEY_CONTACT_PERSON);
                }
                editor.commit();
            }
        }
    }

    public static final void clearContactPerson(Context context) { DsaAntechPickupData.setContactPerson(context, null); }

    /**
     * Held only in memory, not in preferences, so the flags do not survive the process ending.
     * getFlagData creates the object lazily, and processData replaces it with a fresh instance.
     */
    private static FlagData flagData;
    /**
     * processData writes kt, nlb and lb into the tracking log's products string. prompt_contact is
     * not read anywhere in this class.
     */
    public static class FlagData {
        public boolean kt;
        public boolean nlb;
        public boolean lb;

        public boolean prompt_contact;
    }

    /**
     * Callers set flags directly on the returned object. processData reads that same instance
     * until it replaces it with a new one.
     */
    public static FlagData getFlagData() {
        if (flagData == null) {
            flagData = new FlagData();
        }
        return flagData;
    }

    /**
     * onFinish runs once processing is complete, or immediately from processData when the context
     * is null.
     */
    public interface IProcessDataCallback {
        public void onFinish();
    }

    private static class ProcessDataTask extends AsyncTask<Void, Void, Void>{

        private Context context;
        private PackageDataModel pack;
        private IProcessDataCallback callback;

        public ProcessDataTask(Context context, PackageDataModel pack, IProcessDataCallback callback) {
            this.context = context;
            this.pack = pack;
            this.callback = callback;
        }

        /**
         * Does preference reads, JSON decoding and database writes, which is why this runs in the
         * background rather than on the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            HashMap<String, DsaAntechPickupItemData> items = DsaAntechPickupData.getItems(this.context);
            HashMap<String, List<DsaAntechPickupItemAttachment>> attachments = DsaAntechPickupData.getAttachments(this.context);

            // The tracking log is written whenever a map is returned. With an empty map it is
            // still saved, with an empty containers string.
            if (items != null) {
                // build the tracking log model
                UserData user_data = UserDataUtils.getUserData(this.context);

                // Coordinates stay "0" when no last known location is available.
                String latitude = "0";
                String longitude = "0";
                Location currentLocation = AppStateUtils.getLastLocation(this.context);
                if (currentLocation != null) {
                    latitude = Double.toString(currentLocation.getLatitude());
                    longitude = Double.toString(currentLocation.getLongitude());
                }

                String device_time = Long.toString(SprintDriveServerTime.getInstance(this.context).getCurrentTime(this.context));

                SprintDriveDb db = SprintDriveDb.getInstance(this.context);
                Hashtable<String, String> tracking_log_types = db.getTrackingLogTypes();
                // The id is looked up by the ANTECH_PICKUP type value. Long.parseLong below needs
                // a decimal string here; a missing entry gives null, and parseLong then throws,
                // which ends the task before anything is saved or cleared.
                String antech_pickup_tracking_log_id = tracking_log_types.get(TrackingLogType.ANTECH_PICKUP.getValue());

                PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                trackingLog.package_id = pack.package_id;
                trackingLog.sprint_id = pack.sprint_id;
                trackingLog.package_tracking_log_type_id = Long.parseLong(antech_pickup_tracking_log_id);
                trackingLog.latitude = latitude;
                trackingLog.longitude = longitude;
                // The contact person is carried in the notes field.
                trackingLog.notes = DsaAntechPickupData.getContactPerson(this.context);
                trackingLog.device_time = device_time;

                // container counts
                StringBuilder sb = new StringBuilder("");
                // Builds a comma-separated type=count list. For example, items of type "box" count
                // 3 and "bag" count 1 give "box=3,bag=1". The order follows HashMap iteration, not
                // the order in which items were saved.
                Set<String> keys = items.keySet();
                for (String key : keys) {
                    DsaAntechPickupItemData d = items.get(key);
                    if (d != null) {

                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(d.type + "=" + d.count);

                        // Attachments are matched to their item through d.index. Each file is
                        // stored with its own note and the fixed value "pickup=0".
                        List<DsaAntechPickupItemAttachment> files = attachments.get(d.index);
                        if (files != null) {
                            for (DsaAntechPickupItemAttachment f : files) {
                                db.saveAntechAttachment(pack.package_id, f.path, f.note, "pickup=0");
                            }
                        }
                    }
                }
                trackingLog.containers = sb.toString();

                // flags data
                sb = new StringBuilder("");

                // If getFlagData was never called since the process started, flagData is null and
                // products stays empty. Otherwise, with only kt set, the string becomes
                // "kt=true,nlb=false,lb=false".
                if (DsaAntechPickupData.flagData != null) {

                    // v holds the labels and s holds their values. Both arrays are indexed
                    // together, so positions 0 to 2 must stay aligned.
                    String v [] = { "kt", "nlb", "lb" };

                    String s [] = new String[v.length];
                    s[0] = Boolean.toString(DsaAntechPickupData.flagData.kt);
                    s[1] = Boolean.toString(DsaAntechPickupData.flagData.nlb);
                    s[2] = Boolean.toString(DsaAntechPickupData.flagData.lb);

                    for (int i=0; i<v.length; i++) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(v[i] + "=" + s[i]);
                    }
                }

                trackingLog.products = sb.toString();

                // save the tracking log
                db.saveTrackingLog(user_data.driver_id, trackingLog);
            }

            // proof of delivery attachments
            List<DsaAntechPickupItemAttachment> pod_attachments = DsaAntechPickupData.getPodAttachments(this.context);
            // Proof attachments are saved whether or not a tracking log was written above.
            if (pod_attachments.size() > 0) {
                SprintDriveDb db = SprintDriveDb.getInstance(this.context);
                for (DsaAntechPickupItemAttachment d : pod_attachments) {
                    db.saveAntechAttachment(pack.package_id, d.path, "Proof of delivery", "pickup=0");
                }
            }

            // clear all data
            DsaAntechPickupData.clearItems(context);
            // The stored data is cleared only after everything has been written, so none of it
            // carries over into the next pickup. The arrived flag and package types are left as
            // they are.
            DsaAntechPickupData.clearAttachments(context);
            DsaAntechPickupData.clearPodAttachments(context);
            DsaAntechPickupData.clearContactPerson(context);
            // A fresh FlagData has every flag false, and getFlagData will return this new instance
            // from now on.
            DsaAntechPickupData.flagData = new FlagData();

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            Log.d(TAG, "onPostExecute");
            if (this.callback != null) {
                this.callback.onFinish();
            }
        }
    }

    /**
     * With a null context no task is started and the callback runs synchronously. Otherwise
     * onFinish arrives later, once the background work has finished.
     */
    public static final void processData(Context context, PackageDataModel pack, IProcessDataCallback callback) {

        if (context != null) {
            ProcessDataTask task = new ProcessDataTask(context, pack, callback);
            task.execute();
        }
        else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }
}
