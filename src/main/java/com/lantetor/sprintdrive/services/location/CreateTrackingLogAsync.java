/*
 * Background task, started from SprintDriveLocationService on a location fix, that saves the
 * vehicle's position and may record an in-transit tracking log for the driver's current delivery.
 * A throttle on the configured log interval comes first. Then a chain of guards runs: user logged
 * in, vehicle assigned, location known, driver clocked in. After the vehicle location is saved,
 * in-transit logging is skipped while a sprint finishes or before the vehicle has left the
 * warehouse. State is shared through the AppData and AppSettingsModel singletons. The stored
 * last-log time is both the throttle's input and its output.
 */
package com.lantetor.sprintdrive.services.location;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.models.VehicleLocationModel;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.Hashtable;
import java.util.List;

public class CreateTrackingLogAsync extends AsyncTask<Void, Void, Void> {

    private final static String TAG = CreateTrackingLogAsync.class.getSimpleName();

    /**
     * Kept for the whole run to reach settings, the database and the services.
     */
    private Context context;

    public CreateTrackingLogAsync(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        AppSettingsModel appSettings = AppSettingsModel.getInstance(context);
        AppData appData = AppData.getInstance();
        LogService log = LogService.getInstance(context);

        long currentTime = System.currentTimeMillis();
        // Math.abs makes a stored time that lies ahead of the device clock count as elapsed time
        // too.
        long timeInterval = Math.abs(currentTime - appSettings.getLastLocationLogValue());
        // add 5 seconds to the configured interval
        long logInterval = (appSettings.getLocationLogIntervalValue() + 5) * 1000L;
        log.appendConsole(TAG, "currentTime=" + currentTime + ", lastLocationLog=" + appSettings.getLastLocationLogValue());
        log.appendConsole(TAG, "timeInterval=" + timeInterval + ", logInterval=" + logInterval);

        // With a configured interval of 30 seconds the threshold is 35000 ms. A last log 20 s ago
        // gives 20000, so the task does nothing and leaves the last-log time unchanged.
        if (timeInterval >= logInterval) {

            UserData userData = UserDataUtils.getUserData(context);
            if (userData != null) {

                // Without an assigned vehicle neither a vehicle location nor a tracking log is
                // written.
                if (appData.getVehicle_id() != null) {

                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    Location currentLocation = appData.getCurrentLocation();
                    if (currentLocation != null) {

                        // When the driver has not clocked in, only the last-log time advances
                        // below, which postpones the next attempt by a full interval.
                        if (appData.is_clocked_in()) {

                            String latitudeStr = Double.toString(currentLocation.getLatitude());
                            String longitudeStr = Double.toString(currentLocation.getLongitude());
                            // m/s to mph
                            float current_speed = currentLocation.getSpeed() * 2.23694f;
                            // An empty string, not null, marks a vehicle with no load list.
                            String vehicle_load_list_id = "";
                            if (appData.getVehicle_load_list_id() != null) {
                                vehicle_load_list_id = Long.toString(appData.getVehicle_load_list_id());
                            }

                            VehicleLocationModel vehicleLocation = new VehicleLocationModel();
                            vehicleLocation.vehicle_id = appData.getVehicle_id();
                            vehicleLocation.latitude = latitudeStr;
                            vehicleLocation.longitude = longitudeStr;
                            vehicleLocation.vehicle_load_list_id = vehicle_load_list_id;
                            // Speed is kept as float text in mph, for example about 22.37 for a
                            // fix reporting 10 m/s.
                            vehicleLocation.current_speed = Float.toString(current_speed);
                            log.appendConsole(TAG, "save vehicle location=(" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + ") speed=" + currentLocation.getSpeed());
                            // The vehicle location is saved before the sprint and warehouse
                            // checks, so position is recorded even when no in-transit log follows.
                            db.saveVehicleLocation(vehicleLocation);

                            // Updates the last-log time before returning, so the interval limit
                            // still applies while a sprint is finishing.
                            if (appData.isFinishingSprint()) {
                                log.appendConsole(TAG, "Currently finishing sprint, skip creating in_transit log");
                                appSettings.setLastLocationLogValue(currentTime);
                                return null;
                            }

                            // Until hasLeftWarehouse reports true, only the vehicle location is
                            // saved.
                            if (appSettings.hasLeftWarehouse()) {

                                // The map goes from tracking log type code to numeric id as text.
                                // PICKED_UP and DELIVERED ids select packages, and the IN_TRANSIT
                                // id stamps the new log.
                                Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
                                if (trackingLogTypes != null) {
                                    if (trackingLogTypes.size() > 0) {
                                        String log_pick_upStr = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
                                        String log_deliveredStr = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
                                        if (log_pick_upStr != null && log_deliveredStr != null) {

                                            Long log_pick_up = Long.parseLong(log_pick_upStr);
                                            Long log_delivered = Long.parseLong(log_deliveredStr);

                                            Long[] pickup_logs = {log_pick_up};
                                            Long driver_id = userData.driver_id;
                                            // Passes the driver, the picked-up id, the delivered
                                            // id and a final argument of 1. Only the first package
                                            // returned is examined.
                                            List<PackageDataModel> packs = db.getPackages(driver_id, pickup_logs, new Long[]{log_delivered}, 1);
                                            if (packs.size() > 0) {

                                                PackageDataModel pack = packs.get(0);
                                                log.appendConsole(TAG, "pack.action_type=" + pack.action_type);
                                                // Only packages whose action type is "delivery",
                                                // compared ignoring case, get an in-transit log.
                                                if (pack.action_type.equalsIgnoreCase("delivery")) {

                                                    String package_tracking_log_type_code = pack.package_tracking_log_type_code;
                                                    log.appendConsole(TAG, "package_tracking_log_type_code=" + package_tracking_log_type_code);
                                                    // The package must also count as picked up according
                                                    // to PackageDataUtil.isPickedUp.
                                                    if (PackageDataUtil.isPickedUp(pack)) {
                                                        String rfid_tag_code = pack.rfid_tag_code;
                                                        log.appendConsole(TAG, "rfid_tag_code=" + rfid_tag_code);
                                                        log.appendConsole(TAG, "createTrackingLog package_id=" + pack.package_id + ", sprint_id=" + pack.sprint_id + ", action_type=" + pack.action_type);
                                                        Long log_in_transit = Long.parseLong(trackingLogTypes.get(TrackingLogType.IN_TRANSIT.getValue()));
                                                        PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();

                                                        trackingLog.package_id = pack.package_id;
                                                        trackingLog.sprint_id = pack.sprint_id;
                                                        trackingLog.package_tracking_log_type_id = log_in_transit;
                                                        trackingLog.latitude = latitudeStr;
                                                        trackingLog.longitude = longitudeStr;
                                                        // The cast truncates toward zero, so 22.37 mph is
                                                        // stored as 22.
                                                        trackingLog.current_speed = (long) current_speed;
                                                        // device time comes from the server-synced clock
                                                        trackingLog.device_time = Long.toString(SprintDriveServerTime.getInstance(context).getCurrentTime(context));
                                                        trackingLog.notes = "";

                                                        // The log is saved locally for the driver first, and
                                                        // TrackingLogService is invoked only after the
                                                        // record exists, with this class's tag.
                                                        db.saveTrackingLog(driver_id, trackingLog);

                                                        TrackingLogService.getInstance(context).execute(TAG);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        log.appendConsole(TAG, "tracking log types == 0");
                                    }
                                } else {
                                    log.appendConsole(TAG, "tracking log types are null");
                                }
                            } else {
                                log.appendConsole(TAG, "vehicle still hasn't left the warehouse");
                            }
                        } else {
                            log.appendConsole(TAG, "user has not yet clocked in");
                        }
                        // Updated only when a location exists. With no user, vehicle or location,
                        // the next fix over the threshold runs the whole check again.
                        appSettings.setLastLocationLogValue(currentTime);
                    } else {
                        log.appendConsole(TAG, "current location is null");
                    }
                } else {
                    log.appendConsole(TAG, "vehicle id is null");
                }
            } else {
                log.appendConsole(TAG, "user not logged in");
            }
        }

        // Every path returns null; the results live only in the database and settings.
        return null;
    }
}
