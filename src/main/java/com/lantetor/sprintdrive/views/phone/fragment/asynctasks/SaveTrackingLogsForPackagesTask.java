/*
 * Writes one tracking-log row per distinct package on a background thread, each with the same log
 * type, notes, zero speed, server time and last known location. The TrackingLogType value is first
 * turned into a numeric type id through the type table read from SprintDriveDb; if that table is
 * null or the id cannot be parsed, nothing is saved. Each row is saved against the current user's
 * driver id, and the loop stops at once if no user data is available.
 */
package com.lantetor.sprintdrive.views.phone.fragment.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SaveTrackingLogsForPackagesTask extends AsyncTask<Void,Void,Void> {
    private final static String TAG = SaveTrackingLogsForPackagesTask.class.getSimpleName();
    private Context context;
    private SprintDriveDb db;
    private List<PackageDataModel> packs;
    private String notes;
    private TrackingLogType trackingLogType;

    public SaveTrackingLogsForPackagesTask(Context context, List<PackageDataModel> packs, String notes, TrackingLogType trackingLogType) {
        this.context = context;
        this.db = SprintDriveDb.getInstance(context);
        this.packs = packs;
        this.notes = notes;
        this.trackingLogType = trackingLogType;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The table maps log type values to id strings; it is looked up with
        // trackingLogType.getValue().
        Hashtable<String,String> trackingLogTypes = db.getTrackingLogTypes();
        if (trackingLogTypes != null) {
            String package_tracking_log_type_idStr = trackingLogTypes.get(trackingLogType.getValue());
            Long package_tracking_log_type_id = null;
            // A missing entry gives null, and parseLong throws on null or non-numeric text; the
            // exception is printed, the id stays null and the whole save is skipped.
            try {
                package_tracking_log_type_id = Long.parseLong(package_tracking_log_type_idStr);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (package_tracking_log_type_id != null) {
                if (packs != null) {
                    // List to prevent to save the same package twice
                    List<String> saved_package_ids = new ArrayList<>();

                    // Duplicates are detected by package_id alone: packs with ids 5, 7, 5 give two
                    // rows, for 5 and 7, and the row for 5 takes the sprint_id of the first pack
                    // with that id.
                    for (PackageDataModel pack : packs) {
                        String package_id_Str = Long.toString(pack.package_id);
                        if (saved_package_ids.contains(package_id_Str)) {
                            continue;
                        }

                        PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                        Long package_id = pack.package_id;
                        Long sprint_id = pack.sprint_id;
                        trackingLog.package_id = package_id;
                        trackingLog.sprint_id = sprint_id;

                        trackingLog.package_tracking_log_type_id = package_tracking_log_type_id;
                        // Speed is always stored as zero for these logs.
                        trackingLog.current_speed = 0L;
                        // Server time is read again for each package and stored as a decimal
                        // string, so rows from one run can carry slightly different times.
                        String timeStr = Long.toString(SprintDriveServerTime.getInstance(context).getCurrentTime(context));
                        trackingLog.device_time = timeStr;
                        trackingLog.notes = notes;

                        // Coordinates stay as the string "0" when no last location is known.
                        String latitude = "0";
                        String longitude = "0";
                        Location currentLocation = AppStateUtils.getLastLocation(context);
                        if (currentLocation != null) {
                            latitude = Double.toString(currentLocation.getLatitude());
                            longitude = Double.toString(currentLocation.getLongitude());
                        }
                        trackingLog.latitude = latitude;
                        trackingLog.longitude = longitude;

                        // User data is checked inside the loop; if it is null the task returns
                        // immediately, so rows already saved remain and the remaining packages are
                        // not logged.
                        UserData userData = UserDataUtils.getUserData(context);
                        if (userData == null) {
                            return null;
                        }

                        db.saveTrackingLog(userData.driver_id, trackingLog);
                        // The id is recorded only after the save call returns, so a package
                        // skipped earlier never blocks a later pack with a different id.
                        saved_package_ids.add(package_id_Str);
                    }
                }
            }
        }
        return null;
    }
}
