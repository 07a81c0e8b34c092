/*
 * Persists transfer-scan state in a private SharedPreferences file: a load list id, and the
 * scanned barcodes stored as a JSON string array through Gson. The barcode helpers read the whole
 * list, change it and write it back. processData runs a background task that matches the stored
 * barcodes against the packages currently held by the DsaSprintListViewData singleton and passes
 * the matching sprint and package ids to a callback on the main thread. clearAllData removes both
 * stored entries.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DsaTransferPackagesData {

    private static final String TAG = DsaTransferPackagesData.class.getSimpleName();

    private static final String SHARED_PREF_NAME = "80a90193ed2e3c556b30357c8de47d18";

    private static final String KEY_LOAD_LIST_ID = "f277eddf4134fd8f6b64ae11d24673ed";
    /**
     * A null or empty id and a null context are ignored, so a previously stored id is kept rather
     * than blanked. commit() writes synchronously before returning.
     */
    public static final void setLoadListId(Context context, String load_list_id) {
        if (load_list_id == null || load_list_id.length() == 0) {
            return;
        }

        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_LOAD_LIST_ID, load_list_id);
            editor.commit();
        }
    }

    /**
     * Returns "" both when nothing is stored and when the context is null, so callers cannot tell
     * those cases apart.
     */
    public static final String getLoadListId(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getString(KEY_LOAD_LIST_ID, "");
            }
        }
        return "";
    }

    public static final void clearLoadListId(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(KEY_LOAD_LIST_ID);
                editor.commit();
            }
        }
    }

    private static final String KEY_SCANNED_LABELS = "3d7b8ea58f78b55fa8e285ec6fe06b3b";

    /**
     * Read-modify-write with no locking; a barcode already present is not added again, and in that
     * case nothing is written.
     */
    public static final void addToScannedBarcodes(Context context, String barcode) {
        List<String> scannedLabels = DsaTransferPackagesData.getScannedBarcodes(context);
        if (! scannedLabels.contains(barcode)) {
            scannedLabels.add(barcode);
            DsaTransferPackagesData.setScannedBarcodes(context, scannedLabels);
        }
    }

    /**
     * removeAll drops every copy of the barcode; the list is written back even when nothing
     * matched, which the logged result shows.
     */
    public static final void removeFromScannedBarcodes(Context context, String barcode) {
        List<String> scannedLabels = DsaTransferPackagesData.getScannedBarcodes(context);
        boolean result = scannedLabels.removeAll(Arrays.asList(barcode));
        Log.d(TAG, "removeFromScannedBarcodes=" + result + ", label=" + barcode);
        DsaTransferPackagesData.setScannedBarcodes(context, scannedLabels);
    }

    /**
     * A null list is stored as "", which getScannedBarcodes reads back as an empty list; an empty
     * list is stored as "[]".
     */
    public static final void setScannedBarcodes(Context context, List<String> barcodes) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            Gson gson = new Gson();
            String jsonText = "";
            if (barcodes != null) {
                jsonText = gson.toJson(barcodes);
            }

            Log.d(TAG, "jsonText=" + jsonText);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_SCANNED_LABELS, jsonText);
            editor.commit();
        }
    }

    /**
     * Always returns a new mutable ArrayList, empty when the context is null or nothing is stored,
     * so callers can add to it and hand it back to setScannedBarcodes.
     */
    public static final List<String> getScannedBarcodes(Context context) {
        List<String> scannedLabels = new ArrayList<String>();

        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                Gson gson = new Gson();
                String jsonText = sharedPref.getString(KEY_SCANNED_LABELS, null);
                if (jsonText != null && jsonText.length() > 0) {
                    String[] str_array = gson.fromJson(jsonText, String[].class);
                    scannedLabels = new ArrayList<String>(Arrays.asList(str_array));
                }
            }
        }

        return scannedLabels;
    }

    /**
     * Removing the key makes getScannedBarcodes return an empty list afterwards.
     */
    public static final void clearScannedBarcodes(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(KEY_SCANNED_LABELS);
            editor.commit();
        }

    }

    public static final void clearAllData(Context context) {
        DsaTransferPackagesData.clearScannedBarcodes(context);
        DsaTransferPackagesData.clearLoadListId(context);
    }

    /**
     * The task holds the context until it finishes; results reach the callback on the main thread.
     */
    public static final void processData(Context context,
                                         IProcessCallback callback) {
        TransferPackagesTask task = new TransferPackagesTask(context, callback);
        task.execute();
    }

    public interface IProcessCallback {
        void onFinishedProcessing(List<AssociatePackageDataModel> associatePackages);
    }

    private static class TransferPackagesTask extends AsyncTask<Void, Void, List<AssociatePackageDataModel>> {

        private IProcessCallback callback;
        private Context context;

        public TransferPackagesTask(Context context, IProcessCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected List<AssociatePackageDataModel> doInBackground(Void... voids) {
            // The packages come from the singleton's latest update; if none has run, the list is
            // empty and so is the result.
            List<String> scanned_barcodes = DsaTransferPackagesData.getScannedBarcodes(this.context);
            List<PackageDataModel> packs = DsaSprintListViewData.getInstance(this.context).getPackages();
            // A CopyOnWriteArrayList lets the receiver iterate the result while changing it
            // without a ConcurrentModificationException.
            List<AssociatePackageDataModel> assocPacks = new CopyOnWriteArrayList<AssociatePackageDataModel>();
            for (PackageDataModel pack : packs) {
                // Null fields become "" so contains() never gets null; even a scanned "" would
                // leave barcode empty, so such packages are skipped.
                String customer_order_number = (pack.customer_order_number == null) ? "" : pack.customer_order_number;
                String package_description = (pack.package_description == null) ? "" : pack.package_description;

                String barcode = "";

                if (scanned_barcodes.contains(customer_order_number)) {
                    barcode = customer_order_number;
                }

                // When both fields were scanned the description wins, though only the non-empty
                // check below reads the value.
                if (scanned_barcodes.contains(package_description)) {
                    barcode = package_description;
                }

                // For example, with scanned ["A1"], a package whose customer_order_number is "A1"
                // yields an entry with its sprint_id and package_id; a package matching neither
                // field yields none.
                if (barcode.length() > 0) {
                    AssociatePackageDataModel assocPack = new AssociatePackageDataModel();
                    assocPack.sprint_id = pack.sprint_id;
                    assocPack.package_id = pack.package_id;
                    assocPacks.add(assocPack);
                }
            }
            return assocPacks;
        }

        @Override
        protected void onPostExecute(List<AssociatePackageDataModel> associatePackageDataModels) {
            super.onPostExecute(associatePackageDataModels);

            if (this.callback != null) {
                this.callback.onFinishedProcessing(associatePackageDataModels);
            }
        }
    }
}
