/*
 * Holds a singleton list of associate packages loaded from the local database. update() first
 * swaps in an empty list. A background task then replaces it with the database result and notifies
 * the callback on the main thread. Callers should read getPackages() after onUpdateData. Before
 * that they see the empty list.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.db.SprintDriveDb;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class to manage fetching associate packages list from local database
 */
public final class AssociatePackagesListData {

    private static final String TAG = AssociatePackagesListData.class.getSimpleName();

    // singleton instance
    private static AssociatePackagesListData instance = null;
    /**
     * The first context given is the one kept. Later calls return the same instance.
     */
    public static final AssociatePackagesListData getInstance(Context context) {
        if (instance == null) {
            instance = new AssociatePackagesListData(context);
        }
        return instance;
    }

    private Context context;
    private List<AssociatePackageDataModel> packages;

    private AssociatePackagesListData(Context context) {
        this.context = context;
        this.packages = new CopyOnWriteArrayList<AssociatePackageDataModel>();
    }

    public final void update(IAssociatePackagesListDataCallback callback) {
        // Resetting here means getPackages() returns an empty list until the background load has
        // finished.
        this.packages = new CopyOnWriteArrayList<AssociatePackageDataModel>();
        UpdateDataTask task = new UpdateDataTask(callback);
        task.execute();
    }

    public List<AssociatePackageDataModel> getPackages() {
        return this.packages;
    }

    /** the AsyncTask extension for fetching data
     */
    private class UpdateDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly, so a listener that has been garbage collected is simply not notified.
         */
        private WeakReference<IAssociatePackagesListDataCallback> callbackRef;

        public UpdateDataTask(IAssociatePackagesListDataCallback callback) {
            callbackRef = new WeakReference<IAssociatePackagesListDataCallback>(callback);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "UpdateDataTask doInBackground");
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            // Replaces the whole field with whatever list the database returns. The database
            // decides the list type.
            packages = db.getAssociatePackages();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "UpdateDataTask onPostExecute");
            if (callbackRef != null) {
                IAssociatePackagesListDataCallback callback = callbackRef.get();
                if (callback != null) {
                    // Runs on the main thread once doInBackground has assigned the new list.
                    callback.onUpdateData();
                }
            }
        }
    }

}
