package com.lantetor.sprintdrive.views.phone.fragment.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.models.AddressDataModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppStateModel;

/**
 * Looks up the address of AppData's current location and stores it as the app state's current
 * address, which express pickups send. Without a location or an address the stored one stays.
 */
public class ReverseGeocodeSync extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public ReverseGeocodeSync(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        AddressDataModel address = GeocodeSync.getAddress(context, AppData.getInstance().getCurrentLocation());
        if (address != null) {
            AppStateModel.getInstance(context).setCurrentAddress(context, address);
        }
        return null;
    }
}
