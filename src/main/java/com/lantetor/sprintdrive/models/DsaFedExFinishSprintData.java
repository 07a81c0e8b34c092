/*
 * Keeps the state a driver builds while finishing a stop in one private SharedPreferences file and
 * later turns that state into tracking logs. The stored state is scanned labels, damaged barcodes,
 * photo paths per barcode, return counts per client and item, a signature path and name, and an
 * arrived flag. Lists are stored as Gson JSON string arrays, and every setter commits at once.
 * processData starts a background task that reads this state with the package list and last
 * location and writes logs to SprintDriveDb. Only after that task finishes does clearAllData wipe
 * the file, on the main thread, before the callback runs.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds no instance state; every member is static, so all callers share the single preferences
 * file named by SHARED_PREF_NAME.
 */
public final class DsaFedExFinishSprintData {
    private static final String TAG = DsaFedExFinishSprintData.class.getSimpleName();

    /**
     * The client part of a return-count key; getValue() is joined straight into the key, so
     * renaming a constant's value orphans counts already stored under the old key.
     */
    public enum ReturnClient {
        FEDEX("FEDEX"),
        DHL("DHL"),
        BERGEN("BERGEN");

        private String value;

        ReturnClient(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The item part of a return-count key; not every client uses every item, and only the
     * combinations wrapped by the helpers below are ever written or read.
     */
    public enum ReturnItem {
        BOXES("BOXES"),
        TOTES("TOTES"),
        CASES("CASES"),
        COOLERS("COOLERS"),
        CONTAINERS("CONTAINERS"),
        PRODUCTS("PRODUCTS");

        private String value;

        ReturnItem(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Name of the preferences file that every method here opens in MODE_PRIVATE; changing it
     * leaves earlier data unreachable.
     */
    private static final String SHARED_PREF_NAME = "063c722178d68edf87bdf9b05bee2f8b";

    private static final String KEY_SIGNATURE_PATH = "84f14611bbe5a4bd96a9900a4a401688";

    private static final String KEY_SIGNATURE_NAME = "03ef333ac867fe38551044c8c289a180";

    /**
     * Prefix only; setReturns appends the client value and item value with no separator to form
     * one int key per pair.
     */
    private static final String KEY_RETURNS = "24c87c17af8106a8de44e409e0a4c26a";

    /**
     * Prefix only; each barcode gets its own key, formed as this prefix, an underscore and the
     * barcode.
     */
    private static final String KEY_BARCODE_PHOTO_ATTACHMENT = "e8bc99b476597f3e2d5385bf326dad19";
    private static final String KEY_BARCODE_DAMAGED = "c23355644d6da6c6ab79d9d761b962cc";
    private static final String KEY_SCANNED_LABELS = "b3fb89b5dde3aa4f316d6c86c05e38aa";

    /**
     * Flag written by setSavedArrived and reset to false by clearAllData; nothing else here reads
     * it.
     */
    private static final String KEY_HAS_SAVED_ARRIVED = "aa455fb68e5bf7ddd10a1b63e9ee711d";

    /**
     * Called once by ProcessDataTask after the logs are written and the stored data has been
     * cleared.
     */
    public interface IProcessDataCallback {
        void onFinishedProcessing();
    }

    /**
     * Stores the arrived flag with a synchronous commit; a null Context makes this a no-op.
     */
    public static final void setSavedArrived(
        Context context,
        boolean arrived
    ) {
        if (context == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(KEY_HAS_SAVED_ARRIVED, arrived);
            editor.commit();
        }
    }

    /**
     * Returns false both for a null Context and when the flag was never written.
     */
    public static final boolean hasSavedArrived(
        Context context
    ) {
        if (context == null) {
            return false;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            return sharedPref.getBoolean(KEY_HAS_SAVED_ARRIVED, false);
        }
        return false;
    }

    /**
     * Read-modify-write: loads the full list, appends the label only if it is absent, and writes
     * the whole list back, so duplicates are never stored through this path.
     */
    public static final void addToScannedLabels(
        Context context,
        String label
    ) {
        List<String> scannedLabels = getScannedLabels(context);
        if (!scannedLabels.contains(label)) {
            scannedLabels.add(label);
            setScannedLabels(context, scannedLabels);
        }
    }

    /**
     * Removes every copy of the label, not just the first, then rewrites the list even when
     * nothing matched; the log line shows whether a copy was found.
     */
    public static final void removeFromScannedLabels(
        Context context,
        String label
    ) {
        List<String> scannedLabels = getScannedLabels(context);
        // removeAll with a one-element list drops all equal entries; a null label would remove
        // stored nulls only.
        boolean result = scannedLabels.removeAll(Arrays.asList(label));
        Log.d(TAG, "removeFromScannedLabels=" + result + ", label=" + label);
        setScannedLabels(context, scannedLabels);
    }

    /**
     * Replaces the whole stored list; a null list is saved as an empty string, which
     * getScannedLabels reads back as an empty list.
     */
    public static final void setScannedLabels(
        Context context,
        List<String> scannedLabels
    ) {
        if (context == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (scannedLabels != null) {
                jsonText = gson.toJson(scannedLabels);
            }
            Log.d(TAG, "jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_SCANNED_LABELS, jsonText);
            editor.commit();
        }
    }

    /**
     * Always returns a new mutable ArrayList, empty for a null Context, a missing key or an empty
     * string, so callers may add and remove before saving it back.
     */
    public static final List<String> getScannedLabels(
        Context context
    ) {
        List<String> scannedLabels = new ArrayList<>();
        if (context == null) return scannedLabels;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson gson = new Gson();
            String jsonText = sharedPref.getString(KEY_SCANNED_LABELS, null);
            // The empty-string check matters because the setters store "" for a null list, and
            // Gson would not give an array for it.
            if (jsonText != null && jsonText.length() > 0) {
                String[] str_array = gson.fromJson(jsonText, String[].class);
                // Wrapping Arrays.asList in a new ArrayList is needed because the fixed-size view
                // would throw on add or remove.
                scannedLabels = new ArrayList<>(Arrays.asList(str_array));
            }
        }
        return scannedLabels;
    }

    /**
     * Removes the key entirely; a later getScannedLabels then returns an empty list.
     */
    public static final void clearScannedLabels(
        Context context
    ) {
        if (context == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(KEY_SCANNED_LABELS);
            editor.commit();
        }
    }

    /**
     * Same read, check and write as addToScannedLabels, but scoped to one barcode's attachment
     * list; an attachment already present is not added twice.
     */
    public static final void addToBarcodeAttachments(
        Context context,
        String barcode,
        String attachment
    ) {
        if (context != null) {
            List<String> attachments = getBarcodeAttachments(context, barcode);
            if (!attachments.contains(attachment)) {
                attachments.add(attachment);
                saveBarcodeAttachments(context, barcode, attachments);
            }
        }
    }

    /**
     * Removes all copies of the attachment for that barcode and rewrites the list, leaving an
     * empty JSON array when the last one goes.
     */
    public static final void removeFromBarcodeAttachments(
        Context context,
        String barcode,
        String attachment
    ) {
        if (context != null) {
            List<String> attachments = getBarcodeAttachments(context, barcode);
            attachments.removeAll(Arrays.asList(attachment));
            saveBarcodeAttachments(context, barcode, attachments);
        }
    }

    /**
     * Overwrites the attachment list of one barcode; for barcode "123" the key is the prefix
     * followed by "_123", and a null barcode yields the suffix "_null".
     */
    public static final void saveBarcodeAttachments(
            Context context,
            String barcode,
            List<String> attachments
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson gson = new Gson();
                String jsonText = "";
                if (attachments != null) {
                    jsonText = gson.toJson(attachments);
                }
                Log.d(TAG, "jsonText=" + jsonText);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(KEY_BARCODE_PHOTO_ATTACHMENT + "_" + barcode, jsonText);
                editor.commit();
            }
        }
    }

    /**
     * Removes only that barcode's key; clearAllData calls this once per scanned label because
     * there is no single key that covers all barcodes.
     */
    public static final void clearBarcodeAttachments(
        Context context,
        String barcode
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_BARCODE_PHOTO_ATTACHMENT + "_" + barcode);
                editor.commit();
            }
        }
    }

    /**
     * Adds the barcode to the damaged list once; the doInBackground loop later checks this list to
     * add the damaged note to that package's log.
     */
    public static final void addToDamagedBarcodes(
            Context context,
            String barcode
    ) {
        List<String> barcodes = getDamagedBarcodes(context);
        if (!barcodes.contains(barcode)) {
            barcodes.add(barcode);
            saveDamagedBarcodes(context, barcodes);
        }
    }

    /**
     * Drops every copy of the barcode and saves the list again, logging whether any copy was
     * found.
     */
    public static final void removeFromDamagedBarcodes(
    Context context,
    String barcode
    ) {
        List<String> barcodes = getDamagedBarcodes(context);
        boolean result = barcodes.removeAll(Arrays.asList(barcode));
        Log.d(TAG, "removeFromDamagedBarcodes=" + result + ", barcode=" + barcode);
        saveDamagedBarcodes(context, barcodes);
    }

    /**
     * Writes the whole damaged list under one key; a null list becomes an empty string, which
     * reads back as empty.
     */
    public static final void saveDamagedBarcodes(
        Context context,
        List<String> barcodes
    ) {
        if (context == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (barcodes != null) {
                jsonText = gson.toJson(barcodes);
            }
            Log.d(TAG, "jsonText=" + jsonText);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_BARCODE_DAMAGED, jsonText);
            editor.commit();
        }
    }

    /**
     * Returns a new mutable list that is empty when the Context is null or nothing usable is
     * stored, as getScannedLabels does.
     */
    public static final List<String> getDamagedBarcodes(Context context) {
        List<String> barcodes = new ArrayList<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson gson = new Gson();
                String jsonText = sharedPref.getString(KEY_BARCODE_DAMAGED, null);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] str_array = gson.fromJson(jsonText, String[].class);
                    barcodes = new ArrayList<>(Arrays.asList(str_array));
                }
            }
        }
        return barcodes;
    }

    public static final void clearDamagedBarcodes(
            Context context
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_BARCODE_DAMAGED);
                editor.commit();
            }
        }
    }

    /**
     * Never returns null; with no stored attachments for the barcode the result is an empty list,
     * so the doInBackground loop over it simply does nothing.
     */
    public static final List<String> getBarcodeAttachments(
        Context context,
        String barcode
    ) {
        List<String> attachments = new ArrayList<>();
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson gson = new Gson();
                String key = KEY_BARCODE_PHOTO_ATTACHMENT + "_" + barcode;
                String jsonText = sharedPref.getString(key, null);
                Log.d(TAG, "getBarcodeAttachments key=" + key + ", jsonText=" + jsonText);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] str_array = gson.fromJson(jsonText, String[].class);
                    attachments = new ArrayList<>(Arrays.asList(str_array));
                }
            }
        }
        return attachments;
    }

    /**
     * Stores one count per client and item pair; the count is kept as given, with no range check.
     */
    public static final void setReturns(
        Context context,
        ReturnClient client,
        ReturnItem item,
        int count
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // The key is the prefix, then the client value, then the item value, e.g. the
                // prefix followed by the client string and "BOXES".
                editor.putInt(KEY_RETURNS + client.getValue() + item.getValue(), count);
                editor.commit();
            }
        }
    }

    /**
     * Returns 0 both for a null Context and for a pair never set, so a stored zero and a missing
     * count look the same.
     */
    public static final int getReturns(
        Context context,
        ReturnClient client,
        ReturnItem item
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getInt(KEY_RETURNS + client.getValue() + item.getValue(), 0);
            }
        }
        return 0;
    }

    /**
     * Removes the pair's key, after which getReturns reports 0 again.
     */
    public static final void clearReturns(
        Context context,
        ReturnClient client,
        ReturnItem item
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_RETURNS + client.getValue() + item.getValue());
                editor.commit();
            }
        }
    }

    /**
     * Fixed-pair wrappers follow: each client has setters, getters and clears only for the items
     * its return log carries.
     */
    public static final void setFedExReturnBoxes(
            Context context,
            int count
    ) {
        setReturns(context, ReturnClient.FEDEX, ReturnItem.BOXES, count);
    }

    public static final int getFedExReturnBoxes(
            Context context
    ) {
        return getReturns(context, ReturnClient.FEDEX, ReturnItem.BOXES);
    }

    /**
     * Only one item is tracked for this client, so its total equals the box count.
     */
    public static final int getTotalFedExReturns(Context context) {
        return getFedExReturnBoxes(context);
    }

    public static final void clearFedExReturnBoxes(
            Context context
    ) {
        clearReturns(context, ReturnClient.FEDEX, ReturnItem.BOXES);
    }

    public static final void clearAllFedExReturns(Context context) {
        clearFedExReturnBoxes(context);
    }

    public static final void setBergenReturnCases(
            Context context,
            int count
    ) {
        setReturns(context, ReturnClient.BERGEN, ReturnItem.CASES, count);
    }

    public static final int getBergenReturnCases(
            Context context
    ) {
        return getReturns(context, ReturnClient.BERGEN, ReturnItem.CASES);
    }

    public static final void clearBergenReturnCases(
            Context context
    ) {
        clearReturns(context, ReturnClient.BERGEN, ReturnItem.CASES);
    }

    public static final void setBergenReturnCoolers(
            Context context,
            int count
    ) {
        setReturns(context, ReturnClient.BERGEN, ReturnItem.COOLERS, count);
    }

    public static final int getBergenReturnCoolers(
            Context context
    ) {
        return getReturns(context, ReturnClient.BERGEN, ReturnItem.COOLERS);
    }

    public static final void clearBergenReturnCoolers(
            Context context
    ) {
        clearReturns(context, ReturnClient.BERGEN, ReturnItem.COOLERS);
    }

    public static final void setBergenReturnTotes(
            Context context,
            int count
    ) {
        setReturns(context, ReturnClient.BERGEN, ReturnItem.TOTES, count);
    }

    public static final int getBergenReturnTotes(
            Context context
    ) {
        return getReturns(context, ReturnClient.BERGEN, ReturnItem.TOTES);
    }

    public static final void clearBergenReturnTotes(
            Context context
    ) {
        clearReturns(context, ReturnClient.BERGEN, ReturnItem.TOTES);
    }

    /**
     * Sums the three item counts of this client; e.g. 2 cases, 1 cooler and 0 totes give 3.
     */
    public static final int getTotalBergenReturns(Context context) {
        int returns = getBergenReturnCases(context);
        returns += getBergenReturnCoolers(context);
        returns += getBergenReturnTotes(context);
        return returns;
    }

    /**
     * Clears each of the three item keys in turn; a count left out here would survive
     * clearAllData.
     */
    public static final void clearAllBergenReturns(Context context) {
        clearBergenReturnCases(context);
        clearBergenReturnCoolers(context);
        clearBergenReturnTotes(context);
    }

    public static final void setDHLReturnBoxes(
        Context context,
        int count
    ) {
        setReturns(context, ReturnClient.DHL, ReturnItem.BOXES, count);
    }

    public static final int getDHLReturnBoxes(
        Context context
    ) {
        return getReturns(context, ReturnClient.DHL, ReturnItem.BOXES);
    }

    /**
     * One item only, so the total is the box count.
     */
    public static final int getTotalDHLReturns(Context context) {
        return getDHLReturnBoxes(context);
    }

    public static final void clearDHLReturnBoxes(
        Context context
    ) {
        clearReturns(context, ReturnClient.DHL, ReturnItem.BOXES);
    }

    public static final void clearAllDHLReturns(Context context) {
        clearDHLReturnBoxes(context);
    }

    /**
     * Ignores a null or empty path, so an earlier stored path is kept instead of being blanked.
     */
    public static final void saveSignatureFile(
        Context context,
        String path
    ) {
        if (path == null) return;
        if (path.length() <= 0) return;
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(KEY_SIGNATURE_PATH, path);
                editor.commit();
            }
        }
    }

    /**
     * Returns "" when nothing is stored or the Context is null; doInBackground treats "" as no
     * signature file.
     */
    public static final String getSignaturePath(
        Context context
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getString(KEY_SIGNATURE_PATH, "");
            }
        }
        return "";
    }

    public static final void clearSignatureFile(
        Context context
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_SIGNATURE_PATH);
                editor.commit();
            }
        }
    }

    /**
     * Like saveSignatureFile, a null or empty name is ignored and leaves the previous name in
     * place.
     */
    public static final void saveSignatureName(
        Context context,
        String name
    ) {
        if (name == null) return;
        if (name.length() <= 0) return;
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(KEY_SIGNATURE_NAME, name);
                editor.commit();
            }
        }
    }

    /**
     * The doInBackground loop uses a non-empty name to add the recipient note and to attach the
     * signature file.
     */
    public static final String getSignatureName(
        Context context
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getString(KEY_SIGNATURE_NAME, "");
            }
        }
        return "";
    }

    public static final void clearSignatureName(
        Context context
    ) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_SIGNATURE_NAME);
                editor.commit();
            }
        }
    }

    /**
     * Runs the work on an AsyncTask and returns at once; the stored data stays in place until
     * onPostExecute clears it.
     */
    public static final void processData(
        Context context,
        IProcessDataCallback callback
    ) {
        ProcessDataTask task = new ProcessDataTask(context, callback);
        task.execute();
    }

    /**
     * Resets every key this class writes, so the next stop starts empty.
     */
    public static final void clearAllData(
            Context context
    ) {
        // Must run before clearScannedLabels: attachment keys are per barcode, and the label list
        // is the only record of which barcodes have them.
        List<String> barcodes = getScannedLabels(context);
        for (String barcode : barcodes) {
            clearBarcodeAttachments(context, barcode);
        }
        clearAllFedExReturns(context);
        clearAllBergenReturns(context);
        clearAllDHLReturns(context);
        clearSignatureFile(context);
        clearSignatureName(context);
        clearDamagedBarcodes(context);
        clearScannedLabels(context);
        // Resets the arrived flag to false rather than removing it, which hasSavedArrived reports
        // the same way.
        setSavedArrived(context, false);
    }

    /**
     * Does the database writes off the main thread, then clears data and fires the callback on it;
     * it holds the Context it was given until it finishes.
     */
    private static class ProcessDataTask extends AsyncTask<Void,Void,Void> {
        private Context context;
        private IProcessDataCallback callback;

        public ProcessDataTask(
            Context context,
            IProcessDataCallback callback
        ) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Writes one delivered or picked-up log for each package whose order number or description
         * was scanned, then the three return logs, then the in-transit logs.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            UserData userData = UserDataUtils.getUserData(this.context);
            // Coordinates stay "0" and the address stays "" when no last location is known; both
            // flow into every log written below.
            String latitude = "0";
            String longitude = "0";
            String address = "";
            AddressDataModel addressData = null;
            Location currentLocation = AppStateUtils.getLastLocation(context);
            if (currentLocation != null) {
                latitude = Double.toString(currentLocation.getLatitude());
                longitude = Double.toString(currentLocation.getLongitude());
            }
            SprintDriveDb db = SprintDriveDb.getInstance(this.context);
            // The table maps a type name to its id as a string; the ids are parsed to Long before
            // being set on the logs.
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            String log_picked_upStr = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
            Long log_picked_up = Long.parseLong(log_picked_upStr);
            String log_deliveredStr = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
            Long log_delivered = Long.parseLong(log_deliveredStr);
            DsaSprintListViewData listData = DsaSprintListViewData.getInstance(this.context);
            // The labels, damaged list, signature and time are read once before the loop, so every
            // package log in this run shares the same signature and device_time.
            List<String> scanned_labels = DsaFedExFinishSprintData.getScannedLabels(this.context);
            List<String> damaged_barcodes = DsaFedExFinishSprintData.getDamagedBarcodes(this.context);
            List<PackageDataModel> packs = listData.getPackages();
            String signature_path = DsaFedExFinishSprintData.getSignaturePath(this.context);
            String signature_name = DsaFedExFinishSprintData.getSignatureName(this.context);
            String device_time = Long.toString(SprintDriveServerTime.getInstance(this.context).getCurrentTime(context));
            String sprint_id = "";
            // The address and addressData written in this loop come from the last matching package
            // and are later reused by processReturns.
            for (PackageDataModel pack : packs) {
                String customer_order_number = pack.customer_order_number != null ? pack.customer_order_number : "";
                String package_description = pack.package_description != null ? pack.package_description : "";
                String barcode = "";
                // Both fields are checked in turn; if both appear among the scanned labels, the
                // description wins because it is checked second.
                if (scanned_labels.contains(customer_order_number)) {
                    barcode = customer_order_number;
                }
                if (scanned_labels.contains(package_description)) {
                    barcode = package_description;
                }
                // Packages with no scanned label get no log here; a null field has become "",
                // which matches only if "" was itself scanned.
                if (barcode.length() > 0) {
                    address = AddressDataUtil.getFormattedAddress(pack, "");
                    // Kept apart from the formatted address so processReturns can copy the
                    // separate address parts onto the return logs.
                    addressData = new AddressDataModel();
                    addressData.address_1 = pack.address_1;
                    addressData.address_2 = pack.address_2;
                    addressData.city = pack.city;
                    addressData.state = pack.state;
                    addressData.postal_code = pack.postal_code;
                    Log.d(TAG, "ProcessDataTask address=" + address);
                    PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                    String action_type = pack.action_type;
                    // prevent null action type from setting to pickup
                    Long package_tracking_log_type_id = log_delivered;

                    // Pickups replace the tag with "SKIP_RFID_TAG"; any other action, null
                    // included, keeps the package's own tag and the delivered type.
                    trackingLog.rfid_tag_code = pack.rfid_tag_code;
                    // The match ignores case, so "Pickup" and "PICKUP" also switch the log to the
                    // picked-up type.
                    if (action_type != null && action_type.equalsIgnoreCase("pickup")) {
                        package_tracking_log_type_id = log_picked_up;
                        trackingLog.rfid_tag_code = "SKIP_RFID_TAG";
                    }
                    Log.d(TAG, "pack.package_id=" + pack.package_id + ", package_tracking_log_type_id=" + package_tracking_log_type_id);
                    trackingLog.package_id = pack.package_id;
                    trackingLog.sprint_id = pack.sprint_id;
                    trackingLog.package_tracking_log_type_id = package_tracking_log_type_id;
                    trackingLog.latitude = latitude;
                    trackingLog.longitude = longitude;
                    trackingLog.address = address;
                    trackingLog.current_speed = 0l;
                    trackingLog.device_time = device_time;
                    sprint_id = Long.toString(pack.sprint_id); // this gets set for each
                    // Each photo stored for the matched barcode is saved against this package;
                    // attachments are looked up by the barcode, not by package_id.
                    List<String> attachments = getBarcodeAttachments(context, barcode);
                    for (String attachment : attachments) {
                        db.savePackagePhotoAttachment(pack.package_id, attachment);
                    }
                    // Notes are joined with "|": a named recipient on a damaged package gives the
                    // recipient note, then "|", then the damaged note.
                    StringBuilder notesSb = new StringBuilder();
                    // The signature file is attached only when a name exists; a stored path
                    // without a name is not saved.
                    if (signature_name != null && signature_name.length() > 0) {
                        notesSb.append(String.format(context.getString(R.string.note_recipient), signature_name));
                        if (signature_path != null && signature_path.length() > 0) {
                            db.savePackageSignatureAttachment(pack.package_id, signature_path);
                        }
                    }
                    // The damaged note alone is used when no recipient name was given, since the
                    // separator is added only after existing text.
                    if (damaged_barcodes.contains(barcode)) {
                        if (notesSb.length() > 0) {
                            notesSb.append("|");
                        }
                        notesSb.append(context.getString(R.string.note_damaged));
                    }
                    trackingLog.notes = notesSb.toString();
                    // Saved under the driver from UserDataUtils; the same signature attachment is
                    // saved for every matched package in this run.
                    db.saveTrackingLog(userData.driver_id, trackingLog);
                }
            }
            // The sprint_id passed here is empty when no package matched, and processReturns then
            // writes nothing.
            processReturns(db, latitude, longitude, address, addressData, sprint_id, device_time);
            // mark picked-up, not yet delivered deliveries of similar sprints as in transit
            processNextDeliveries(context, db, latitude, longitude, device_time);
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; clearing happens here so the data is not
         * lost before the logs are written.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Wipes scanned labels, photos, returns, signature, damaged list and the arrived flag
            // before the caller is told.
            clearAllData(this.context);
            if (this.callback != null) {
                this.callback.onFinishedProcessing();
            }
        }

        /**
         * Writes one return log per client for the sprint of the last matched package, using
         * package_id -1 since a return has no package.
         */
        private void processReturns(
                SprintDriveDb db,
                String latitude,
                String longitude,
                String address,
                AddressDataModel addressData,
                String sprint_id,
                String device_time
        ) {
            // With no matched package there is no sprint to link to, so no return logs are
            // written.
            if (sprint_id == null) return;
            if (sprint_id.length() == 0) return;
            UserData userData = UserDataUtils.getUserData(context);
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            // Each client gets a fresh model so that count fields set for one client do not leak
            // into the next client's log.
            PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
            trackingLog.package_id = new Long(-1l);
            trackingLog.latitude = latitude;
            trackingLog.longitude = longitude;
            trackingLog.address = address;
            trackingLog.device_time = device_time;
            trackingLog.sprint_id = Long.parseLong(sprint_id);

            /// FEDEX RETURNS
            trackingLog.package_tracking_log_type_id = Long.parseLong(trackingLogTypes.get(TrackingLogType.FEDEX_RETURNS.getValue()));
            if (addressData != null) {
                trackingLog.address_1 = addressData.address_1;
                trackingLog.address_2 = addressData.address_2;
                trackingLog.city = addressData.city;
                trackingLog.state = addressData.state;
                trackingLog.postal_code = addressData.postal_code;
            }
            // The count is written even when it is 0, so each run with a matched package stores
            // all three return logs.
            trackingLog.boxes = Integer.toString(getFedExReturnBoxes(this.context));
            db.saveTrackingLog(userData.driver_id, trackingLog);

            /// BERGEN RETURNS
            trackingLog = new PackageTrackingLogModel();
            // The same location, address, time and sprint fields as the first return log, repeated
            // on this new model.
            trackingLog.package_id = new Long(-1l);
            trackingLog.latitude = latitude;
            trackingLog.longitude = longitude;
            trackingLog.address = address;
            trackingLog.device_time = device_time;
            trackingLog.sprint_id = Long.parseLong(sprint_id);
            trackingLog.package_tracking_log_type_id = Long.parseLong(trackingLogTypes.get(TrackingLogType.BERGEN_RETURNS.getValue()));
            if (addressData != null) {
                trackingLog.address_1 = addressData.address_1;
                trackingLog.address_2 = addressData.address_2;
                trackingLog.city = addressData.city;
                trackingLog.state = addressData.state;
                trackingLog.postal_code = addressData.postal_code;
            }
            // This client carries three counts as strings; e.g. 2 cases, 1 cooler and 0 totes
            // become "2", "1" and "0".
            trackingLog.cases = Integer.toString(getBergenReturnCases(this.context));
            trackingLog.coolers =  Integer.toString(getBergenReturnCoolers(this.context));
            trackingLog.totes = Integer.toString(getBergenReturnTotes(this.context));
            db.saveTrackingLog(userData.driver_id, trackingLog);

            /// DHL RETURNS
            trackingLog = new PackageTrackingLogModel();
            // The third return log, again built from scratch with the shared fields.
            trackingLog.package_id = new Long(-1l);
            trackingLog.latitude = latitude;
            trackingLog.longitude = longitude;
            trackingLog.address = address;
            trackingLog.device_time = device_time;
            trackingLog.sprint_id = Long.parseLong(sprint_id);
            trackingLog.package_tracking_log_type_id = Long.parseLong(trackingLogTypes.get(TrackingLogType.DHL_RETURNS.getValue()));
            if (addressData != null) {
                trackingLog.address_1 = addressData.address_1;
                trackingLog.address_2 = addressData.address_2;
                trackingLog.city = addressData.city;
                trackingLog.state = addressData.state;
                trackingLog.postal_code = addressData.postal_code;
            }
            // Only boxes are sent for this client, matching the one item its helpers track.
            trackingLog.boxes = Integer.toString(getDHLReturnBoxes(this.context));
            db.saveTrackingLog(userData.driver_id, trackingLog);
        }

        /**
         * Marks other packages of the same driver as in transit; it runs whether or not any
         * package matched in the main loop.
         */
        private void processNextDeliveries(
                Context context,
                SprintDriveDb db,
                String latitude,
                String longitude,
                String device_time
        ) {
            UserData userData = UserDataUtils.getUserData(context);
            if (userData != null) {
                Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
                // An empty type table means nothing can be mapped, so the step is skipped.
                if (trackingLogTypes.size() > 0) {
                    String log_pick_up_str = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
                    String log_delivered_str = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
                    String antech_picked_up_str = trackingLogTypes.get(TrackingLogType.ANTECH_PICKUP.getValue());
                    String log_in_transit_str = trackingLogTypes.get(TrackingLogType.IN_TRANSIT.getValue());
                    // The whole step is skipped if the picked-up, delivered or in-transit name is
                    // missing from the table.
                    if (log_pick_up_str != null && log_delivered_str != null && log_in_transit_str != null) {
                        Long log_pick_up = Long.parseLong(log_pick_up_str);
                        Long antech_pickup = Long.parseLong(antech_picked_up_str);
                        Long log_delivered = Long.parseLong(log_delivered_str);
                        Long log_in_transit = Long.parseLong(log_in_transit_str);
                        // Passes both pickup type ids in one array and the delivered id in a
                        // second array to the database query for this driver.
                        List<PackageDataModel> allPacks = db.getPackages(
                            userData.driver_id,
                            new Long[] { log_pick_up, antech_pickup },
                            new Long[] { log_delivered },
                            null
                        );
                        if (allPacks.size() > 0) {
                            // The first returned package is the reference that
                            // getDsaSimilarSprints compares the rest against, so which packages
                            // qualify depends on the database's order.
                            List<PackageDataModel> finishPacks = PackageDataUtil.getDsaSimilarSprints(context, allPacks, allPacks.get(0));
                            if (finishPacks.size() > 0) {
                                for (PackageDataModel pack : finishPacks) {
                                    String action_type = pack.action_type;
                                    // Unlike the main loop, a null action type is skipped here;
                                    // only non-null actions other than pickup get an in-transit
                                    // log, with speed 0 and no address.
                                    if (action_type != null && !action_type.equalsIgnoreCase("pickup")) {
                                        PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                                        trackingLog.package_id = pack.package_id;
                                        trackingLog.sprint_id = pack.sprint_id;
                                        trackingLog.package_tracking_log_type_id = log_in_transit;
                                        trackingLog.latitude = latitude;
                                        trackingLog.longitude = longitude;
                                        trackingLog.current_speed = 0l;
                                        trackingLog.device_time = device_time;
                                        db.saveTrackingLog(userData.driver_id, trackingLog);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
