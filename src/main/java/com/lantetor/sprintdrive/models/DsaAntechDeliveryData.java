/*
 * Keeps delivery data for a stop in a separate private preferences file: the contact person's name
 * and a JSON list of proof-of-delivery attachments. processData runs a background task that reads
 * both values. For each package of the stop that is not a pickup, it saves a delivered tracking
 * log and one attachment record per stored attachment, then calls back on the main thread. The
 * contact person and attachments must be saved before processData runs. The task does not clear
 * them, so clearAllData is a separate step.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** This class represent the DSA Antech delivery data
 */
public class DsaAntechDeliveryData {

    private static final String TAG = DsaAntechDeliveryData.class.getSimpleName();

    private static final String SHARED_PREF_NAME = "5e5373d25204d932cb056321675704d1";
    private static final String KEY_CONTACT_PERSON = "6defe4c08eab97661d3670e52a192b50";
    private static final String KEY_POD_ATTACHMENTS = "ff80ef42b480525c751d1fc8581a2622";

    /**
     * Returns the empty string when the context is null or no name is stored.
     */
    public static final String getContactPerson(Context context) {
        String contact_person = "";
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, context.MODE_PRIVATE);
            contact_person = sharedPref.getString(KEY_CONTACT_PERSON, "");
        }
        return contact_person;
    }

    /**
     * Null removes the key, so getContactPerson falls back to the empty string.
     */
    public static final void setContactPerson(Context context, String contact_person) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (contact_person != null)
                    editor.putString(KEY_CONTACT_PERSON, contact_person);
                else
                    editor.remove(KEY_CONTACT_PERSON);
                editor.commit();
            }
        }
    }

    public static final void clearContactPerson(Context context) {
        setContactPerson(context, null);
    }

    /**
     * A null list is stored as the empty string, and getPodAttachments reads that as no
     * attachments. An empty list is stored as "[]".
     */
    public static final void savePodAttachments(Context context, List<DsaAntechPickupItemAttachment> attachments) {
        if (context == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (attachments != null) {
                jsonText = gson.toJson(attachments);
            }
            Log.d(TAG, "savePodAttachments jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_POD_ATTACHMENTS, jsonText);
            editor.commit();
        }
    }

    /**
     * Starts from a new empty list. That list is returned when the context is null, nothing is
     * stored, or the stored text is empty.
     */
    public static final List<DsaAntechPickupItemAttachment> getPodAttachments(Context context) {
        List<DsaAntechPickupItemAttachment> attachments = new ArrayList<DsaAntechPickupItemAttachment>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson gson = new Gson();
                String jsonText = sharedPref.getString(KEY_POD_ATTACHMENTS, null);
                Log.d(TAG, "getPodAttachments jsonText=" + jsonText);
                if (jsonText != null && jsonText.length() > 0) {
                    Type listType = new TypeToken<List<DsaAntechPickupItemAttachment>>() {}.getType();
                    attachments = gson.fromJson(jsonText, listType);
                }
            }
        }
        return attachments;
    }

    public static final void clearPodAttachments(Context context) {
        if (context == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(KEY_POD_ATTACHMENTS);
            editor.commit();
        }
    }

    public static final void clearAllData(Context context) {
        clearContactPerson(context);
        clearPodAttachments(context);
    }

    public interface IProcessDataCallback {
        void onFinishedProcessing();
    }

    /**
     * Starts the task and returns at once. Completion is reported only through the callback.
     */
    public static final void processData(Context context, DsaStopData stop, IProcessDataCallback callback) {
        ProcessDataTask task = new ProcessDataTask(context, stop, callback);
        task.execute();
    }

    private static class ProcessDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Strong references: the context, stop and callback are kept alive until the task
         * finishes.
         */
        private Context context;
        private DsaStopData stop;
        private IProcessDataCallback callback;

        public ProcessDataTask(Context context, DsaStopData stop, IProcessDataCallback callback) {
            this.context = context;
            this.stop = stop;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String contact_person = getContactPerson(context);
            String format = context.getString(R.string.note_verified_by);
            // The contact person's name fills the note_verified_by format. An empty name leaves
            // that slot blank.
            String verified_by_note = String.format(format, contact_person);

            UserData userData = UserDataUtils.getUserData(context);
            // Coordinates stay "0" when no last location is known.
            String latitude = "0";
            String longitude = "0";
            Location currentLocation = AppStateUtils.getLastLocation(context);
            if (currentLocation != null) {
                latitude = Double.toString(currentLocation.getLatitude());
                longitude = Double.toString(currentLocation.getLongitude());
            }
            String address = "";
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            // Looks up the delivered type id by its name in the database table. If the type is
            // absent the lookup yields null and Long.parseLong throws NumberFormatException, so no
            // logs are saved.
            String log_deliveredStr = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
            Long log_delivered = Long.parseLong(log_deliveredStr);
            // Read once, so every log saved in this run shares the same device time.
            String device_time = Long.toString(SprintDriveServerTime.getInstance(context).getCurrentTime(context));


            List<PackageDataModel> packs = stop.packages;
            List<DsaAntechPickupItemAttachment> attachments = getPodAttachments(context);
            for(PackageDataModel pack : packs) {

                String action_type = pack.action_type;
                // Actions equal to "pickup", ignoring case, are skipped. A null action type is
                // handled as a delivery.
                if (action_type != null && action_type.equalsIgnoreCase("pickup"))
                    continue;

                PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                trackingLog.package_id = pack.package_id;
                trackingLog.sprint_id = pack.sprint_id;
                trackingLog.package_tracking_log_type_id = log_delivered;
                trackingLog.latitude = latitude;
                trackingLog.longitude = longitude;
                trackingLog.address = address;
                trackingLog.current_speed = 0L;
                trackingLog.device_time = device_time;
                trackingLog.notes = verified_by_note;
                trackingLog.quantity = pack.quantity;
                // Uses userData.driver_id, so a logged-in user must be resolvable here.
                db.saveTrackingLog(userData.driver_id, trackingLog);

                if (attachments != null && attachments.size() > 0) {
                    // A quantity of "0" gives "pickup=0". Any other quantity, null included, gives
                    // "pickup=1".
                    String pickup_flag = "pickup=1";
                    if (pack.quantity != null && pack.quantity.equalsIgnoreCase("0"))
                        pickup_flag = "pickup=0";
                    for (DsaAntechPickupItemAttachment attachment : attachments) {
                        // Every stored attachment is saved again for each delivered package. For
                        // example, 3 packages and 2 attachments make 6 records.
                        db.saveAntechAttachment(pack.package_id, attachment.path, "Proof of delivery", pickup_flag);
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Called on the main thread after all logs and attachments for the stop have been
            // saved.
            if (callback != null) {
                callback.onFinishedProcessing();
            }
        }
    }
}
