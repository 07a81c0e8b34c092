/*
 * Keeps one shared list of a driver's packages, loaded on a background thread from the local
 * database. A caller runs update with a callback. The task looks up the tracking log type ids and
 * queries the driver's packages, passing the picked-up and delivered ids. It then overlays each
 * package with its first sprint stage and, back on the main thread, publishes the list and
 * notifies the callback. getPackages returns whichever list is current, which is empty from the
 * start of update until the task finishes.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class SprintListViewData {
    
    private static final String TAG = SprintListViewData.class.getSimpleName();
    
    /**
     * Created on the first getInstance call; the context given then is the one every later load
     * uses.
     */
    private static SprintListViewData instance = null;
    
    private Context context = null;
    
    private List<PackageDataModel> packages = null;
    
    /**
     * Later calls return the same instance and ignore their context argument.
     */
    public static final SprintListViewData getInstance(Context context) {
        if (instance == null) {
            instance = new SprintListViewData(context);
        }
        
        return instance;
    }
    
    private SprintListViewData(Context context) {
        this.context = context;
        packages = new ArrayList<PackageDataModel>();
    }
    
    public void update(ISprintListViewDataCallback callback) {
        // Replaces the list at once, so getPackages returns an empty list until this task's
        // onPostExecute assigns the loaded one.
        packages = new ArrayList<PackageDataModel>();
        UpdatePackagesTask updatePackagesTask = new UpdatePackagesTask();
        updatePackagesTask.setCallback(callback);
        // execute runs doInBackground off the main thread, then onPostExecute on it.
        updatePackagesTask.execute();
    }
    
    public List<PackageDataModel> getPackages() {
        return packages;
    }
    
    private class UpdatePackagesTask extends AsyncTask<Void, Void, Void> {
        
        private ISprintListViewDataCallback callback;
        
        /**
         * Built only in the background and handed to packages in onPostExecute, so readers never
         * see a half-filled list.
         */
        private List<PackageDataModel> loaded;
        
        public UpdatePackagesTask() {
            super();
        }
        
        public void setCallback(ISprintListViewDataCallback callback) {
            this.callback = callback;
        }
        
        @Override
        protected Void doInBackground(Void ... params) {
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            UserData userData = UserDataUtils.getUserData(context);
            
            loaded = new ArrayList<PackageDataModel>();
            // With an empty type table or no user data, the loaded list stays empty.
            if(trackingLogTypes != null && userData != null && trackingLogTypes.size() > 0) {
                // The type table maps type codes to numeric ids held as strings; Long.parseLong
                // throws NumberFormatException if a code is absent or its id is not numeric.
                Long log_pick_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
                Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
                loaded = db.getPackages(userData.driver_id, new Long[] { log_pick_up }, new Long[] { log_delivered }, null);
                for(PackageDataModel pack: loaded) {
                    List<MultistageAddonAddressModel> stages;
                    stages = db.getSprintStages(pack);
                    // Only the first stage is used, and its address, coordinates and stage_index
                    // replace the package's own. new String and new Integer throw
                    // NullPointerException if any of those stage fields is null.
                    if (stages.size() > 0) {
                        MultistageAddonAddressModel stage = stages.get(0);
                        pack.address_1 = new String(stage.address_1);
                        pack.address_2 = new String(stage.address_2);
                        pack.city = new String(stage.city);
                        pack.state = new String(stage.state);
                        pack.postal_code = new String(stage.postal_code);
                        pack.latitude = new String(stage.latitude);
                        pack.longitude = new String(stage.longitude);
                        pack.active_step = new Integer(stage.stage_index);
                    }
                    else {
                        // -1 marks a package for which getSprintStages returned no stages.
                        pack.active_step = -1;
                    }
                }
            }
            // The logged count is 0 when the type table or user data was missing.
            Log.d(TAG, "UpdatePackagesTask packages=" + loaded.size());
            return null;
        }
        
        /**
         * Runs on the main thread after doInBackground, so callbacks may update views. The list is
         * assigned here, just before the callback reads it, so that an update started meanwhile (a
         * background sync's), which clears the list, does not leave the callback an empty list.
         */
        @Override
        protected void onPostExecute(Void result) {
            packages = loaded;
            // A null callback is allowed; the loaded list is still published.
            if (callback != null) {
                callback.onUpdateData();
            }
        }
    }
}
