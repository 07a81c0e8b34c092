/*
 * Replaces the stored associate packages on a background thread: existing rows are cleared, then
 * the first list passed to execute is saved, so the store ends up holding only that list.
 */
package com.lantetor.sprintdrive.views.phone.fragment.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;

import java.util.List;

public class SaveAssociatePackagesTask extends AsyncTask<List<AssociatePackageDataModel>,Void,Void> {
    private static final String TAG = SaveAssociatePackagesTask.class.getSimpleName();

    private SprintDriveDb db;

    public SaveAssociatePackagesTask(Context context) {
        db = SprintDriveDb.getInstance(context);
    }

    @Override
    protected Void doInBackground(List<AssociatePackageDataModel>... params) {
        // Only params[0] is used; any further lists are ignored, and execute with no arguments
        // does nothing.
        if (params != null && params.length > 0) {
            List<AssociatePackageDataModel> packages = params[0];
            Log.d(TAG, "packages size=" + packages.size());
            // Clearing before saving makes this a full replace rather than an append.
            db.clearAssociatePackages();
            db.saveAssociatePackages(packages);
        }
        return null;
    }
}
