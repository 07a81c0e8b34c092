/*
 * Empties the associate-package store of the shared SprintDriveDb on a background thread; it takes
 * no input and returns no result.
 */
package com.lantetor.sprintdrive.views.phone.fragment.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.db.SprintDriveDb;

public class ClearAssociatePackagesTask extends AsyncTask<Void,Void,Void> {
    private SprintDriveDb db;

    /**
     * The database instance is fetched here, so the context is used only during construction.
     */
    public ClearAssociatePackagesTask(Context context) {
        db = SprintDriveDb.getInstance(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        db.clearAssociatePackages();
        return null;
    }
}
