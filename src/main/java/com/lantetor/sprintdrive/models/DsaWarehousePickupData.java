/*
 * Keeps the state of a warehouse pickup in one private SharedPreferences file: scanned barcodes, a
 * photo attachment list for each barcode, damaged barcodes, a signature file path and name, and a
 * JSON list of package items. Lists are stored as Gson JSON strings. Each add or remove method
 * reads the whole list, changes it and writes it back with a synchronous commit. Two AsyncTasks
 * act on that stored state: one sends the scanned barcodes, with location, signature name, server
 * time and username, to the API wrapper; the other writes a picked-up tracking log, plus photo and
 * signature attachments, into the local database for each package item.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.DispatchFedExPackagesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Callback;

public class DsaWarehousePickupData {
    private static final String TAG = DsaWarehousePickupData.class.getSimpleName();
    /**
     * The file name and all keys are fixed opaque strings; changing any of them leaves data
     * already stored under the old strings unreachable.
     */
    private static final String SHARED_PREF_NAME = "b677875e941c35c581d30ec656934873";
    private static final String KEY_SCANNED_BARCODES = "bafdb5671769c3e8915a164e510e4b5f";
    /**
     * Used as a prefix: each barcode's attachment list lives under this key plus "_" plus the
     * barcode, so there is one preference entry per barcode.
     */
    private static final String KEY_BARCODE_PHOTO_ATTACHMENT = "f85e7736af24b990ffed75b4320255d4";
    private static final String KEY_BARCODE_DAMAGED = "3a186986613e40c7ed820ef46a973d07";
    private static final String KEY_SIGNATURE_PATH = "eb8418dd1238d1b5eacb8a0b50ec2291";
    private static final String KEY_SIGNATURE_NAME = "ecd098ce5fbfe5523b4db24feda2f9a4";
    /**
     * Holds the JSON array of package items written by saveAssigned and read by getAssigned.
     */
    private static final String KEY_ALREADY_ASSIGNED = "96a6ed696b33f172bbf1edad6fa02b0d";

    /**
     * Counters filled by getBarcodeCountForEachClient from barcode lengths; every field starts at
     * zero, so a fresh instance means nothing was scanned.
     */
    public static class DsaWarehousePickupCount {
        public int fedex = 0;
        public int dhl = 0;
        public int bergen = 0;
        public int unknown = 0;
    }

    /**
     * Scanning the same code twice keeps a single entry, and the write is skipped when it is
     * already present. With a null context the read yields an empty list and the save returns
     * early, so nothing is stored.
     */
    public static final void addToScannedBarcodes(Context mContext, String barcode) {
        // add barcode
        List<String> barcodes = getScannedBarcodes(mContext);
        if (!barcodes.contains(barcode)) {
            barcodes.add(barcode);
            setScannedBarcodes(mContext, barcodes);
        }
    }

    public static final void removeFromScannedBarcodes(Context mContext, String barcode) {
        // remove barcode
        List<String> barcodes = getScannedBarcodes(mContext);
        // removeAll drops every equal entry, not just the first; the list is written back even
        // when nothing matched, so removing the last code stores "[]" rather than deleting the
        // key.
        boolean result = barcodes.removeAll(Arrays.asList(barcode));
        Log.d(TAG, "removeFromScannedBarcodes=" + result + ", label=" + barcode);
        setScannedBarcodes(mContext, barcodes);
    }

    /**
     * A null list is stored as an empty string, which getScannedBarcodes treats like a missing key
     * and turns into an empty list.
     */
    public static final void setScannedBarcodes(Context mContext, List<String> barcodes) {
        if (mContext == null) return;
        SharedPreferences sharedPrefs =
                mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (barcodes != null) {
                jsonText = gson.toJson(barcodes);
            }
            Log.d(TAG, "jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_SCANNED_BARCODES, jsonText);
            // commit writes synchronously on the calling thread, so a read made right after this
            // call sees the new list.
            editor.commit();
        }
    }

    /**
     * Always returns a new ArrayList, never null; it is empty when the context is null, the key is
     * missing or the stored text is empty. Changes to it reach storage only through
     * setScannedBarcodes. For example, stored ["A","B"] yields a two-element list A, B.
     */
    public static final List<String> getScannedBarcodes(Context mContext) {
        List<String> barcodes = new ArrayList<>();
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                Gson gson = new Gson();
                String jsonText = sharedPrefs.getString(KEY_SCANNED_BARCODES, null);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] str_array = gson.fromJson(jsonText, String[].class);
                    // Arrays.asList gives a fixed-size list, so the copy into an ArrayList is what
                    // lets callers such as addToScannedBarcodes call add and removeAll.
                    barcodes = new ArrayList<String>(Arrays.asList(str_array));
                }
            }
        }
        return barcodes;
    }

    /**
     * Deletes only the scanned list; the attachment entries keyed by those barcodes remain, and
     * once this list is gone they can no longer be found through it.
     */
    public static final void clearScannedBarcodes(Context mContext) {
        if (mContext == null) return;
        SharedPreferences sharedPrefs =
                mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove(KEY_SCANNED_BARCODES);
            editor.commit();
        }
    }

    /**
     * Unlike addToScannedBarcodes, this returns early on a null context. An attachment already in
     * the barcode's list is not added again.
     */
    public static final void addToBarcodeAttachments(Context mContext, String barcode, String attachment) {
        if (mContext == null) return;
        List<String> barcodes = getBarcodeAttachments(mContext, barcode);
        if (!barcodes.contains(attachment)) {
            barcodes.add(attachment);
            saveBarcodeAttachments(mContext, barcode, barcodes);
        }
    }

    public static final void removeFromBarcodeAttachments(Context mContext, String barcode, String attachment) {
        if (mContext == null) return;
        List<String> barcodes = getBarcodeAttachments(mContext, barcode);
        // Removes every equal attachment, then saves, even if none matched.
        barcodes.removeAll(Arrays.asList(attachment));
        saveBarcodeAttachments(mContext, barcode, barcodes);
    }

    /**
     * The key is the prefix, "_" and the barcode; for barcode X1 that is the prefix followed by
     * "_X1". A null barcode becomes the text "null" through string concatenation. A null list is
     * stored as an empty string.
     */
    public static final void saveBarcodeAttachments(Context mContext, String barcode, List<String> attachments) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                Gson gson = new Gson();
                String jsonText = "";
                if (attachments != null) {
                    jsonText = gson.toJson(attachments);
                }
                Log.d(TAG, "jsonText=" + jsonText);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(KEY_BARCODE_PHOTO_ATTACHMENT + "_" + barcode, jsonText);
                editor.commit();
            }
        }
    }

    /**
     * Same return rules as getScannedBarcodes: always a new, modifiable list, empty when nothing
     * usable is stored for this barcode.
     */
    public static final List<String> getBarcodeAttachments(Context mContext, String barcode) {
        List<String> barcodes = new ArrayList<>();
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                Gson gson = new Gson();
                String jsonText = sharedPrefs.getString(KEY_BARCODE_PHOTO_ATTACHMENT + "_" + barcode, null);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] str_array = gson.fromJson(jsonText, String[].class);
                    barcodes = new ArrayList<String>(Arrays.asList(str_array));
                }
            }
        }
        return barcodes;
    }

    public static final void clearBarcodeAttachments(Context mContext, String barcode) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove(KEY_BARCODE_PHOTO_ATTACHMENT + "_" + barcode);
                editor.commit();
            }
        }
    }

    /**
     * Clears attachments only for barcodes that are currently in the scanned list. Entries saved
     * for barcodes that were removed from it earlier stay in the file.
     */
    public static final void clearAllScannedBarcodeAttachments(Context mContext) {
        if (mContext == null) return;
        List<String> scanned_barcodes = getScannedBarcodes(mContext);
        if (scanned_barcodes != null) {
            for (String scanned_barcode : scanned_barcodes) {
                clearBarcodeAttachments(mContext, scanned_barcode);
            }
        }
    }

    /**
     * The damaged list is independent of the scanned list: marking a code damaged neither requires
     * nor adds a scan. Duplicates are ignored.
     */
    public static final void addToDamagedBarcodes(Context mContext, String barcode) {
        // add barcode
        List<String> barcodes = getDamagedBarcodes(mContext);
        if (!barcodes.contains(barcode)) {
            barcodes.add(barcode);
            saveDamagedBarcodes(mContext, barcodes);
        }
    }

    public static final void removeFromDamagedBarcodes(Context mContext, String barcode) {
        // remove barcode
        List<String> barcodes = getDamagedBarcodes(mContext);
        // Like removeFromScannedBarcodes, this deletes every equal entry and always writes the
        // list back.
        boolean result = barcodes.removeAll(Arrays.asList(barcode));
        Log.d(TAG, "removeFromDamagedBarcodes=" + result + ", barcode=" + barcode);
        saveDamagedBarcodes(mContext, barcodes);
    }

    /**
     * A null list is stored as an empty string, which reads back as an empty list.
     */
    public static final void saveDamagedBarcodes(Context mContext, List<String> barcodes) {
        if (mContext == null) return;
        SharedPreferences sharedPrefs =
                mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (barcodes != null) {
                jsonText = gson.toJson(barcodes);
            }
            Log.d(TAG, "jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_BARCODE_DAMAGED, jsonText);
            editor.commit();
        }
    }

    /**
     * Returns a new, modifiable list that is never null and is empty when nothing is stored.
     */
    public static final List<String> getDamagedBarcodes(Context mContext) {
        List<String> barcodes = new ArrayList<>();
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                Gson gson = new Gson();
                String jsonText = sharedPrefs.getString(KEY_BARCODE_DAMAGED, null);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] str_array = gson.fromJson(jsonText, String[].class);
                    barcodes = new ArrayList<String>(Arrays.asList(str_array));
                }
            }
        }
        return barcodes;
    }

    public static final void clearDamagedBarcodes(Context mContext) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove(KEY_BARCODE_DAMAGED);
                editor.commit();
            }
        }
    }

    /**
     * A null or empty path is ignored rather than stored, so saving "" cannot erase a previous
     * path; clearSignatureFile is the only way to remove it.
     */
    public static final void saveSignatureFile(Context mContext, String file) {
        if (file == null || file.length() <= 0 || mContext == null) return;

        SharedPreferences sharedPrefs =
                mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_SIGNATURE_PATH, file);
            editor.commit();
        }
    }

    /**
     * Returns "" when no path was saved or the context is null, so callers test length rather than
     * null.
     */
    public static final String getSignaturePath(Context mContext) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                return sharedPrefs.getString(KEY_SIGNATURE_PATH, "");
            }
        }
        return "";
    }

    public static final void clearSignatureFile(Context mContext) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove(KEY_SIGNATURE_PATH);
                editor.commit();
            }
        }
    }

    public static final void saveSignatureName(Context mContext, String name) {
        // As with the signature path, null or empty names are ignored; use clearSignatureName to
        // remove the stored name.
        if (name == null || name.length() <= 0 || mContext == null) return;

        SharedPreferences sharedPrefs =
                mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_SIGNATURE_NAME, name);
            editor.commit();
        }
    }

    /**
     * Returns "" when unset; PickupPackagesTask uses an empty name to skip both the note and the
     * signature attachment.
     */
    public static final String getSignatureName(Context mContext) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                return sharedPrefs.getString(KEY_SIGNATURE_NAME, "");
            }
        }
        return "";
    }

    public static final void clearSignatureName(Context mContext) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove(KEY_SIGNATURE_NAME);
                editor.commit();
            }
        }
    }

    /**
     * Attachments go first because they are located through the scanned list, which is deleted
     * last. Assigned items are not cleared here; clearAssigned is separate.
     */
    public static final void clearAllPickupData(Context mContext) {
        // clear all package photos if any
        clearAllScannedBarcodeAttachments(mContext);

        // clean the other data
        clearSignatureName(mContext);
        clearSignatureFile(mContext);
        clearDamagedBarcodes(mContext);
        clearScannedBarcodes(mContext);
    }

    /**
     * Buckets each scanned code by its character count: 24 increments dhl, 20 bergen, 14 fedex,
     * and any other length unknown. For example, codes of lengths 14, 14, 24 and 13 give fedex 2,
     * dhl 1, unknown 1. Null entries are skipped and counted nowhere.
     */
    public static final DsaWarehousePickupCount getBarcodeCountForEachClient(Context mContext) {
        DsaWarehousePickupCount barcodeCount = new DsaWarehousePickupCount();

        List<String> barcodes = getScannedBarcodes(mContext);
        if (barcodes != null) {
            for (String barcode : barcodes) {
                if (barcode == null) continue;

                // the client is identified by the barcode length
                int length = barcode.length();
                switch (length) {
                    case 24:
                        barcodeCount.dhl++;
                        break;

                    case 20:
                        barcodeCount.bergen++;
                        break;

                    case 14:
                        barcodeCount.fedex++;
                        break;

                    default:
                        barcodeCount.unknown++;
                        break;
                }
            }
        }

        return barcodeCount;
    }

    /**
     * execute returns at once. The result reaches the caller only through the Retrofit callback,
     * which is handed to the API wrapper; the task itself has no onPostExecute.
     */
    public static final void sendPickupsToDispatch(Context context, Callback<DispatchFedExPackagesResponse> callback) {
        SendPickupsTask task = new SendPickupsTask(context, callback);
        task.execute();
    }

    /**
     * Runs on a background thread and reads every value from storage when it runs, so changes made
     * after sendPickupsToDispatch is called but before the task starts are included.
     */
    private static class SendPickupsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private Callback<DispatchFedExPackagesResponse> callback;

        private SendPickupsTask(Context ctx, Callback<DispatchFedExPackagesResponse> cb) {
            context = ctx;
            callback = cb;
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<String> barcodes = DsaWarehousePickupData.getScannedBarcodes(context);

            // The text "0" is sent for both coordinates when no last location is known.
            String latitude = "0";
            String longitude = "0";
            Location location = AppStateUtils.getLastLocation(context);
            if (location != null) {
                latitude = Double.toString(location.getLatitude());
                longitude = Double.toString(location.getLongitude());
            }
            // A fixed marker string is sent in place of a real RFID tag value.
            String driver_rfid = "SKIP_RFID_TAG";
            String full_name = DsaWarehousePickupData.getSignatureName(context);
            // The current server time is rendered in GMT as "yyyy-MM-dd HH:mm:ss", so the sent
            // date does not depend on the device time zone.
            String server_date = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), SprintDriveServerTime.getInstance(context).getCurrentTime(context), "yyyy-MM-dd HH:mm:ss");
            // Stays empty when no user is loaded in AppData.
            String created_by = "";

            AppData appData = AppData.getInstance();
            UserData userData = appData.getUserData();
            if (userData != null) {
                created_by = userData.username;
            }

            SprintDriveAPIWrapper apiWrapper = SprintDriveAPIWrapper.getInstance(context);
            // The note formats the note_picked_up_by resource with the signature name, even when
            // that name is "".
            apiWrapper.dispatchDsaPackages(barcodes, latitude, longitude, driver_rfid,
                    String.format(context.getString(R.string.note_picked_up_by), full_name), server_date, created_by, callback);

            return null;
        }
    }

    /**
     * Called on the main thread from onPostExecute once the local logs are saved.
     */
    public interface IPickupPackagesCallback {
        void onFinishedPickup(List<DispatchFedExPackagesItem> packs);
    }

    /**
     * The callback receives the same list that was passed in.
     */
    public static final void pickupAllPackages(Context context, List<DispatchFedExPackagesItem> packs, IPickupPackagesCallback callback) {
        PickupPackagesTask task = new PickupPackagesTask(context, packs, callback);
        task.execute();
    }

    private static class PickupPackagesTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private List<DispatchFedExPackagesItem> packs;
        private IPickupPackagesCallback callback;

        public PickupPackagesTask(Context ctx, List<DispatchFedExPackagesItem> p, IPickupPackagesCallback cb) {
            context = ctx;
            packs = p;
            callback = cb;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With a null list nothing is saved, but onPostExecute still calls the callback,
            // passing null.
            if (packs != null) {
                UserData userData = UserDataUtils.getUserData(context);
                String latitude = "0";
                String longitude = "0";
                Location lastLocation = AppStateUtils.getLastLocation(context);
                if (lastLocation != null) {
                    latitude = Double.toString(lastLocation.getLatitude());
                    longitude = Double.toString(lastLocation.getLongitude());
                }
                SprintDriveDb db = SprintDriveDb.getInstance(context);

                // The tracking log types table must hold a numeric id for PICKED_UP, because it is
                // parsed once before any package is processed.
                Hashtable<String, String> tracking_log_types = db.getTrackingLogTypes();

                String log_picked_upStr = tracking_log_types.get(TrackingLogType.PICKED_UP.getValue());
                Long log_picked_up = Long.parseLong(log_picked_upStr);

                // Damaged codes and signature data are read once, so every package in this run
                // uses the same values.
                List<String> damaged_barcodes = DsaWarehousePickupData.getDamagedBarcodes(context);
                String signature_name = DsaWarehousePickupData.getSignatureName(context);
                String signature_path = DsaWarehousePickupData.getSignaturePath(context);

                for (DispatchFedExPackagesItem pack : packs) {
                    // Items with no package_id are skipped; a present package_id must be numeric
                    // for the parse to succeed.
                    if (pack.package_id != null && pack.package_id.length() > 0) {
                        PackageTrackingLogModel log = new PackageTrackingLogModel();
                        log.package_id = Long.parseLong(pack.package_id);
                        // sprint_id defaults to 0 when the item carries none.
                        log.sprint_id = new Long(0);
                        if (pack.sprint_id != null && pack.sprint_id.length() > 0) {
                            log.sprint_id = Long.parseLong(pack.sprint_id);
                        }
                        log.package_tracking_log_type_id = log_picked_up;
                        log.latitude = latitude;
                        log.longitude = longitude;
                        log.current_speed = 0L;
                        log.rfid_tag_code = "SKIP_RFID_TAG";

                        // Each log takes the server time at the moment it is built, so logs in one
                        // run can differ slightly.
                        long device_time = SprintDriveServerTime.getInstance(context).getCurrentTime(context);
                        log.device_time = Long.toString(device_time);
                        //update client with driver pics
                        List<String> attachments = DsaWarehousePickupData.getBarcodeAttachments(context, pack.barcode);
                        for (String attachment : attachments) {
                            db.savePackagePhotoAttachment(log.package_id, attachment);
                        }

                        //update client with driver signature
                        StringBuilder notes = new StringBuilder();
                        // A signature path is attached only together with a non-empty name; a path
                        // saved without a name is ignored.
                        if (signature_name != null && signature_name.length() > 0) {
                            notes.append(String.format(context.getString(R.string.note_picked_up_by), signature_name));

                            if (signature_path != null && signature_path.length() > 0) {
                                db.savePackageSignatureAttachment(log.package_id, signature_path);
                            }
                        }

                        //update client with damage flag
                        if (damaged_barcodes.contains(pack.barcode)) {
                            // Parts are joined with "|": with a name and a damage flag the note is
                            // the pickup text, then "|", then the damaged text; with only the
                            // damage flag it is the damaged text alone.
                            if (notes.length() > 0) {
                                notes.append("|");
                            }

                            notes.append(context.getString(R.string.note_damaged));
                        }

                        log.notes = notes.toString();

                        // save locally
                        db.saveTrackingLog(userData.driver_id, log);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (callback != null) {
                callback.onFinishedPickup(packs);
            }
        }
    }

    /**
     * Keeps items whose same_load_list, lowercased, contains "false": "False" is kept, "true" is
     * dropped, and null is skipped. The result is always a new list, empty for null input.
     */
    public static final List<DispatchFedExPackagesItem> filterAssigned(List<DispatchFedExPackagesItem> packs) {
        List<DispatchFedExPackagesItem> p = new ArrayList<>();
        if (packs != null) {
            for (DispatchFedExPackagesItem pack : packs) {
                Log.d(TAG, "filterAssigned pack.same_load_list=" + pack.same_load_list);
                if (pack.same_load_list == null) continue;
                if (pack.same_load_list.toLowerCase().contains("false")) {
                    p.add(pack);
                }
            }
        } else {
            Log.d(TAG, "filterAssigned packs are null");
        }
        return p;
    }

    /**
     * Stores the whole list, replacing the previous one; a null list is stored as "", which
     * getAssigned reads back as empty.
     */
    public static final void saveAssigned(Context mContext, List<DispatchFedExPackagesItem> packs) {
        if (mContext == null) return;
        SharedPreferences sharedPrefs =
                mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (packs != null) {
                jsonText = gson.toJson(packs);
            }
            Log.d(TAG, "jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_ALREADY_ASSIGNED, jsonText);
            editor.commit();
        }
    }

    /**
     * Returns a new, modifiable list that is never null; items are rebuilt by Gson from the stored
     * JSON fields.
     */
    public static final List<DispatchFedExPackagesItem> getAssigned(Context mContext) {
        List<DispatchFedExPackagesItem> packs = new ArrayList<>();
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                Gson gson = new Gson();
                String jsonText = sharedPrefs.getString(KEY_ALREADY_ASSIGNED, null);
                Log.d(TAG, "getAssigned jsonText=" + jsonText);
                if (jsonText != null && jsonText.length() > 0) {
                    DispatchFedExPackagesItem[] str_array = gson.fromJson(jsonText, DispatchFedExPackagesItem[].class);
                    packs = new ArrayList<DispatchFedExPackagesItem>(Arrays.asList(str_array));
                }
            }
        }
        return packs;
    }

    public static final void clearAssigned(Context mContext) {
        if (mContext != null) {
            SharedPreferences sharedPrefs =
                    mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove(KEY_ALREADY_ASSIGNED);
                editor.commit();
            }
        }
    }
}
