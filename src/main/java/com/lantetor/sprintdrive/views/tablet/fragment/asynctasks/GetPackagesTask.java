/*
 * Loads a driver's packages from the local database on a background thread. doInBackground reads
 * the tracking log type table, turns the picked-up and delivered entries into numeric ids, and
 * passes them to getPackages for the current user's driver id. The list it returns becomes the
 * task result.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;

import java.util.Hashtable;
import java.util.List;

public class GetPackagesTask extends AsyncTask<Void, Void, List<PackageDataModel>> {
    private Context context;

    public GetPackagesTask(Context context){
        this.context = context;
    }

    @Override
    protected List<PackageDataModel> doInBackground(Void... params) {
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        AppData appData = AppData.getInstance();
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();

        // Long.parseLong throws NumberFormatException if the table has no entry for a type's key
        // (null) or holds non-numeric text, so the task fails instead of running the query.
        Long log_pick_up         = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long log_delivered       = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

        // The picked-up id goes in one single-element array and the delivered id in the other;
        // getPackages defines how each array and the trailing null filter the rows.
        List<PackageDataModel> packages   = db.getPackages(appData.getUserData().driver_id,
                new Long[]{log_pick_up},
                new Long[]{log_delivered}, null);

        return packages;
    }
}
