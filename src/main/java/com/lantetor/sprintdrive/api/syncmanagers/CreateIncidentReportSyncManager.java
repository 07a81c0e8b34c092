/*
 * Uploads one locally stored incident report to the server, either as a single text-only request
 * or as one request per attached image. The constructor reads the report's image rows from the
 * local database and keeps their non-blank paths; start then picks the text path or the image
 * chain. Images go up one at a time: each success deletes that image's database row, advances
 * index and sends the next. Success is reported after the last one. Any server error or network
 * failure ends the chain and is reported through the weakly held callback.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CreateIncidentReportResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ICreateIncidentReportSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.IncidentReportImageModel;
import com.lantetor.sprintdrive.models.IncidentReportModel;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateIncidentReportSyncManager extends BaseSyncManager {
    private static final String TAG = CreateIncidentReportSyncManager.class.getSimpleName();
    /**
     * Held weakly; every notify method checks for a cleared reference, so results that arrive
     * after the listener is gone are dropped silently.
     */
    private final WeakReference<ICreateIncidentReportSyncManagerCallback> callbackRef;
    private IncidentReportModel incidentReportModel;
    /**
     * Built once in the constructor; it holds only paths that are non-null and non-empty.
     */
    private List<String> picFiles;
    /**
     * Position in picFiles of the image now being uploaded. It is shared by recursiveImageReport
     * and the image callback, and only a successful upload advances it.
     */
    private int index;

    public CreateIncidentReportSyncManager(Context context, IncidentReportModel incidentReportModel, ICreateIncidentReportSyncManagerCallback callback) {
        super(context);
        this.incidentReportModel = incidentReportModel;

        SprintDriveDb db = SprintDriveDb.getInstance(context);
        // A null list is handled like an empty one, so the report is sent as text only.
        List<IncidentReportImageModel> images = db.getIncidentReportImages(incidentReportModel);
        picFiles = new ArrayList<String>();
        if (images != null) {
            for (IncidentReportImageModel i : images) {
                // Rows with a blank path are skipped, so a report whose image rows all lack paths
                // also takes the text-only path.
                if (i.image_path != null && i.image_path.length() > 0) {
                    picFiles.add(i.image_path);
                }
            }
        }

        callbackRef = new WeakReference<ICreateIncidentReportSyncManagerCallback>(callback);
    }

    @Override
    public void start() {
        // Example: two stored paths give two createIncidentReportWithImage calls and no text-only
        // call; zero paths give exactly one createIncidentReport call.
        if (picFiles.size() > 0) {
            //Send the report once per image, together with that image
            index = 0;
            // Every image request repeats the same description and timestamp alongside its own
            // file.
            recursiveImageReport();
        } else {
            sendTextReport();
        }
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            ICreateIncidentReportSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            ICreateIncidentReportSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onCreateIncidentReportOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            ICreateIncidentReportSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                // Unlike the other managers here, the message goes through the inherited
                // formatErrorMessage before it reaches the listener.
                callback.onCreateIncidentReportFailed(formatErrorMessage(error_message));
            }
        }
    }

    private void sendTextReport() {
        // With no vehicle selected, a null vehicle id string is passed to the API.
        Long vehicle_id = appData.getVehicle_id();
        String vehicle_id_str = null;
        if (vehicle_id != null) {
            vehicle_id_str = Long.toString(vehicle_id);
        }

        // The title is always the fixed localized screen label, not a field of the report.
        api.createIncidentReport(vehicle_id_str,
                Long.toString(appData.getUserData().driver_id),
                context.getString(R.string.label_fragment_title_incident_report),
                incidentReportModel.description,
                incidentReportModel.timestamp,
                createIncidentReportCb);
    }

    private void recursiveImageReport() {
        if (index < picFiles.size()) {
            String image_file = picFiles.get(index);

            Long vehicle_id = appData.getVehicle_id();
            String vehicle_id_str = null;
            if (vehicle_id != null) {
                vehicle_id_str = Long.toString(vehicle_id);
            }
            api.createIncidentReportWithImage(vehicle_id_str,
                    Long.toString(appData.getUserData().driver_id),
                    context.getString(R.string.label_fragment_title_incident_report),
                    incidentReportModel.description,
                    incidentReportModel.timestamp,
                    image_file,
                    createIncidentReportWithImageCb);
        } else {
            // Reached only once index equals the size, which means every image request before it
            // returned success.
            onSuccess();
        }
    }

    private Callback<CreateIncidentReportResponse> createIncidentReportCb = new Callback<CreateIncidentReportResponse>() {
        @Override
        public void onResponse(Call<CreateIncidentReportResponse> call, Response<CreateIncidentReportResponse> response) {
            CreateIncidentReportResponse resp = response.body();
            if (resp != null) {
                // The server result is matched case-insensitively against the SUCCESS value.
                if (resp.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    onSuccess();
                } else {
                    onError(resp.error_message);
                }
            } else {
                // Retrofit gives a null body for non-2xx HTTP responses, so these end here with
                // the generic message.
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<CreateIncidentReportResponse> call, Throwable t) {
            logException(t);
            t.printStackTrace();
            // An unknown host usually means no network or DNS, so a connection-specific message is
            // shown instead of the generic one.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<CreateIncidentReportResponse> createIncidentReportWithImageCb = new Callback<CreateIncidentReportResponse>() {
        @Override
        public void onResponse(Call<CreateIncidentReportResponse> call, Response<CreateIncidentReportResponse> response) {
            CreateIncidentReportResponse resp = response.body();
            if (resp != null) {
                if (resp.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    //Delete the image uploaded record on DB
                    String image_file = picFiles.get(index);
                    List<String> deleteFiles = new ArrayList<String>();
                    deleteFiles.add(image_file);

                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    // Once its row is removed, a later manager built for the same report will not
                    // upload this image again.
                    db.deleteIncidentReportImages(deleteFiles);

                    //Process the next image
                    index++;
                    recursiveImageReport();
                } else {
                    // The chain stops here: rows of images already uploaded are gone, while the
                    // rest stay in the database.
                    onError(response.body().error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<CreateIncidentReportResponse> call, Throwable t) {
            logException(t);
            t.printStackTrace();
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };
}
