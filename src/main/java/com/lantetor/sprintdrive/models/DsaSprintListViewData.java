/*
 * Builds and caches, in one process-wide instance, the driver's package list grouped into stops,
 * plus the route notifications. update() starts a background task that reads tracking log type ids
 * and user data, queries the database for matching packages, then groups each package into a stop
 * by formatted address. Packages whose description contains "return_" are gathered into one extra
 * stop placed last. The task replaces the lists wholesale, so the getters return whatever the
 * latest run produced, and the callback tells the caller when a run has finished.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DsaSprintListViewData {

    private static final String TAG = DsaSprintListViewData.class.getSimpleName();

    /**
     * Created lazily by getInstance and kept for the life of the process; the context passed on
     * the first call is the one every later update uses.
     */
    private static DsaSprintListViewData instance = null;

    /**
     * Not synchronized, and only the first call's context is stored; later calls ignore their
     * argument and return the existing instance.
     */
    public static final DsaSprintListViewData getInstance(Context context) {
        if (instance == null) {
            instance = new DsaSprintListViewData(context);
        }
        return instance;
    }

    private Context context;
    private List<PackageDataModel> packages;
    private List<DsaStopData> stops;
    private List<RouteNotification> notifications;

    private DsaSprintListViewData(Context context) {
        this.context = context;
        this.packages = new ArrayList<PackageDataModel>();
        this.stops = new ArrayList<DsaStopData>();
        this.notifications = new ArrayList<RouteNotification>();
    }

    /**
     * Returns the live list reference; update() and the task swap in a new list rather than
     * clearing it, so a reference taken before an update keeps the old contents.
     */
    public List<PackageDataModel> getPackages() {
        return this.packages;
    }

    public List<DsaStopData> getStops() {
        return this.stops;
    }

    public List<RouteNotification> getNotifications() {
        return this.notifications;
    }

    /**
     * Empties packages and stops at once, so readers see empty lists until the task fills them;
     * notifications keep their old value until the task finishes. Each call starts a new, separate
     * task.
     */
    public void update(ISprintListViewDataCallback callback) {
        this.packages = new ArrayList<PackageDataModel>();
        this.stops = new ArrayList<DsaStopData>();
        UpdatePackagesTask updatePackagesTask = new UpdatePackagesTask();
        updatePackagesTask.setCallback(callback);
        updatePackagesTask.execute();
    }

    /**
     * Linear, case-insensitive search that returns the first match or -1; for example "12 Main St"
     * matches a stop stored as "12 MAIN ST".
     */
    private int indexOfStopWithAddress(String formatted_address) {
        int index = -1;
        for (int i = 0; i < this.stops.size(); i++) {
            DsaStopData stop = this.stops.get(i);
            if (stop.formatted_address.equalsIgnoreCase(formatted_address)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Address and name must both match, ignoring case, so two stops at one address with different
     * names stay separate.
     */
    private int indexOfStopWithAddressAndName(String formatted_address, String formatted_name) {
        int index = -1;
        for (int i = 0; i < this.stops.size(); i++) {
            DsaStopData stop = this.stops.get(i);
            if (stop.formatted_address.equalsIgnoreCase(formatted_address)
                        && stop.formatted_name.equalsIgnoreCase(formatted_name) ) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Non-static inner class, so it writes the outer instance's lists directly from the background
     * thread.
     */
    private class UpdatePackagesTask extends AsyncTask<Void, Void, Void> {

        private ISprintListViewDataCallback callback;

        public void setCallback(ISprintListViewDataCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SprintDriveDb db = SprintDriveDb.getInstance(DsaSprintListViewData.this.context);

            // Maps tracking log type values to their ids held as strings; the ids are parsed to
            // Long below and passed to the package query.
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            UserData userData = UserDataUtils.getUserData(DsaSprintListViewData.this.context);
            // Reset again here so that a run which skips the query, because types or user data are
            // missing, still leaves empty lists rather than stale ones.
            DsaSprintListViewData.this.packages = new ArrayList<PackageDataModel>();
            DsaSprintListViewData.this.stops = new ArrayList<DsaStopData>();

            if (trackingLogTypes != null && userData != null && trackingLogTypes.size() > 0) {

                // A type missing from the table stays null and goes into the query arrays as a
                // null entry; a value that is present but not numeric makes Long.parseLong throw
                // NumberFormatException.
                Long log_pick_up = null;
                String log_pick_up_str = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
                if (log_pick_up_str != null) {
                    log_pick_up = Long.parseLong(log_pick_up_str);
                }

                Long log_delivered = null;
                String log_delivered_str = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
                if (log_delivered_str != null) {
                    log_delivered = Long.parseLong(log_delivered_str);
                }

                Long antech_pickup = null;
                String antech_pickup_str = trackingLogTypes.get(TrackingLogType.ANTECH_PICKUP.getValue());
                if (antech_pickup_str != null) {
                    antech_pickup = Long.parseLong(antech_pickup_str);
                }

                // The first array holds the picked-up and ANTECH pickup type ids, the second the
                // delivered id; the result becomes the list the grouping loop walks.
                DsaSprintListViewData.this.packages = db.getPackages(userData.driver_id,
                        new Long[] { log_pick_up, antech_pickup },
                        new Long[] { log_delivered },
                        null);

                // Collects every return package into one stop labelled from a string resource with
                // an empty name; it is added to the stops only if it ends up non-empty.
                DsaStopData returnsStop = new DsaStopData();
                returnsStop.formatted_address = DsaSprintListViewData.this.context.getString(R.string.label_finish_sprint_returns);
                returnsStop.formatted_name = "";
                returnsStop.packages = new ArrayList<PackageDataModel>();

                // build stop groups
                for (PackageDataModel pack : DsaSprintListViewData.this.packages) {

                    String package_description = pack.package_description;
                    if (package_description != null
                            && package_description.length() > 0 && package_description.contains("return_")) {
                        // Overwritten for each return package, so the stop ends with the client of
                        // the last return package in list order.
                        returnsStop.client_name = pack.client_name;
                        returnsStop.packages.add(pack);

                    } else {

                        // Both helpers get the default_string resource text as their second
                        // argument; the resulting strings are the grouping keys used below.
                        String formatted_address = AddressDataUtil.getFormattedAddress(pack, DsaSprintListViewData.this.context.getString(R.string.default_string));
                        String formatted_name = PackageDataUtil.getFormattedNameWithNumber(pack, DsaSprintListViewData.this.context.getString(R.string.default_string));

                        // By default packages group by address alone, so packages for different
                        // recipients at one address share a stop.
                        int index = DsaSprintListViewData.this.indexOfStopWithAddress(formatted_address);
                        // ANTECH deliveries group by address and name instead: two ANTECH
                        // deliveries to "5 Oak Rd" for names A and B give two stops, while two
                        // other packages there give one. action_type must be non-null here.
                        if (pack.action_type.equalsIgnoreCase("delivery")
                                && pack.client_name != null
                                && pack.client_name.length() > 0
                                && pack.client_name.equalsIgnoreCase("ANTECH")) {
                            index = DsaSprintListViewData.this.indexOfStopWithAddressAndName(formatted_address, formatted_name);
                        }

                        // A new stop copies the package's own address and coordinates, taken
                        // before the multi-stage step below rewrites them on the package.
                        if (index == -1) {
                            DsaStopData dsaStop = new DsaStopData();
                            dsaStop.packages = new ArrayList<PackageDataModel>();
                            dsaStop.address_1 = pack.address_1;
                            dsaStop.address_2 = pack.address_2;
                            dsaStop.city = pack.city;
                            dsaStop.state = pack.state;
                            dsaStop.postal_code = pack.postal_code;
                            dsaStop.latitude = pack.latitude;
                            dsaStop.longitude = pack.longitude;
                            dsaStop.formatted_address = formatted_address;
                            dsaStop.formatted_name = formatted_name;
                            dsaStop.packages.add(pack);
                            dsaStop.client_name = pack.client_name;
                            DsaSprintListViewData.this.stops.add(dsaStop);

                        } else {
                            // An existing stop keeps the address of the package that created it;
                            // only its package list grows.
                            DsaStopData dsaStop = DsaSprintListViewData.this.stops.get(index);
                            dsaStop.packages.add(pack);
                        }

                        // apply multi-stage
                        List<MultistageAddonAddressModel> stages = db.getSprintStages(pack);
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
                        } else {
                            pack.active_step = -1;
                        }
                    }
                }

                // Appended after every address stop, so the returns stop is always last in the
                // list.
                if (returnsStop.packages.size() > 0) {
                    DsaSprintListViewData.this.stops.add(returnsStop);
                }
            }

            // notifications
            DsaSprintListViewData.this.notifications = DsaNotificationsData.getNotifications(DsaSprintListViewData.this.context);

            // Notifications are fetched on every run, including runs where the package query was
            // skipped.
            Log.d(TAG, "UpdatePackagesTask packages=" + DsaSprintListViewData.this.packages.size()
                            + ", notifications=" + DsaSprintListViewData.this.notifications.size());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread after doInBackground completes, so the
            // callback may update UI; with a null callback the result goes unreported.
            if (this.callback != null) {
                this.callback.onUpdateData();
            }
        }
    }
}
