/*
 * Sends the driver's queue of stored tracking logs to the server one log at a time, and syncs the
 * vehicle's load list once the queue is empty. A Timer runs checkTrackingLogsTask at start and
 * every WAIT_TIME. When a user is logged in and a vehicle is checked out, that task sets the
 * shared isActive flag and starts a chain. SendTrackingLogTask posts the oldest log by one of
 * three API calls. The matching callback hands a successful reply to a background task that
 * deletes the log and its package, and SendTrackingLogAttachmentsTask uploads the package's
 * attachments before starting the next log. With no log left, a load-list sync runs once five
 * minutes have passed since the last successful sync or lastLoadSync was reset; CheckLoadListTask
 * then may complete the load list. The paths that end a chain clear isActive, and while it is set
 * every check started by a tick or by execute returns early.
 */
package com.lantetor.sprintdrive.services.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AddSprintImageResponse;
import com.lantetor.sprintdrive.api.CreateTrackingLogResponse;
import com.lantetor.sprintdrive.api.PickupAntechResponse;
import com.lantetor.sprintdrive.api.ProcessReturnsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.CompleteLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.LoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ICompleteLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.PackageAttachmentModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrackingLogService {
    public static final String TAG = TrackingLogService.class.getSimpleName();

    /**
     * Delay in milliseconds (60 s), used both between timer ticks and before a failed attachment
     * upload is retried.
     */
    private static final long WAIT_TIME = 60*1000;

    /**
     * Created lazily by getInstance; keeps the Context passed on first use.
     */
    private static TrackingLogService instance = null;

    /**
     * Time in ms of the last successful load-list sync. Zero forces a sync the next time the queue
     * is found empty, since the current time minus 0 is far above the 300000 ms threshold in
     * SendTrackingLogTask.
     */
    private long lastLoadSync;

    private Context context;
    private LogService log;
    private AppData appData;

    /**
     * Each holds the latest task of its kind and is reassigned per step; DeleteSprintImageSaveTask
     * reaches the running attachment loop through sendTrackingLogAttachmentsTask.
     */
    private SendTrackingLogTask sendTrackingLogTask;
    private SendTrackingLogAttachmentsTask sendTrackingLogAttachmentsTask;
    private DeleteSprintImageSaveTask deleteSprintImageSaveTask;
    private SaveTrackingCallbackTask saveTrackingCallbackTask;
    private SaveAntechPickupCallbackTask sendAntechPickupCallback;
    private CheckLoadListTask checkLoadListTask;

    private SprintDriveDb db;
    private SprintDriveAPIWrapper api;
    private Timer timer;
    private LoadListSyncManager loadListSyncManager;
    private CompleteLoadListSyncManager completeLoadListSyncManager;

    /**
     * Busy flag for the send chain: set by checkTrackingLogsTask, cleared where a chain ends.
     * While it is true new checks do no work, which keeps the shared callback objects below from
     * being refilled for a second request while one is in flight.
     */
    private boolean isActive;

    /**
     * Receives the outcome of loadListSyncManager.start(), which syncLoadList calls when the log
     * queue is empty.
     */
    private ILoadListSyncManagerCallback loadListSyncManagerCb = new ILoadListSyncManagerCallback() {
        @Override
        public void showMessage(String message) {
        }

        // Records the sync time, so an empty-queue pass within the next five minutes skips the
        // sync. It then informs local listeners with a broadcast on a fixed action string and runs
        // CheckLoadListTask; isActive stays set until that task finishes.
        @Override
        public void onLoadListSyncOk() {
            log.appendConsole(TAG, "ILoadListSyncManagerCallback onLoadListSyncOk");
            lastLoadSync = System.currentTimeMillis();
            Intent completedLoadList = new Intent("68070fe376182502881e84c958b35ee3");
            LocalBroadcastManager.getInstance(context).sendBroadcast(completedLoadList);

            checkLoadListTask = new CheckLoadListTask();
            checkLoadListTask.execute();
        }

        // A failed sync ends the chain without updating lastLoadSync, so the next empty-queue pass
        // tries again.
        @Override
        public void onLoadListSyncFailed(String error_message) {
            log.appendConsole(TAG, "ILoadListSyncManagerCallback onLoadListSyncFailed " + error_message);
            isActive = false;
        }
    };

    /**
     * Either outcome of completing the load list ends the chain; completeLoadList is the last step
     * of a pass that found no logs and no unfinished packages.
     */
    private ICompleteLoadListSyncManagerCallback completeLoadListSyncManagerCb = new ICompleteLoadListSyncManagerCallback() {
        @Override
        public void showMessage(String message) {

        }

        @Override
        public void onCompleteLoadListSyncOk() {
            isActive = false;
        }

        @Override
        public void onCompleteLoadListSyncFailed(String error_message) {
            isActive = false;
        }
    };

    /**
     * Returns the one shared instance and creates it on the first call; later Context arguments
     * are ignored. Creating it starts the timer.
     */
    public static TrackingLogService getInstance(Context context) {
        if (instance == null)
            instance = new TrackingLogService(context);
        return instance;
    }

    /**
     * Wires the database, the API wrapper and both sync managers, then starts the periodic check.
     * The execute call here returns at once because timer is still null; the timer's first tick,
     * with delay 0, does the first check.
     */
    private TrackingLogService(Context context) {

        this.context = context;
        this.log = LogService.getInstance(context);
        this.appData = AppData.getInstance();
        this.lastLoadSync = 0;

        this.log.appendConsole(TAG, "init");

        db = SprintDriveDb.getInstance(context);
        this.api = SprintDriveAPIWrapper.getInstance(context);

        loadListSyncManager = new LoadListSyncManager(context, loadListSyncManagerCb);
        completeLoadListSyncManager = new CompleteLoadListSyncManager(context, completeLoadListSyncManagerCb);

        execute(TAG);

        timer = new Timer();
        // First run now, then repeated every WAIT_TIME (60000 ms) on the timer's single thread.
        timer.schedule(checkTrackingLogsTask, 0, WAIT_TIME);
    }

    /**
     * Sends pending logs now: runs the timer's check at once on the timer's thread, so it never
     * overlaps a tick. Before the timer exists (the constructor), its first tick does this.
     */
    public void execute(String caller) {
        log.appendConsole(TAG, "execute caller=" + caller);
        if (timer == null)
            return;
        // A TimerTask may be scheduled only once, and checkTrackingLogsTask is already on the
        // repeating schedule, so a fresh wrapper task calls its run() instead.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkTrackingLogsTask.run();
            }
        }, 0);
    }

    /**
     * Gate for each send chain. It returns early without a logged-in user, while a chain is
     * active, without a checked-out vehicle, or when there is neither a queued log nor a load list
     * id; otherwise it claims isActive and starts SendTrackingLogTask.
     */
    private TimerTask checkTrackingLogsTask = new TimerTask() {

        @Override
        public void run() {

            UserData userData = UserDataUtils.getUserData(context);
            if (userData == null) {
                log.appendConsole(TAG, "user is not logged in");
                return;
            }

            // Read before the isActive check only to decide below whether there is anything to do;
            // SendTrackingLogTask reads the oldest log again itself.
            final PackageTrackingLogModel trackingLogModel = db.getOldestTrackingLog(userData.driver_id);

            if (isActive) {
                log.appendConsole(TAG, "is already active");
                return;
            }

            // Claimed before the vehicle check, so each early return below must release it.
            isActive = true;

            if (appData.getVehicle_id() == null) {
                log.appendConsole(TAG, "vehicle is not checked out");
                isActive = false;
                return;
            }

            //no logs to send
            if (trackingLogModel == null) {
                // An empty queue still proceeds when a load list id is stored, so
                // SendTrackingLogTask can run its load-list sync branch.
                if (AppStateUtils.getVehicle_load_list_id(context) == null) {
                    log.appendConsole(TAG, "nothing to send");
                    isActive = false;
                    return;
                }
            }

            sendNextTrackingLog();
        }
    };

    /**
     * Starts a new AsyncTask for the oldest log. The gate calls it, and so do the success paths
     * after a log is fully handled, so the chain loops until the queue is empty or a step fails,
     * with isActive set throughout.
     */
    private void sendNextTrackingLog() {

        sendTrackingLogTask = new SendTrackingLogTask();
        sendTrackingLogTask.execute();
    }

    /**
     * Starts the load-list sync; the result arrives in loadListSyncManagerCb. Without a user or
     * vehicle it ends the chain instead.
     */
    private void syncLoadList() {

        UserData userData = UserDataUtils.getUserData(context);
        if (userData == null || appData.getVehicle_id() == null) {
            isActive = false;
            return;
        }

        log.appendConsole(TAG, "syncLoadList");

        loadListSyncManager.start();
    }

    /**
     * Last step of an empty-queue pass, called from CheckLoadListTask;
     * completeLoadListSyncManagerCb clears isActive on either result.
     */
    private void completeLoadList() {

        UserData userData = UserDataUtils.getUserData(context);

        if (userData == null || appData.getVehicle_id() == null) {
            isActive = false;
            return;
        }

        log.appendConsole(TAG, "completeLoadList");

        completeLoadListSyncManager.start();
    }

    /**
     * Reads the oldest queued log in the background and sends it by one of three routes. A
     * package_id of -1 means a return, the ANTECH_PICKUP type id goes to the pickup call, and
     * other logs go to sendTrackingLog. With an empty queue it decides whether a load-list sync is
     * due.
     */
    private class SendTrackingLogTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            log.appendConsole(TAG, "SendTrackingLogTask doInBackground");

            UserData userData = UserDataUtils.getUserData(context);
            if (userData == null || userData.driver_id == null) {
                isActive = false;
                return null;
            }

            final PackageTrackingLogModel trackingLogModel = db.getOldestTrackingLog(userData.driver_id);

            //no logs to send
            if (trackingLogModel == null) {

                // Example: last sync at 1000000 ms and now 1200000 ms give 200000, under 300000
                // (five minutes), so the sync is skipped and the chain ends. After a reset to 0
                // the difference is the whole clock value, so the sync runs.
                long timeDiff = System.currentTimeMillis() - lastLoadSync;

                log.appendConsole(TAG, "Logs are empty timeDiff=" + timeDiff);
                if (timeDiff >= 300000L) {
                    syncLoadList();
                } else {
                    log.appendConsole(TAG, "Skip load list sync this time");
                    isActive = false;
                }
            } else {

                final Long driver_id = userData.driver_id;

                String package_tracking_log_type_id = Long.toString(trackingLogModel.package_tracking_log_type_id);

                // Maps type names to server type ids as strings; the log's numeric type id is
                // compared with them as decimal text.
                Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();

                // Sending a PICKED_UP, ANTECH_PICKUP or DELIVERED log resets lastLoadSync, so the
                // next empty queue syncs the load list without waiting five minutes. Example:
                // PICKED_UP mapped to "3" and a log type of 3 give "3" on both sides. The null
                // checks skip types missing from the map.
                if (trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()) != null && trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()).equalsIgnoreCase(package_tracking_log_type_id)) {
                    lastLoadSync = 0;
                }

                if (trackingLogTypes.get(TrackingLogType.ANTECH_PICKUP.getValue()) != null && trackingLogTypes.get(TrackingLogType.ANTECH_PICKUP.getValue()).equalsIgnoreCase(package_tracking_log_type_id)) {
                    lastLoadSync = 0;
                }

                if (trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()) != null && trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()).equalsIgnoreCase(package_tracking_log_type_id)) {
                    lastLoadSync = 0;
                }

                String package_id = Long.toString(trackingLogModel.package_id);

                String current_speed = null;
                if (trackingLogModel.current_speed != null) {
                    current_speed = Long.toString(trackingLogModel.current_speed);
                }

                // A package_id of -1 marks the log as a return, which goes to processReturns below
                // instead of a package call.
                if (!package_id.equalsIgnoreCase("-1")) {
                    log.appendConsole(TAG, "send tracking log for package_id=" + package_id + ", sprint_id=" + trackingLogModel.sprint_id + ", package_tracking_log_type_id=" + package_tracking_log_type_id + ", rfid_tag_code=" + trackingLogModel.rfid_tag_code + ", current_speed=" + current_speed + ", position=(" + trackingLogModel.latitude + ", " + trackingLogModel.longitude + ")");

                    String antech_pickup_id = trackingLogTypes.get(TrackingLogType.ANTECH_PICKUP.getValue());

                    // If the map has no ANTECH_PICKUP entry, antech_pickup_id is null and
                    // equalsIgnoreCase(null) is false, so the log takes the sendTrackingLog path.
                    if (package_tracking_log_type_id.equalsIgnoreCase(antech_pickup_id)) {

                        String vehicle_load_list_id = null;

                        // The stored load list id is optional; without one, null is passed to the
                        // API.
                        if (AppStateUtils.getVehicle_load_list_id(context) != null) {

                            vehicle_load_list_id = Long.toString(AppStateUtils.getVehicle_load_list_id(context));
                        }

                        // The callbacks are single shared objects, so their fields are set right
                        // before each request; this relies on only one request being in flight.
                        pickupAntechCb.setDriver_id(driver_id);
                        pickupAntechCb.setTrackingLog(trackingLogModel);

                        api.pickupAntechData(Long.toString(trackingLogModel.sprint_id), Long.toString(trackingLogModel.package_id), vehicle_load_list_id, trackingLogModel.containers, trackingLogModel.products, trackingLogModel.latitude, trackingLogModel.longitude, trackingLogModel.notes, trackingLogModel.device_time, pickupAntechCb);

                    } else {

                        // Copies of the log's ids let the reply path delete the right log and
                        // package without reading the queue again.
                        createTrackingLogResponseCb.setDriver_id(driver_id);
                        createTrackingLogResponseCb.setPackage_id(trackingLogModel.package_id);
                        createTrackingLogResponseCb.setSprint_id(trackingLogModel.sprint_id);
                        createTrackingLogResponseCb.setTracking_log_id(trackingLogModel.tracking_log_id);
                        createTrackingLogResponseCb.setPackage_tracking_log_type_id(trackingLogModel.package_tracking_log_type_id);
                        createTrackingLogResponseCb.setDevice_time(trackingLogModel.device_time);

                        api.sendTrackingLog(trackingLogModel, createTrackingLogResponseCb);
                    }

                } else {
                    log.appendConsole(TAG, "send return=" + package_id + ", sprint_id=" + trackingLogModel.sprint_id + ", package_tracking_log_type_id=" + package_tracking_log_type_id + ", rfid_tag_code=" + trackingLogModel.rfid_tag_code + ", current_speed=" + current_speed + ", position=(" + trackingLogModel.latitude + ", " + trackingLogModel.longitude + ")");

                    // Either lookup is null when its type is missing from the map, and a null then
                    // never matches.
                    String dhlReturns = trackingLogTypes.get(TrackingLogType.DHL_RETURNS.getValue());
                    String bergenReturns = trackingLogTypes.get(TrackingLogType.BERGEN_RETURNS.getValue());

                    // The default carrier string applies unless the type id equals one of the two
                    // returns-type ids read above.
                    String carrier = "fedex";

                    if (package_tracking_log_type_id.equalsIgnoreCase(dhlReturns)) {
                        carrier = "dhl";
                    } else if (package_tracking_log_type_id.equalsIgnoreCase(bergenReturns)) {
                        carrier = "bergen";
                    }

                    String vehicle_load_list_id = null;

                    if (AppStateUtils.getVehicle_load_list_id(context) != null) {

                        vehicle_load_list_id = Long.toString(AppStateUtils.getVehicle_load_list_id(context));
                    }

                    // The callback deletes the log by its tracking_log_id when the reply is
                    // SUCCESS.
                    processReturnsCb.setTrackingLog(trackingLogModel);
                    api.processReturns(carrier, vehicle_load_list_id, trackingLogModel, processReturnsCb);
                }

                // The reply arrives later in a callback; this task returns without ending the
                // chain, so isActive stays set.
                return null;
            }

            return null;
        }
    }

    /**
     * One shared callback per route, refilled by SendTrackingLogTask before each request.
     */
    private SendTrackingCallback createTrackingLogResponseCb = new SendTrackingCallback();
    private SendAntechPickupCallback pickupAntechCb = new SendAntechPickupCallback();
    private ProcessReturnsCallback processReturnsCb = new ProcessReturnsCallback();

    /**
     * Reply handler for sendTrackingLog. A non-null result, whether SUCCESS or an error, goes to
     * SaveTrackingCallbackTask with the stored ids. A missing body or result, or a transport
     * failure, ends the chain and leaves the log queued for the next tick.
     */
    private class SendTrackingCallback implements Callback<CreateTrackingLogResponse> {

        private Long package_id;
        private Long driver_id;
        private Long sprint_id;
        private Long tracking_log_id;
        private Long package_tracking_log_type_id;
        private String device_time;

        public void setDriver_id(Long driver_id) {
            this.driver_id = new Long(driver_id);
        }

        public void setPackage_id(Long package_id) {
            this.package_id = new Long(package_id);
        }

        public void setSprint_id(Long sprint_id) {
            this.sprint_id = new Long(sprint_id);
        }

        public void setTracking_log_id(Long tracking_log_id) {
            this.tracking_log_id = new Long(tracking_log_id);
        }

        public void setPackage_tracking_log_type_id(Long package_tracking_log_type_id) {
            this.package_tracking_log_type_id = new Long(package_tracking_log_type_id);
        }

        public void setDevice_time(String device_time) {
            this.device_time = device_time;
        }

        @Override
        public void onResponse(Call<CreateTrackingLogResponse> call, Response<CreateTrackingLogResponse> response) {

            log.appendConsole(TAG, "SendTrackingCallback onResponse");

            CreateTrackingLogResponse responseBody = response.body();
            if (responseBody != null) {

                String result = response.body().result;
                log.appendConsole(TAG, "SendTrackingCallback result=" + result);

                // The database work runs on an AsyncTask's background thread, not in this
                // callback.
                if (result != null) {
                    saveTrackingCallbackTask = new SaveTrackingCallbackTask();
                    saveTrackingCallbackTask.setDriver_id(driver_id);
                    saveTrackingCallbackTask.setPackage_id(package_id);
                    saveTrackingCallbackTask.setSprint_id(sprint_id);
                    saveTrackingCallbackTask.setTracking_log_id(tracking_log_id);
                    saveTrackingCallbackTask.setPackage_tracking_log_type_id(package_tracking_log_type_id);

                    saveTrackingCallbackTask.execute(response);
                    return;
                }
            } else {
                log.appendConsole(TAG, "SendTrackingCallback onResponse " + context.getString(R.string.error_message_default));
            }

            // Ending the chain: the log is not deleted, so a later check sends it again.
            isActive = false;
            sendTrackingLogTask = null;
        }

        @Override
        public void onFailure(Call<CreateTrackingLogResponse> call, Throwable t) {

            log.appendConsole(TAG, "SendTrackingCallback onFailure=" + t.getLocalizedMessage());

            isActive = false;

            sendTrackingLogTask = null;
        }
    }

    /**
     * Reply handler for the ANTECH_PICKUP route. It mirrors SendTrackingCallback but keeps the
     * whole log model and reads the ids from it when the reply arrives.
     */
    private class SendAntechPickupCallback implements Callback<PickupAntechResponse> {

        private Long driver_id;
        private PackageTrackingLogModel trackingLog;

        public void setDriver_id(Long driver_id) {
            this.driver_id = driver_id;
        }

        public void setTrackingLog(PackageTrackingLogModel trackingLog) {
            this.trackingLog = trackingLog;
        }

        @Override
        public void onResponse(Call<PickupAntechResponse> call, Response<PickupAntechResponse> response) {

            log.appendConsole(TAG, "SendAntechPickupCallback onResponse");

            PickupAntechResponse body = response.body();

            if (body != null) {

                String result = response.body().result;
                log.appendConsole(TAG, "SendAntechPickupCallback result=" + result);

                if (result != null) {
                    sendAntechPickupCallback = new SaveAntechPickupCallbackTask();
                    sendAntechPickupCallback.setDriver_id(driver_id);
                    sendAntechPickupCallback.setPackage_id(trackingLog.package_id);
                    sendAntechPickupCallback.setSprint_id(trackingLog.sprint_id);
                    sendAntechPickupCallback.setTracking_log_id(trackingLog.tracking_log_id);
                    sendAntechPickupCallback.setPackage_tracking_log_type_id(trackingLog.package_tracking_log_type_id);

                    sendAntechPickupCallback.execute(response);
                    return;
                }
            } else {
                log.appendConsole(TAG, "SendAntechPickupCallback onResponse " + context.getString(R.string.error_message_default));
            }

            isActive = false;
            sendTrackingLogTask = null;
        }

        @Override
        public void onFailure(Call<PickupAntechResponse> call, Throwable t) {

            log.appendConsole(TAG, "SendAntechPickupCallback onFailure=" + t.getLocalizedMessage());

            isActive = false;
            sendTrackingLogTask = null;
        }
    }

    /**
     * Reply handler for returns (package_id -1); a transport failure or a missing body ends the
     * chain, and the return stays queued.
     */
    private class ProcessReturnsCallback implements Callback<ProcessReturnsResponse> {

        private PackageTrackingLogModel trackingLog;

        public void setTrackingLog(PackageTrackingLogModel trackingLog) {
            this.trackingLog = trackingLog;
        }


        @Override
        public void onResponse(Call<ProcessReturnsResponse> call, Response<ProcessReturnsResponse> response) {

            log.appendConsole(TAG, "ProcessReturnsCallback onResponse");

            ProcessReturnsResponse responseBody = response.body();
            if (responseBody != null) {

                String result = response.body().result;
                log.appendConsole(TAG, "ProcessReturnsCallback result=" + result);

                // Returns have no attachments, so a SUCCESS result deletes the log and moves
                // straight to the next one. Any other result leaves it queued for the next tick.
                if (result != null && result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    db.deleteTrackingLog(trackingLog.tracking_log_id);

                    sendNextTrackingLog();
                    return;
                }
            } else {
                log.appendConsole(TAG, "ProcessReturnsCallback onResponse " + context.getString(R.string.error_message_default));
            }

            isActive = false;
            sendTrackingLogTask = null;
        }

        @Override
        public void onFailure(Call<ProcessReturnsResponse> call, Throwable t) {

            log.appendConsole(TAG, "ProcessReturnsCallback onFailure=" + t.getLocalizedMessage());

            isActive = false;
            sendTrackingLogTask = null;
        }
    }

    /**
     * Applies a sendTrackingLog reply to the database in the background. onPostExecute then either
     * uploads the package's attachments, which continues the chain, or ends it.
     */
    private class SaveTrackingCallbackTask extends AsyncTask<Response<CreateTrackingLogResponse>, Void, Response<CreateTrackingLogResponse>> {

        private Long package_id;
        private Long sprint_id;
        private Long driver_id;
        private Long tracking_log_id;
        private Long package_tracking_log_type_id;
        private String device_time;
        private String action_type;

        public void setDriver_id(Long driver_id) {
            this.driver_id = new Long(driver_id);
        }

        public void setPackage_id(Long package_id) {
            this.package_id = new Long(package_id);
        }

        public void setSprint_id(Long sprint_id) {
            this.sprint_id = new Long(sprint_id);
        }

        public void setTracking_log_id(Long tracking_log_id) {
            this.tracking_log_id = new Long(tracking_log_id);
        }

        public void setPackage_tracking_log_type_id(Long package_tracking_log_type_id) {
            this.package_tracking_log_type_id = new Long(package_tracking_log_type_id);
        }

        public void setAction_type(String action_type) {
            this.action_type = action_type;
        }

        public void setDevice_time(String device_time) {
            this.device_time = device_time;
        }

        @Override
        protected Response<CreateTrackingLogResponse> doInBackground(Response<CreateTrackingLogResponse>... params) {

            Response<CreateTrackingLogResponse> response = params[0];
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            // Without type ids, PICKED_UP and DELIVERED cannot be resolved. The chain ends and the
            // log stays queued: onPostExecute takes the null it gets as a reply without a body.
            if (trackingLogTypes == null || trackingLogTypes.size() == 0) {
                isActive = false;
                return null;
            }

            log.appendConsole(TAG, "SaveTrackingCallbackTask doInBackground");
            // Only a SUCCESS result deletes the log and the package. On an error result
            // onPostExecute ends the chain and the log stays queued for the next tick.
            if (!response.body().result.equalsIgnoreCase(ResultType.SUCCESS.getValue()))
                return response;
            db.deleteTrackingLog(tracking_log_id);

            // The type map must hold both PICKED_UP and DELIVERED ids: Long.parseLong throws
            // NumberFormatException on a missing (null) entry.
            Long pickup_log = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
            Long delivery_log = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

            // A DELIVERED log removes the package under "delivery". Any other type removes it
            // under "pickup", for example a PICKED_UP id of 3 checked against a DELIVERED id of 7.
            if (package_tracking_log_type_id.equals(delivery_log)) {
                db.deletePackage(driver_id, package_id, "delivery");
            } else {
                db.deletePackage(driver_id, package_id, "pickup");
            }

            return response;
        }

        @Override
        protected void onPostExecute(Response<CreateTrackingLogResponse> response) {
            super.onPostExecute(response);

            log.appendConsole(TAG, "SaveTrackingCallbackTask onPostExecute");

            SprintDriveAPIBaseResponse responseBody = response == null ? null : response.body();
            if (responseBody != null) {

                // On SUCCESS the package's attachments are sent next. That task starts the next
                // log when it is done, so the chain goes on with isActive still set.
                if (responseBody.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {

                    if (sprint_id != null && package_id != null) {
                        sendTrackingLogAttachmentsTask = new SendTrackingLogAttachmentsTask();
                        sendTrackingLogAttachmentsTask.initData(sprint_id, package_id);
                        sendTrackingLogAttachmentsTask.execute();
                        return;
                    }
                } else {
                    log.appendConsole(TAG, "SaveTrackingCallbackTask error_message=" + responseBody.error_message);
                }
            } else {
                log.appendConsole(TAG, "SaveTrackingCallbackTask error_message=" + context.getString(R.string.error_message_default));
            }

            // Error results, missing bodies and the null from an empty type map all end the chain
            // here.
            isActive = false;
            sendTrackingLogTask = null;
        }
    }

    /**
     * Same steps as SaveTrackingCallbackTask for a pickup reply. The log here has the
     * ANTECH_PICKUP type, so unless that id equals the DELIVERED id the package is deleted under
     * "pickup".
     */
    private class SaveAntechPickupCallbackTask extends AsyncTask<Response<PickupAntechResponse>, Void, Response<PickupAntechResponse>> {

        private Long package_id;
        private Long sprint_id;
        private Long driver_id;
        private Long tracking_log_id;
        private Long package_tracking_log_type_id;
        private String device_time;
        private String action_type;

        public void setDriver_id(Long driver_id) {
            this.driver_id = new Long(driver_id);
        }

        public void setPackage_id(Long package_id) {
            this.package_id = new Long(package_id);
        }

        public void setSprint_id(Long sprint_id) {
            this.sprint_id = new Long(sprint_id);
        }

        public void setTracking_log_id(Long tracking_log_id) {
            this.tracking_log_id = new Long(tracking_log_id);
        }

        public void setPackage_tracking_log_type_id(Long package_tracking_log_type_id) {
            this.package_tracking_log_type_id = new Long(package_tracking_log_type_id);
        }

        public void setAction_type(String action_type) {
            this.action_type = action_type;
        }

        public void setDevice_time(String device_time) {
            this.device_time = device_time;
        }

        @Override
        protected Response<PickupAntechResponse> doInBackground(Response<PickupAntechResponse>... params) {

            Response<PickupAntechResponse> response = params[0];
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            // An empty type map returns null, which onPostExecute handles as a reply without a
            // body: the chain ends and the log stays queued.
            if (trackingLogTypes == null || trackingLogTypes.size() == 0) {
                isActive = false;
                return null;
            }

            log.appendConsole(TAG, "SaveTrackingCallbackTask doInBackground");
            // Error results skip the deletes, and onPostExecute ends the chain.
            if (!response.body().result.equalsIgnoreCase(ResultType.SUCCESS.getValue()))
                return response;
            db.deleteTrackingLog(tracking_log_id);

            // Both ids must be present; Long.parseLong throws on a null entry.
            Long pickup_log = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
            Long delivery_log = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

            if (package_tracking_log_type_id.equals(delivery_log)) {
                db.deletePackage(driver_id, package_id, "delivery");
            } else {
                db.deletePackage(driver_id, package_id, "pickup");
            }

            return response;
        }

        @Override
        protected void onPostExecute(Response<PickupAntechResponse> response) {
            super.onPostExecute(response);

            log.appendConsole(TAG, "SaveTrackingCallbackTask onPostExecute");

            PickupAntechResponse body = response == null ? null : response.body();

            if (body != null) {

                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {

                    if (sprint_id != null && package_id != null) {
                        sendTrackingLogAttachmentsTask = new SendTrackingLogAttachmentsTask();
                        sendTrackingLogAttachmentsTask.initData(sprint_id, package_id);
                        sendTrackingLogAttachmentsTask.execute();
                        return;
                    }
                } else {
                    log.appendConsole(TAG, "SaveTrackingCallbackTask error_message=" + body.error_message);
                }
            } else {
                log.appendConsole(TAG, "SaveTrackingCallbackTask error_message=" + context.getString(R.string.error_message_default));
            }

            isActive = false;
            sendTrackingLogTask = null;
        }
    }

    /**
     * Uploads a package's stored attachments one by one under its sprint, in list order. The index
     * advances after DeleteSprintImageSaveTask finishes, or when an upload fails on a missing file.
     */
    private class SendTrackingLogAttachmentsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Loaded once in initData. Rows deleted after a successful upload do not change this list,
         * so current keeps indexing it.
         */
        private List<PackageAttachmentModel> attachments;
        /**
         * Index of the attachment in flight. DeleteSprintImageSaveTask.onPostExecute or the
         * missing-file branch advances it.
         */
        protected int current;
        private Long sprint_id;

        /**
         * Must be called before execute, because doInBackground reads attachments and sprint_id;
         * the list is read at the time of this call.
         */
        public void initData(Long sprint_id, Long package_id) {
            this.sprint_id = new Long(sprint_id);
            this.attachments = db.getPackageAttachments(package_id);
            this.current = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {

            recursiveSending();

            return null;
        }

        /**
         * Loop step. It sends attachment current, or, once current reaches the list size (at once
         * for an empty list), resets lastLoadSync and starts the next log. Each step goes through
         * an upload callback and a task, so one upload finishes before the next begins.
         */
        public void recursiveSending() {

            // The delete task that led to this step has finished; clearing the reference shows
            // that none is pending.
            deleteSprintImageSaveTask = null;

            if (current < attachments.size()) {
                log.appendConsole(TAG, "Sending attachment " + current + " of " + attachments.size());
                sendAttachmentInIndex();
            } else {

                log.appendConsole(TAG, "Sent all attachments");

                lastLoadSync = 0;
                sendNextTrackingLog();
            }
        }

        private void sendAttachmentInIndex() {
            log.appendConsole(TAG, "sendAttachmentInIndex sprint_id=" + sprint_id);

            if (sprint_id == null) {
                recursiveSending();
            } else {

                String sprint_id_str = Long.toString(sprint_id);

                PackageAttachmentModel attachment = attachments.get(current);

                // The attachment type picks the endpoint: signatures and photos have their own
                // calls, and other types are sent with their type and flags. Example: with three
                // attachments the uploads go to index 0, 1 and 2, and the fourth step finds
                // current 3 equal to size 3 and moves on.
                if (attachment.attachment_type.equalsIgnoreCase(AttachmentTypes.SIGNATURE.getValue())) {
                    api.uploadSprintSignature(sprint_id_str, attachment.absolute_path, addSprintImageResponseCallback);
                } else if (attachment.attachment_type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue())) {
                    api.uploadSprintPhoto(sprint_id_str, attachment.absolute_path, addSprintImageResponseCallback);
                } else {
                    api.uploadAttachment(sprint_id_str, attachment.absolute_path, attachment.attachment_type, attachment.flags, addSprintImageResponseCallback);
                }
            }
        }

        /**
         * Shared by every upload of this task; it uses current to know which attachment a reply
         * belongs to, which holds because only one upload is in flight.
         */
        private Callback<AddSprintImageResponse> addSprintImageResponseCallback = new Callback<AddSprintImageResponse>() {
            @Override
            public void onResponse(Call<AddSprintImageResponse> call, Response<AddSprintImageResponse> response) {
                AddSprintImageResponse responseBody = response.body();
                if (responseBody != null) {

                    String result = response.body().result;
                    log.appendConsole(TAG, "AddSprintImageResponseCallback onResponse=" + result);
                } else {
                    log.appendConsole(TAG, "AddSprintImageResponseCallback onResponse " + context.getString(R.string.error_message_default));
                }

                // A reply without a body is handled as an error result: the row is kept and the
                // next attachment follows.
                deleteSprintImageSaveTask = new DeleteSprintImageSaveTask();
                // Deleting the row and advancing the index happen in DeleteSprintImageSaveTask, so
                // the index moves only after that database step is done.
                deleteSprintImageSaveTask.setAttachment(attachments.get(current));
                deleteSprintImageSaveTask.execute(response);
            }

            @Override
            public void onFailure(Call<AddSprintImageResponse> call, Throwable t) {

                log.appendConsole(TAG, "AddSprintImageResponseCallback onFailure=" + t.getLocalizedMessage());

                // A missing file can never be sent: it is skipped and its row kept, as for an error
                // result. Any other transport failure keeps current, so the same attachment is sent
                // again after WAIT_TIME.
                if (!new File(attachments.get(current).absolute_path).exists()) {
                    current++;
                    recursiveSending();
                    return;
                }
                // The retry runs on the timer thread. isActive stays set during the wait, so ticks
                // in between return early.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        recursiveSending();
                    }
                }, WAIT_TIME);
            }
        };
    }

    /**
     * Removes an uploaded attachment's row when the reply is SUCCESS, then resumes the attachment
     * loop at the next index whatever the result.
     */
    private class DeleteSprintImageSaveTask extends AsyncTask<Response<AddSprintImageResponse>, Void, Void> {

        private PackageAttachmentModel attachment;

        public void setAttachment(PackageAttachmentModel attachment) {
            this.attachment = attachment;
        }

        @Override
        protected Void doInBackground(Response<AddSprintImageResponse>... params) {

            Response<AddSprintImageResponse> response = params[0];
            AddSprintImageResponse responseBody = response.body();

            if (responseBody != null) {

                log.appendConsole(TAG, "AddSprintImageResponse result=" + responseBody.result);

                // A non-SUCCESS result keeps the row, so the attachment stays stored, but this
                // pass does not try it again.
                if (responseBody.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    db.deleteAttachment(attachment.attachment_id);
                } else {
                    log.appendConsole(TAG, "AddSprintImageResponseCallback error_message=" + responseBody.error_message);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Advances the attachment task that started this one; sendTrackingLogAttachmentsTask
            // refers to it because only one chain runs at a time.
            sendTrackingLogAttachmentsTask.current++;
            sendTrackingLogAttachmentsTask.recursiveSending();
        }
    }

    /**
     * Runs after a successful load-list sync. With a load list id, a user and a filled type map,
     * it asks the database for packages by the PICKED_UP and DELIVERED ids. An empty result
     * completes the list, and the chain ends through completeLoadListSyncManagerCb. Otherwise it
     * resets lastLoadSync, so the next empty queue syncs again, and ends the chain here.
     */
    private class CheckLoadListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            log.appendConsole(TAG, "CheckLoadListTask doInBackground");

            if (AppStateUtils.getVehicle_load_list_id(context) != null) {

                UserData userData = UserDataUtils.getUserData(context);
                if (userData != null) {
                    Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
                    if (trackingLogTypes != null && trackingLogTypes.size() > 0) {
                        // Long.parseLong throws on a missing PICKED_UP or DELIVERED entry.
                        Long pickup_log = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
                        Long delivery_log = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));

                        List<PackageDataModel> unfinishedPacks = db.getPackages(userData.driver_id, new Long[]{pickup_log},new Long[]{delivery_log}, 1);
                        log.appendConsole(TAG, "CheckLoadListTask unfinishedPacks=" + unfinishedPacks.size());

                        if (unfinishedPacks.size() == 0) {
                            completeLoadList();
                            return null;
                        } else {
                            lastLoadSync = 0;
                        }
                    }
                }
            }

            // Also reached when the load list id, the user or the type map is missing; the message
            // is the same in each case.
            log.appendConsole(TAG, "CheckLoadListTask still has undelivered items");
            isActive = false;

            return null;
        }
    }
}
