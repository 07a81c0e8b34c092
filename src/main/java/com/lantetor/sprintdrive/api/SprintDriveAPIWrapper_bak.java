/*
 * Queues calls to the delivery server and sends them one at a time through Retrofit. Each public
 * method turns its arguments into a form map or a multipart part list and wraps the caller's
 * callback in a forwarding callback. It then adds a SprintDriveAPIQueueItem to a concurrent queue.
 * A Timer started by initRetrofit runs processQueue every 100 ms, which takes the head item and
 * starts the matching SprintDriveAPI call. The shared volatile processing flag is set when a call
 * starts and cleared by the forwarding callback, so requests go out in queue order, one after
 * another. An OkHttp interceptor times every call and, when settings allow, writes the request and
 * response text to the API log.
 */
package com.lantetor.sprintdrive.api;

import android.content.Context;
import android.util.Log;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.ApiLogData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.models.DispatchServer;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.models.VehicleLocationModel;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.utils.AppInfoUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Wrapper Class for API Calls.
 * Requests are queued and sent one at a time by a timer through Retrofit.
 */
public class SprintDriveAPIWrapper_bak {
    private static final String TAG = SprintDriveAPIWrapper_bak.class.getSimpleName();
    /**
     * Shared instance handed out by getInstance. It is created on the first call and then reused,
     * so it keeps the context from that first call for as long as the process lives.
     */
    private static SprintDriveAPIWrapper_bak instance = null;

    /**
     * Context used to read settings, user data, the base URL, the API path, the local database and
     * the log service. It is held for the lifetime of this object and is never replaced.
     */
    private Context context;
    /**
     * Retrofit service built on the stored base URL. Every case in processQueue uses it except
     * GET_ASSOCIATE_PACKAGES and CREATE_ASSOCIATE_LOAD_LIST. It stays null until initRetrofit
     * finds a non-empty base URL.
     */
    private SprintDriveAPI api;
    /**
     * Second Retrofit service for the same host, with ":2000" appended to the base URL. It shares
     * the OkHttp client with api. It is assigned in the same branch as api, so the two are both
     * null or both set.
     */
    private SprintDriveAPI apiNode;
    /**
     * Settings object that initRetrofit fetches again on every call. The interceptor reads it on
     * each request, and createTrackingLogWithPackageId reads it when it picks the tracking
     * endpoint.
     */
    private AppSettingsModel appSettings;
    /**
     * Timer whose background thread runs checkQueueTask. A new one is created by each initRetrofit
     * that finds a base URL. reset cancels it and sets this field to null before building a new
     * one.
     */
    private Timer timer;
    /**
     * Task that calls processQueue on the timer thread. A new task is created alongside each new
     * Timer.
     */
    private TimerTask checkQueueTask;
    /**
     * True from the moment processQueue takes an item until that item's forwarding callback
     * finishes. Retrofit delivers callbacks on a different thread from the timer, and volatile
     * makes the write from that thread visible to the timer's next check.
     */
    private volatile boolean processing;
    /**
     * Pending requests in arrival order. ConcurrentLinkedQueue lets any caller thread add items
     * while the timer thread polls them, without explicit locking.
     */
    private Queue<SprintDriveAPIQueueItem> queue = new ConcurrentLinkedQueue<SprintDriveAPIQueueItem>();

    /**
     * Returns the shared wrapper and builds it on the first call. Later calls ignore their context
     * argument, because the existing instance keeps the context it was built with.
     */
    public static final SprintDriveAPIWrapper_bak getInstance(Context context) {
        if (SprintDriveAPIWrapper_bak.instance == null) {
            SprintDriveAPIWrapper_bak.instance = new SprintDriveAPIWrapper_bak(context);
        }

        return SprintDriveAPIWrapper_bak.instance;
    }

    /**
     * Runs on the timer thread every 100 ms. It sends no more than one request per tick, and none
     * while an earlier request is still waiting for its callback. Items therefore leave strictly
     * in queue order, and each completes before the next starts.
     */
    private void processQueue() {
        // The size is read before the busy check. It only decides whether there is work and feeds
        // the log line below.
        int len = queue.size();

        // A request is still in flight. Its forwarding callback clears the flag, and a later tick
        // then takes the next item.
        if (processing) {
            return;
        }

        // Set before polling, so that later ticks stop at the check above until the call
        // dispatched below has finished.
        processing = true;

        if (len > 0) {
            Log.d(TAG, "processQueue size=" + len);

            // poll removes the head item. Once taken, an item is never returned to the queue,
            // whatever happens to its call.
            SprintDriveAPIQueueItem item = queue.poll();
            // This is the forwarding wrapper built by the public method, not the caller's own
            // callback. It is what later clears processing.
            Callback callback = item.getCallback();

            // With no wrapper, nothing would clear the flag later. The item is therefore dropped,
            // and the flag is reset here so the queue keeps moving.
            if (callback == null) {
                Log.d(TAG, "processQueue will skip request since callback is null");
                processing = false;
                return;
            }

            // api is null when the base URL was empty at the last initRetrofit. Retrying here lets a
            // URL stored since then take effect.
            if (api == null) {
                initRetrofit();
            }

            // Still no service after the retry. The wrapper's onFailure passes a null Call and a
            // null Throwable on to the caller's callback and then clears processing. Callers'
            // onFailure methods must therefore allow both arguments to be null.
            if (api == null) {
                callback.onFailure(null, null);
                return;
            }

            // Each queue method maps to exactly one SprintDriveAPI call. Any new
            // SprintDriveAPIQueueItemMethod needs a case here. Without a matching case nothing is
            // sent and no callback runs, so processing stays true and no later item is ever sent.
            switch (item.method) {
                case LOGIN_DRIVER:
                    // Calls that pass AppStateUtils.getApiPath and an action name address the
                    // server by path plus action. Cases without them use the fixed route that
                    // SprintDriveAPI declares for that method.
                    Call<LoginDriverResponse> loginCall = api.loginDriver2(AppStateUtils.getApiPath(context), "login_driver_v2", item.params);
                    // Retrofit's enqueue returns at once and runs the call on OkHttp's threads.
                    // The timer thread is free again, and processing holds back the next item
                    // until this call completes.
                    loginCall.enqueue(item.getCallback());
                    break;

                case GET_PACKAGE_TRACKING_LOG_TYPES:
                    Call<GetPackageTrackingLogTypesResponse> getPackageTrackingLogTypesCall = api.getPackageTrackingLogTypes(
                            item.params
                    );
                    getPackageTrackingLogTypesCall.enqueue(item.getCallback());
                    break;

                case GET_DELIVERY_NOTES:
                    Call<GetDeliveryNotesResponse> getDeliveryNotesCall = api.getDeliveryNotes(
                            item.params
                    );
                    getDeliveryNotesCall.enqueue(item.getCallback());
                    break;

                case GET_DRIVER_PROFILE:
                    Call<GetDriverProfileResponse> getDriverProfileCall = api.getDriverProfile(
                            item.params
                    );
                    getDriverProfileCall.enqueue(item.getCallback());
                    break;

                case IS_CLOCKED_IN:
                    Call<SprintDriveAPIBaseResponse> isClockedInCall = api.isClockedIn(
                            item.params
                    );
                    isClockedInCall.enqueue(item.getCallback());
                    break;

                case IS_CHECKED_OUT:
                    Call<IsCheckedOutResponse> isCheckedOutCall = api.isCheckedOut(
                            item.params
                    );
                    isCheckedOutCall.enqueue(item.getCallback());
                    break;

                case GET_VEHICLE_PROFILE:
                    Call<GetVehicleProfileResponse> getVehicleProfileCall = api.getVehicleProfile(
                            item.params
                    );
                    getVehicleProfileCall.enqueue(item.getCallback());
                    break;

                case GET_ADDONS:
                    Call<GetAddonsResponse> getAddonsCall = api.getAddons(
                            item.params
                    );
                    getAddonsCall.enqueue(item.getCallback());
                    break;

                case GET_OPERATING_LOCATIONS:
                    // The only case whose API call takes no arguments at all.
                    Call<GetOperatingLocationsResponse> getOperatingLocationsCall = api.getOperatingLocations();
                    getOperatingLocationsCall.enqueue(item.getCallback());
                    break;

                case CLOCK_IN:
                    Call<SprintDriveAPIBaseResponse> clockInCall = api.clockIn(
                            item.params
                    );
                    clockInCall.enqueue(item.getCallback());
                    break;

                case CLOCK_OUT:
                    Call<SprintDriveAPIBaseResponse> clockOutCall = api.clockOut(
                            item.params
                    );
                    clockOutCall.enqueue(item.getCallback());
                    break;

                case GET_VEHICLE_LIST:
                    Call<GetVehicleListResponse> getVehicleListCall = api.getVehicleList(
                            AppStateUtils.getApiPath(context), "get_vehicle_list", item.params);
                    getVehicleListCall.enqueue(item.getCallback());
                    break;

                case CHECK_IN_VEHICLE:
                    Call<CheckInVehicleResponse> checkInVehicleCall = api.checkInVehicle(
                            item.params
                    );
                    checkInVehicleCall.enqueue(item.getCallback());
                    break;

                case CHECK_OUT_VEHICLE:
                    Call<CheckOutVehicleResponse> checkOutVehicleCall = api.checkOutVehicle(
                            item.params
                    );
                    checkOutVehicleCall.enqueue(item.getCallback());
                    break;

                case EXPRESS_PICKUP:
                    Call<ExpressPickupResponse> expressPickupCall = api.expressPickup(
                            item.params
                    );
                    expressPickupCall.enqueue(item.getCallback());
                    break;

                case CREATE_TRACKING_LOG:
                    Call<CreateTrackingLogResponse> createTrackingLogCall = api.createTrackingLog(
                            AppStateUtils.getApiPath(context),
                            "create_tracking_log_v2",
                            item.params
                    );
                    createTrackingLogCall.enqueue(item.getCallback());
                    break;

                case CREATE_TRACKING_LOG_BETA:
                    Call<CreateTrackingLogResponse> createTrackingLogBetaCall = api.createTrackingLogBeta(
                            item.params
                    );
                    createTrackingLogBetaCall.enqueue(item.getCallback());
                    break;

                case ASSIGN_LOAD_LIST:
                    // Assigning and fetching a load list both send the get_load_list_v5 action,
                    // but through different SprintDriveAPI methods with different response types.
                    Call<AssignLoadListResponse> assignLoadListCall = api.assignLoadList(AppStateUtils.getApiPath(context), "get_load_list_v5", item.params);
                    assignLoadListCall.enqueue(item.getCallback());
                    break;

                case GET_LOAD_LIST:
                    Call<GetLoadListResponse> getLoadListCall = api.getLoadList(AppStateUtils.getApiPath(context), "get_load_list_v5", item.params);
                    getLoadListCall.enqueue(item.getCallback());
                    break;

                case GET_ASSOCIATE_LOAD_LIST:
                    // Uses api, not apiNode, unlike the two associate cases further down.
                    Call<GetLoadListResponse> getAssociateLoadListCall = api.getAssociateLoadList(item.params);
                    getAssociateLoadListCall.enqueue(item.getCallback());
                    break;

                case COMPLETE_LOAD_LIST:
                    Call<CompleteLoadListResponse> completeLoadListCall = api.completeLoadList(item.params);
                    completeLoadListCall.enqueue(item.getCallback());
                    break;

                case CLOSE_LOAD_LIST:
                    Call<CloseLoadListResponse> closeLoadListCall = api.closeLoadList(item.params);
                    closeLoadListCall.enqueue(item.getCallback());
                    break;

                case ADD_SPRINT_IMAGE:
                    // All three upload methods queue ADD_SPRINT_IMAGE. This case sends
                    // item.multiPartParams instead of item.params, because the body carries a
                    // file.
                    Call<AddSprintImageResponse> addSprintImageCall = api.addSprintImage(AppStateUtils.getApiPath(context), "add_sprint_image_v2", item.multiPartParams);
                    addSprintImageCall.enqueue(item.getCallback());
                    break;

                case UPDATE_LOAD_LIST:
                    Call<UpdateLoadListResponse> updateLoadListCall = api.updateLoadList(item.params);
                    updateLoadListCall.enqueue(item.getCallback());
                    break;

                case GET_SPRINT_DETAILS:
                    Call<GetSprintDetailsResponse> getSprintDetailsCall = api.getSprintDetails(item.params);
                    getSprintDetailsCall.enqueue(item.getCallback());
                    break;

                case CREATE_INCIDENT_REPORT:
                    Call<CreateIncidentReportResponse> createIncidentReportCall = api.createIncidentReport(item.params);
                    createIncidentReportCall.enqueue(item.getCallback());
                    break;

                case CREATE_INCIDENT_REPORT_W_IMAGE:
                    // The other multipart case; it reads multiPartParams just like
                    // ADD_SPRINT_IMAGE.
                    Call<CreateIncidentReportResponse> createIncidentReportWithImageCall = api.createIncidentReportWithImage(item.multiPartParams);
                    createIncidentReportWithImageCall.enqueue(item.getCallback());
                    break;

                case SEND_INVALID_DIRECTIONS:
                    Call<InvalidDirectionsResponse> sendInvalidDirectionsCall = api.sendInvalidDirections(item.params);
                    sendInvalidDirectionsCall.enqueue(item.getCallback());
                    break;

                case CREATE_VEHICLE_LOCATION_LOG:
                    Call<CreateVehicleLocationLogResponse> createVehicleLocationLogCall = api.createVehicleLocationLog(item.params);
                    createVehicleLocationLogCall.enqueue(item.getCallback());
                    break;

                case GET_OFFER_LOAD_LIST_DETAILS:
                    Call<GetOfferLoadListDetailsResponse> getOfferLoadListDetailsCall = api.getOfferLoadListDetails(AppStateUtils.getApiPath(context), "get_offer_load_list_details", item.params);
                    getOfferLoadListDetailsCall.enqueue(item.getCallback());
                    break;

                case NOTIFY_ACCEPTED_LOAD_LIST:
                    Call<NotifyAcceptedLoadListResponse> notifyAcceptedLoadListCall = api.notifyAcceptedLoadList(AppStateUtils.getApiPath(context), "notify_accepted_loadlist", item.params);
                    notifyAcceptedLoadListCall.enqueue(item.getCallback());
                    break;

                case REMOVE_FROM_LOAD_LIST:
                    Call<RemoveFromLoadListResponse> removeFromLoadListCall = api.removeFromLoadList(item.params);
                    removeFromLoadListCall.enqueue(item.getCallback());
                    break;

                case GET_ASSOCIATE_PACKAGES:
                    // Sent to the port 2000 service. apiNode is assigned together with api in
                    // initRetrofit, so it is non-null whenever the api null check above has
                    // passed.
                    Call<GetAssociatePackagesResponse> getAssociatePackagesCall = apiNode.getAssociatePackages(item.params);
                    getAssociatePackagesCall.enqueue(item.getCallback());
                    break;

                case CREATE_ASSOCIATE_LOAD_LIST:
                    // Also goes through apiNode, and so gets the same interceptor and timeouts as
                    // every other call.
                    Call<CreateAssociateLoadListResponse> createAssociateLoadListCall = apiNode.createAssociateLoadList(item.params);
                    createAssociateLoadListCall.enqueue(item.getCallback());
                    break;

                case TRANSFER_PACKAGES:
                    Call<TransferPackagesResponse> transferPackagesCall = api.transferPackages(AppStateUtils.getApiPath(context), "transfer_load_list_packages_nd_v2", item.params);
                    transferPackagesCall.enqueue(item.getCallback());
                    break;

                case DISPATCH_FEDEX_PACKAGES:
                    // FedEx, DHL and Bergen dispatches all use dispatchFedExPackages and the same
                    // response type. Only the action taken from DispatchServer differs between
                    // them.
                    Call<DispatchFedExPackagesResponse> dispatchFedExPackagesCall = api.dispatchFedExPackages(AppStateUtils.getApiPath(context), DispatchServer.FEDEX.getAction(), item.params);
                    dispatchFedExPackagesCall.enqueue(item.getCallback());
                    break;

                case DISPATCH_DHL_PACKAGES:
                    Call<DispatchFedExPackagesResponse> dispatchDhlPackagesCall = api.dispatchFedExPackages(AppStateUtils.getApiPath(context), DispatchServer.DHL.getAction(), item.params);
                    dispatchDhlPackagesCall.enqueue(item.getCallback());
                    break;

                case DISPATCH_BERGEN_PACKAGES:
                    Call<DispatchFedExPackagesResponse> dispatchBergenPackagesCall = api.dispatchFedExPackages(AppStateUtils.getApiPath(context), DispatchServer.BERGEN.getAction(), item.params);
                    dispatchBergenPackagesCall.enqueue(item.getCallback());
                    break;

                case BATCH_PICKUP:
                    Call<BatchPickupResponse> batchPickupCall = api.batchPickup(AppStateUtils.getApiPath(context), "batch_pickup_packages", item.params);
                    batchPickupCall.enqueue(item.getCallback());
                    break;

                case BATCH_CREATE_TRACKING_LOG:
                    Call<BatchCreateTrackingLogResponse> batchCreateTrackingCall = api.batchCreateTrackingLog(AppStateUtils.getApiPath(context), "batch_create_tracking_log", item.params);
                    batchCreateTrackingCall.enqueue(item.getCallback());
                    break;

                case GET_COMPLETED_DELIVERIES:
                    Call<GetCompletedDeliveriesResponse> getCompletedDeliveriesCall = api.getCompletedDeliveries(AppStateUtils.getApiPath(context), "get_completed_deliveries", item.params);
                    getCompletedDeliveriesCall.enqueue(item.getCallback());
                    break;

                case DISPATCH_DSA_PACKAGES:
                    // DSA dispatch has its own SprintDriveAPI method with the
                    // validate_dsa_packages action, but shares the FedEx response type.
                    Call<DispatchFedExPackagesResponse> dispatchDsaPackagesCall = api.dispatchDsaPackages(AppStateUtils.getApiPath(context), "validate_dsa_packages", item.params);
                    dispatchDsaPackagesCall.enqueue(item.getCallback());
                    break;

                case PROCESS_RETURNS:
                    Call<ProcessReturnsResponse> processReturnsCall = api.processReturns(AppStateUtils.getApiPath(context), "process_returns", item.params);
                    processReturnsCall.enqueue(item.getCallback());
                    break;

                case GET_DSA_LATE_REASON_CODES:
                    Call<GetDsaLateReasonCodesResponse> getDsaLateReasonCodesCall = api.getDsaLateReasonCodes(AppStateUtils.getApiPath(context), "get_reason_codes", item.params);
                    getDsaLateReasonCodesCall.enqueue(item.getCallback());
                    break;

                case TRANSFER_DSA_PACKAGES:
                    // The action sent for a DSA transfer is grab_barcodes, which matches the
                    // barcodes key that transferDsaPackages puts in the map.
                    Call<TransferDsaPackagesResponse> transferDsaPackagesCall = api.transferDsaPackages(AppStateUtils.getApiPath(context), "grab_barcodes", item.params);
                    transferDsaPackagesCall.enqueue(item.getCallback());
                    break;

                case GET_ANTECH_PACKAGE_TYPES:
                    Call<GetAntechPackageTypesResponse> getAntechPackageTypesCall = api.getAntechPackageTypes(AppStateUtils.getApiPath(context), "get_package_types_v2", item.params);
                    getAntechPackageTypesCall.enqueue(item.getCallback());
                    break;

                case PICKUP_ANTECH_DATA:
                    Call<PickupAntechResponse> pickupAntechResponseCall = api.pickupAntechData(AppStateUtils.getApiPath(context), "pickup_antech_data", item.params);
                    pickupAntechResponseCall.enqueue(item.getCallback());
                    break;

                case VALIDATE_PROXIMITY:
                    Call<SprintDriveAPIBaseResponse> validateProximityCall = api.validateProximityApi(AppStateUtils.getApiPath(context), "validate_proximity", item.params);
                    validateProximityCall.enqueue(item.getCallback());
                    break;

                case SET_PACKAGE_PROXIMITY:
                    Call<SprintDriveAPIBaseResponse> setPackageProximityCall = api.setPackageProximity(AppStateUtils.getApiPath(context), "set_package_proximity", item.params);
                    setPackageProximityCall.enqueue(item.getCallback());
                    break;

                case GET_ANTECH_ROUTES:
                    Call<GetAntechRoutesResponse> getAntechRoutesCall = api.getAntechRoutes(AppStateUtils.getApiPath(context), "show_antech_load_list", item.params);
                    getAntechRoutesCall.enqueue(item.getCallback());
                    break;
            }

        }
        else {
            // Empty queue: clear the flag set above so that the next tick can look again.
            processing = false;
        }
    }

    /**
     * Only appends to the tail; nothing is sent here. When the timer is running and no request is
     * in flight, the item is picked up within one 100 ms period. The caller's callback therefore
     * always runs later, on a Retrofit callback thread, never inside this call.
     */
    private void enqueue(SprintDriveAPIQueueItem item) {
        Log.d(TAG, "enqueue=" + item.method);
        queue.add(item);
    }

    /**
     * Constructor used to obtain a reference to the API in order to make calls
     * @param context - Context of the calling Activity or Service
     */
    public SprintDriveAPIWrapper_bak(Context context) {
        // Stored before initRetrofit runs, because initRetrofit reads settings, the base URL and
        // the app info through this context.
        this.context = context;
        // initRetrofit starts this instance's own timer. Every instance built through this public
        // constructor therefore polls its own queue separately from the shared one.
        this.initRetrofit();
    }

    /**
     * Cancels the queue timer and initialises Retrofit again
     */
    public void reset() {
        // Cancelling stops the old timer thread, so two timers never poll the same queue. Queued
        // items are kept and are sent by the timer that initRetrofit starts. A request already in
        // flight still clears the flag through its own callback.
        if(this.timer != null) {
            this.timer.purge();
            this.timer.cancel();
            this.timer = null;
        }

        // Rebuilds both services from the current settings and base URL. It starts a new timer
        // only if that URL is non-empty.
        this.initRetrofit();
    }

    /**
     * Builds one OkHttpClient for both services, creates api and apiNode from the stored base URL,
     * and starts the polling timer. When the base URL is empty, nothing after the client build
     * takes effect: api and apiNode keep their previous values and no timer is started.
     */
    private void initRetrofit() {
        // Fetched again on every call. The interceptor reads this field each time it runs, so it
        // sees the object assigned by the latest initRetrofit.
        appSettings = AppSettingsModel.getInstance(context);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The timing brackets chain.proceed, so took covers sending the request
                        // and receiving the response headers. The body text logged below is read
                        // after endTime.
                        long startTime = System.currentTimeMillis();

                        Request request = chain.request();
                        Response response = chain.proceed(request);

                        long endTime = System.currentTimeMillis();

                        // Checked on every request once the response has arrived. The request is
                        // sent and returned the same way whether or not logging is on.
                        if (appSettings.isRecordApiLogValue()) {
                            String url = request.url().toString();
                            ApiLogData apiLogData = new ApiLogData();

                            apiLogData.type = "API";
                            // Keeps everything after the first '=' in the URL. With a query of the
                            // form ?a=b&c=d the action becomes b&c=d. If there is no '=', indexOf
                            // returns -1 and substring(0) keeps the whole URL.
                            apiLogData.action = url.substring(url.indexOf("=") + 1);
                            // The message has four blocks separated by blank lines: the URL, the
                            // request body, the response body and the elapsed milliseconds.
                            apiLogData.message = "url = " + request.url() + "\n\n" +
                                    "request = " + stringifyRequestBody(request) + "\n\n" +
                                    "response = " + stringifyResponseBody(response) + "\n\n" +
                                    "took = " + (endTime - startTime) + "\n";
                            apiLogData.build_number = AppInfoUtils.getAppInfoData(context).build;
                            // Default kept when UserDataUtils returns no user data.
                            apiLogData.username = "N/A";

                            UserData userData = UserDataUtils.getUserData(context);
                            if(userData != null) {
                                apiLogData.username = userData.username;
                            }

                            Log.d(TAG, apiLogData.message);

                            // Only the assembled message text is passed to LogService. The same
                            // text was written to logcat just above.
                            LogService.getInstance(context).appendApiLog(apiLogData.message);
                        }

                        // The original response is returned unchanged. Its body was only peeked,
                        // so Retrofit can still read it in full for conversion.
                        return response;
                    }

                    // Renders the request body as UTF-8 text for the log, or returns an empty
                    // string. A request with no body makes body() return null; the resulting
                    // NullPointerException is caught below and also yields an empty string.
                    private String stringifyRequestBody(Request request) {
                        if (request== null) return "";
                        try {
                            final Request copy = request.newBuilder().build();
                            final Buffer buffer = new Buffer();
                            // Serialising a form body gives text such as user_name=a&password=b.
                            // The replacement below turns that into user_name=a&password=***. It
                            // matches the password key only at the start of the text or right
                            // after an '&'.
                            copy.body().writeTo(buffer);
                            // Mask the password so it never reaches the logs
                            return buffer.readUtf8().replaceAll("(^|&)password=[^&]*", "$1password=***");
                        } catch (final IOException e) {
                            return "";
                        } catch (final NullPointerException e) {
                            return "";
                        }
                    }

                    // Reads at most Content-Length bytes of the body for the log. A missing header
                    // falls back to "0", so such a body is logged as an empty string. A
                    // non-numeric header or a read error is printed and also gives an empty
                    // string.
                    private String stringifyResponseBody(Response response) {
                        String headerLengthStr = response.header("Content-Length", "0");
                        try {
                            int length = Integer.parseInt(headerLengthStr);

                            // peekBody copies up to length bytes without consuming the original
                            // body, which stays readable for the Gson converter.
                            String responseBody = response.peekBody(length).string();
                            return responseBody;
                        }
                        catch(NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        catch(IOException ex) {
                            ex.printStackTrace();
                        }
                        return "";
                    }
                })
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // An empty value means no server is configured yet. In that case neither service is built
        // and no timer starts.
        String base_url = UserDataUtils.getBaseUrl(context);
        if (base_url.length() > 0) {
            // The Gson converter turns JSON response bodies into the response classes declared in
            // SprintDriveAPI.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base_url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
            api = retrofit.create(SprintDriveAPI.class);

            // Built with the same client, so calls on port 2000 pass through the same interceptor
            // and use the same timeouts.
            retrofit = new Retrofit.Builder()
                    .baseUrl(base_url + ":2000")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
            apiNode = retrofit.create(SprintDriveAPI.class);

            // A new task each time, because a TimerTask can be scheduled only once and the earlier
            // one belonged to a cancelled timer.
            checkQueueTask = new TimerTask() {
                @Override
                public void run() {
                    processQueue();
                }
            };

            // Each Timer owns one background thread. reset cancels the previous timer before this
            // line runs again.
            timer = new Timer();
            // The first run is immediate, then one run every 100 ms. schedule with a period
            // measures each delay from the actual start of the previous run, so a slow tick pushes
            // later ticks back instead of bunching them up.
            timer.schedule(checkQueueTask, 0L, 100L);
        }
    }

    /**
     * Returns the result of logging in as a valid Driver User.
     * @param user_name - Username of Driver User to log in with
     * @param password - Password of Driver User to log in with
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void loginDriver(
            String user_name,
            String password,
            Callback<LoginDriverResponse> callback
    ) {
        // Built with createMap rather than createSessionedMap. getOperatingLocations is the only
        // other method here that does the same.
        Map<String, String> params = SprintDriveAPIRequest.createMap(new String[] {
                "user_name",
                "password"
        }, new String[] {
                user_name,
                password
        });

        // Every public method follows this shape. An anonymous Callback forwards the reply to the
        // caller's callback and then clears processing. setSourceCb returns the wrapper itself, so
        // it can be built and handed to the queue item in one expression.
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.LOGIN_DRIVER,
            params,
            new Callback<LoginDriverResponse>() {
                // The caller's callback is also held strongly in srcCbHold, so it stays reachable
                // until the response arrives even if the caller keeps no other reference to it.
                // The queue moves on because processing is cleared whether or not a callback is set.
                private WeakReference<Callback<LoginDriverResponse>> srcCbRef;
                private Callback<LoginDriverResponse> srcCbHold;

                public Callback setSourceCb(Callback<LoginDriverResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<LoginDriverResponse>>(srcCb);
                    this.srcCbHold = srcCb;
                    return this;
                }

                @Override
                public void onResponse(Call<LoginDriverResponse> call, retrofit2.Response<LoginDriverResponse> response) {
                    // The caller's handler runs before the flag is cleared. The next queued
                    // request is therefore not sent while the caller is still handling this reply.
                    if (this.srcCbRef != null) {
                        Callback<LoginDriverResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<LoginDriverResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<LoginDriverResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the response of attempting to get a list of available Tracking Log Types
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void getPackageTrackingLogTypes(Callback<GetPackageTrackingLogTypesResponse> callback) {
        // Takes no arguments of its own. The map holds only what createSessionedMap adds from the
        // current session.
        String[] keys = new String[] {};
        String[] values = new String[]{};

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_PACKAGE_TRACKING_LOG_TYPES,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<GetPackageTrackingLogTypesResponse>() {
                // Only a weak reference is held here. If the caller's callback has been collected
                // by the time the reply arrives, the reply is dropped silently. processing is
                // still cleared, so the queue carries on. Callers must keep their own reference
                // until their callback fires.
                private WeakReference<Callback<GetPackageTrackingLogTypesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetPackageTrackingLogTypesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetPackageTrackingLogTypesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetPackageTrackingLogTypesResponse> call, retrofit2.Response<GetPackageTrackingLogTypesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetPackageTrackingLogTypesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetPackageTrackingLogTypesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetPackageTrackingLogTypesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Long.toString unboxes operating_location_id, so a null id throws NullPointerException in the
     * caller's thread before anything is queued.
     */
    public final void getDeliveryNotes(Long operating_location_id, Callback<GetDeliveryNotesResponse> callback) {
        String[] keys = new String[]{
            "operating_location_id"
        };
        String[] values = new String[]{
            Long.toString(operating_location_id)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_DELIVERY_NOTES,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<GetDeliveryNotesResponse>() {
                private WeakReference<Callback<GetDeliveryNotesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetDeliveryNotesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetDeliveryNotesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetDeliveryNotesResponse> call, retrofit2.Response<GetDeliveryNotesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetDeliveryNotesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetDeliveryNotesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetDeliveryNotesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Profile of the Driver User that is currently logged in
     * @param driver_id - Driver id of the current Driver User
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void getDriverProfile(Long driver_id, Callback<GetDriverProfileResponse> callback) {

        // The single key driver_id is paired by position with the single value below.
        // createSessionedMap pairs keys and values in order, so the two arrays must have the same
        // length.
        String[] keys = new String[] {
                "driver_id"
        };

        // driver_id is unboxed here; a null Long throws before the item is queued.
        String[] values = new String[] {
                Long.toString(driver_id)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_DRIVER_PROFILE,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<GetDriverProfileResponse>() {
                private WeakReference<Callback<GetDriverProfileResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetDriverProfileResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetDriverProfileResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetDriverProfileResponse> call, retrofit2.Response<GetDriverProfileResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetDriverProfileResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetDriverProfileResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetDriverProfileResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends only the session fields. The reply uses the plain base response type, with no extra
     * payload class.
     */
    public final void isClockedIn(Callback<SprintDriveAPIBaseResponse> callback) {
        String[] keys = new String[] {};

        String[] values = new String[] {};

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.IS_CLOCKED_IN,
                SprintDriveAPIRequest.createSessionedMap(context, keys, values),
                new Callback<SprintDriveAPIBaseResponse>() {
                private WeakReference<Callback<SprintDriveAPIBaseResponse>> srcCbRef;

                public Callback setSourceCb(Callback<SprintDriveAPIBaseResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<SprintDriveAPIBaseResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<SprintDriveAPIBaseResponse> call, retrofit2.Response<SprintDriveAPIBaseResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends the driver id with the session fields. The reply arrives as IsCheckedOutResponse.
     */
    public final void isCheckedOut(Long driver_id, Callback<IsCheckedOutResponse> callback) {
        String[] keys = new String[] {
                "driver_id"
        };

        String[] values = new String[] {
                Long.toString(driver_id)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.IS_CHECKED_OUT,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<IsCheckedOutResponse>() {
                private WeakReference<Callback<IsCheckedOutResponse>> srcCbRef;

                public Callback setSourceCb(Callback<IsCheckedOutResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<IsCheckedOutResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<IsCheckedOutResponse> call, retrofit2.Response<IsCheckedOutResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<IsCheckedOutResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<IsCheckedOutResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<IsCheckedOutResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Despite its name, params holds the key names; values holds the matching text.
     */
    public final void getVehicleProfile(Long vehicle_id, Callback<GetVehicleProfileResponse> callback) {
        String[] params = new String[] {
                "vehicle_id"
        };

        String[] values = new String[] {
                Long.toString(vehicle_id)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_VEHICLE_PROFILE,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<GetVehicleProfileResponse>() {
                private WeakReference<Callback<GetVehicleProfileResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetVehicleProfileResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetVehicleProfileResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetVehicleProfileResponse> call, retrofit2.Response<GetVehicleProfileResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetVehicleProfileResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetVehicleProfileResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetVehicleProfileResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Same single key as getDeliveryNotes, but it is queued as GET_ADDONS and answered with
     * GetAddonsResponse.
     */
    public final void getAddons(Long operating_location_id, Callback<GetAddonsResponse> callback) {
        String[] params = new String[] {
            "operating_location_id"
        };

        String[] values = new String[] {
            Long.toString(operating_location_id)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_ADDONS,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<GetAddonsResponse>() {
                private WeakReference<Callback<GetAddonsResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetAddonsResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetAddonsResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetAddonsResponse> call, retrofit2.Response<GetAddonsResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetAddonsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetAddonsResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetAddonsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sent without session fields, like loginDriver, and with no keys. The queue item's map is
     * empty.
     */
    public final void getOperatingLocations(Callback<GetOperatingLocationsResponse> callback) {
        String[] keys = new String[] {};
        String[] values = new String[] {};

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_OPERATING_LOCATIONS,
            SprintDriveAPIRequest.createMap(keys, values),
            new Callback<GetOperatingLocationsResponse>() {
                private WeakReference<Callback<GetOperatingLocationsResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetOperatingLocationsResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetOperatingLocationsResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetOperatingLocationsResponse> call, retrofit2.Response<GetOperatingLocationsResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetOperatingLocationsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetOperatingLocationsResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetOperatingLocationsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Response after clocking in
     * @param latitude - Current Latitude
     * @param longitude - Current Longitude
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void clockIn(Double latitude, Double longitude, Callback<SprintDriveAPIBaseResponse> callback) {
        // Both coordinates are unboxed, so neither may be null. Double.toString switches to
        // exponent form below 0.001: a latitude of 0.0005 is sent as "5.0E-4", while 43.65 stays
        // "43.65".
        String[] params = new String[] {
                "latitude",
                "longitude"
        };

        String[] values = new String[] {
                Double.toString(latitude),
                Double.toString(longitude)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CLOCK_IN,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<SprintDriveAPIBaseResponse>() {
                private WeakReference<Callback<SprintDriveAPIBaseResponse>> srcCbRef;

                public Callback setSourceCb(Callback<SprintDriveAPIBaseResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<SprintDriveAPIBaseResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<SprintDriveAPIBaseResponse> call, retrofit2.Response<SprintDriveAPIBaseResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Response after clocking out
     * @param latitude - Current Latitude
     * @param longitude - Current Longitude
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void clockOut(Double latitude, Double longitude, Callback<SprintDriveAPIBaseResponse> callback) {
        // Same keys and formatting as clockIn. Only the queue method, and so the SprintDriveAPI
        // call, differs.
        String[] params = new String[] {
                "latitude",
                "longitude"
        };

        String[] values = new String[] {
                Double.toString(latitude),
                Double.toString(longitude)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CLOCK_OUT,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<SprintDriveAPIBaseResponse>() {
                private WeakReference<Callback<SprintDriveAPIBaseResponse>> srcCbRef;

                public Callback setSourceCb(Callback<SprintDriveAPIBaseResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<SprintDriveAPIBaseResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<SprintDriveAPIBaseResponse> call, retrofit2.Response<SprintDriveAPIBaseResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Response after attempting to get a list of available Vehicles
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void getVehicleList(Callback<GetVehicleListResponse> callback) {
        // No arguments beyond the session fields. processQueue sends it with action
        // get_vehicle_list under the current API path.
        String[] keys = new String[] {};

        String[] values = new String[] {};

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_VEHICLE_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<GetVehicleListResponse>() {
                private WeakReference<Callback<GetVehicleListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetVehicleListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetVehicleListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetVehicleListResponse> call, retrofit2.Response<GetVehicleListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetVehicleListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetVehicleListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetVehicleListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Response after attempting to check-in a Vehicle
     * @param driver_id - Driver id of the logged in Driver User
     * @param vehicle_id - Vehicle id of Vehicle to be checked-in
     * @param mileage - The current Mileage of the Vehicle
     * @param vehicle_notes - Any Notes about the Vehicle
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void checkInVehicle(Long driver_id, Long vehicle_id, Long mileage, String vehicle_notes, Callback<CheckInVehicleResponse> callback) {
        // driver_id, vehicle_id and mileage are unboxed and must be non-null. vehicle_notes is
        // passed through as given.
        String[] params = new String[] {
                "driver_id",
                "vehicle_id",
                "mileage",
                "vehicle_notes"
        };

        String[] values = new String[] {
                Long.toString(driver_id),
                Long.toString(vehicle_id),
                Long.toString(mileage),
                vehicle_notes
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CHECK_IN_VEHICLE,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<CheckInVehicleResponse>() {
                private WeakReference<Callback<CheckInVehicleResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CheckInVehicleResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CheckInVehicleResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CheckInVehicleResponse> call, retrofit2.Response<CheckInVehicleResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CheckInVehicleResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CheckInVehicleResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CheckInVehicleResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Response after attempting to check-out a Vehicle
     * @param driver_id - Driver id of the logged in Driver User
     * @param vehicle_id - Vehicle id of Vehicle to be checked-out
     * @param mileage - The current Mileage of the Vehicle
     * @param vehicle_notes - Any Notes about the Vehicle
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void checkOutVehicle(Long driver_id, Long vehicle_id, Long mileage, String vehicle_notes, Callback<CheckOutVehicleResponse> callback) {
        // Mirrors checkInVehicle key for key. Only the queue method and the response type differ.
        String[] params = new String[] {
                "driver_id",
                "vehicle_id",
                "mileage",
                "vehicle_notes"
        };

        String[] values = new String[] {
                Long.toString(driver_id),
                Long.toString(vehicle_id),
                Long.toString(mileage),
                vehicle_notes
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CHECK_OUT_VEHICLE,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<CheckOutVehicleResponse>() {
                private WeakReference<Callback<CheckOutVehicleResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CheckOutVehicleResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CheckOutVehicleResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CheckOutVehicleResponse> call, retrofit2.Response<CheckOutVehicleResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CheckOutVehicleResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CheckOutVehicleResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CheckOutVehicleResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Returns the Response after attempting to pickup a valid Package
     * @param tracking_identifier - Value of the Package Sprint's tracking identifier to be picked up
     * @param latitude - Current Latitude
     * @param longitude - Current Longitude
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void expressPickupTrackingId(String tracking_identifier, String latitude, String longitude, Callback<ExpressPickupResponse> callback) {
        // Defaults sent when no usable position was supplied.
        String lat = "0";
        String lng = "0";

        // Both coordinates must be non-empty to be used; if either is empty, both are sent as "0".
        // For example, ("12.5", "") is sent as "0" and "0". A null argument throws
        // NullPointerException at length().
        if(latitude.length() > 0 && longitude.length() > 0) {
            lat = new String(latitude);
            lng = new String(longitude);
        }

        String[] params = new String[] {
                "tracking_identifier",
                "latitude",
                "longitude"
        };

        String[] values = new String[] {
                tracking_identifier,
                lat,
                lng
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.EXPRESS_PICKUP,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<ExpressPickupResponse>() {
                private WeakReference<Callback<ExpressPickupResponse>> srcCbRef;

                public Callback setSourceCb(Callback<ExpressPickupResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<ExpressPickupResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<ExpressPickupResponse> call, retrofit2.Response<ExpressPickupResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<ExpressPickupResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<ExpressPickupResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<ExpressPickupResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Creates a PackageTrackingLog from the given PackageTrackingLogModel
     * @param trackingLog - PackageTrackingLog to be used when creating the PackageTrackingLog
     * @param callback - Callback Interface to be used for acknowledgement of success or failure with API Call
     */
    public final void sendTrackingLog(PackageTrackingLogModel trackingLog, Callback<CreateTrackingLogResponse> callback) {
        // A missing speed stays null instead of becoming text; every other number below is unboxed
        // directly.
        String current_speed = null;
        if (trackingLog.current_speed != null) {
            current_speed = Long.toString(trackingLog.current_speed);
        }

        String[] params = new String[] {
            "package_id",
            "current_speed",
            "package_tracking_log_type_id",
            "latitude",
            "longitude",
            "notes",
            "rfid_tag_code",
            "device_time",

            "boxes",
            "cases",
            "coolers",
            "containers",
            "totes",
            "products",
            "quantity"
        };

        // Order must match params one for one. package_id and package_tracking_log_type_id are
        // unboxed and must be non-null. The count fields such as boxes and totes are passed as the
        // strings held in the model.
        String[] values = new String[] {
            Long.toString(trackingLog.package_id),
            current_speed,
            Long.toString(trackingLog.package_tracking_log_type_id),
            trackingLog.latitude,
            trackingLog.longitude,
            trackingLog.notes,
            trackingLog.rfid_tag_code,
            trackingLog.device_time,

            trackingLog.boxes,
            trackingLog.cases,
            trackingLog.coolers,
            trackingLog.containers,
            trackingLog.totes,
            trackingLog.products,
            trackingLog.quantity
        };

        // Always the standard tracking log call, unlike createTrackingLogWithPackageId, which
        // checks useBetaTracking first.
        SprintDriveAPIQueueItemMethod method = SprintDriveAPIQueueItemMethod.CREATE_TRACKING_LOG;

        enqueue(new SprintDriveAPIQueueItem(
            method,
            SprintDriveAPIRequest.createSessionedMap(context, params, values),
            new Callback<CreateTrackingLogResponse>() {
                private WeakReference<Callback<CreateTrackingLogResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CreateTrackingLogResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CreateTrackingLogResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CreateTrackingLogResponse> call, retrofit2.Response<CreateTrackingLogResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CreateTrackingLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CreateTrackingLogResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CreateTrackingLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Creates a PackageTrackingLog for the given package id, using the beta endpoint when beta tracking is enabled
     */
    public final void createTrackingLogWithPackageId(
        String package_id,
        String current_speed,
        String package_tracking_log_type_id,
        String latitude,
        String longitude,
        String notes,
        String rfid_tag_code,
        String device_time,
        String address_1,
        String address_2,
        String city,
        String state,
        String postal_code,
        Callback<CreateTrackingLogResponse> callback
    ) {
        // Thirteen keys matched by position to the thirteen values below. All are strings and are
        // passed through unchanged.
        String[] keys = new String[] {
            "package_id",
            "current_speed",
            "package_tracking_log_type_id",
            "latitude",
            "longitude",
            "notes",
            "rfid_tag_code",
            "device_time",
            "address_1",
            "address_2",
            "city",
            "state",
            "postal_code"
        };

        String[] values = new String[] {
            package_id,
            current_speed,
            package_tracking_log_type_id,
            latitude,
            longitude,
            notes,
            rfid_tag_code,
            device_time,
            address_1,
            address_2,
            city,
            state,
            postal_code
        };

        SprintDriveAPIQueueItemMethod method;

        // The endpoint is chosen when the log is queued, not when it is sent. A settings change
        // afterwards does not move an already queued log. appSettings is assigned at the start of
        // the first initRetrofit, so it is set once the constructor has run.
        if (appSettings.useBetaTracking()) {
            method = SprintDriveAPIQueueItemMethod.CREATE_TRACKING_LOG_BETA;
        }
        else {
            method = SprintDriveAPIQueueItemMethod.CREATE_TRACKING_LOG;
        }

        enqueue(new SprintDriveAPIQueueItem(
            method,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<CreateTrackingLogResponse>() {
                private WeakReference<Callback<CreateTrackingLogResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CreateTrackingLogResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CreateTrackingLogResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CreateTrackingLogResponse> call, retrofit2.Response<CreateTrackingLogResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CreateTrackingLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CreateTrackingLogResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CreateTrackingLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * The reply type is AssignLoadListResponse. processQueue sends it with action
     * get_load_list_v5.
     */
    public final void assignLoadList(String vehicle_id, String driver_id, String vehicle_load_list_id, Callback<AssignLoadListResponse> callback) {
        String[] keys = new String[] {
                "vehicle_id",
                "driver_id",
                "vehicle_load_list_id"
        };

        String[] values = new String[] {
                vehicle_id,
                driver_id,
                vehicle_load_list_id
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.ASSIGN_LOAD_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<AssignLoadListResponse>() {
                private WeakReference<Callback<AssignLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<AssignLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<AssignLoadListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<AssignLoadListResponse> call, retrofit2.Response<AssignLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<AssignLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<AssignLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * The trailing commas in both array initialisers are legal Java and add no element, so each
     * array holds two entries.
     */
    public final void getLoadList(
        String vehicle_id,
        String driver_id,
        Callback<GetLoadListResponse> callback
    ) {
        String[] keys = new String[] {
            "vehicle_id",
            "driver_id",
        };

        String[] values = new String[] {
            vehicle_id,
            driver_id,
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_LOAD_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<GetLoadListResponse>() {
                private WeakReference<Callback<GetLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetLoadListResponse>>(srcCb);

                    // A null source callback still queues the request. Its reply is then only
                    // noted in the log, in the else branches below.
                    if (srcCb == null) {
                        Log.d(TAG, "GetLoadListResponse setSourceCb is null");
                    }
                    else {
                        Log.d(TAG, "GetLoadListResponse setSourceCb is not null");
                    }
                    return this;
                }

                @Override
                public void onResponse(Call<GetLoadListResponse> call, retrofit2.Response<GetLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                        else {
                            // Reached when no callback was supplied, or when it was collected
                            // before the reply came back.
                            Log.d(TAG, "GetLoadListResponse onResponse srcCb null");
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                        else {
                            Log.d(TAG, "GetLoadListResponse onFailure srcCb null");
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends the same three ids as assignLoadList and closeLoadList. The queue method decides which
     * server action runs.
     */
    public final void completeLoadList(
            String vehicle_id,
            String driver_id,
            String vehicle_load_list_id,
            Callback<CompleteLoadListResponse> callback
    ) {
        String[] keys = new String[] {
                "vehicle_id",
                "driver_id",
                "vehicle_load_list_id"
        };

        String[] values = new String[] {
                vehicle_id,
                driver_id,
                vehicle_load_list_id
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.COMPLETE_LOAD_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<CompleteLoadListResponse>() {
                private WeakReference<Callback<CompleteLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CompleteLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CompleteLoadListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CompleteLoadListResponse> call, retrofit2.Response<CompleteLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CompleteLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CompleteLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CompleteLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Same keys as completeLoadList, but queued as CLOSE_LOAD_LIST with its own response type.
     */
    public final void closeLoadList(
            String vehicle_id,
            String driver_id,
            String vehicle_load_list_id,
            Callback<CloseLoadListResponse> callback
    ) {
        String[] keys = new String[] {
                "vehicle_id",
                "driver_id",
                "vehicle_load_list_id"
        };

        String[] values = new String[] {
                vehicle_id,
                driver_id,
                vehicle_load_list_id
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CLOSE_LOAD_LIST,
                SprintDriveAPIRequest.createSessionedMap(context, keys, values),
                new Callback<CloseLoadListResponse>() {
                private WeakReference<Callback<CloseLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CloseLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CloseLoadListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CloseLoadListResponse> call, retrofit2.Response<CloseLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CloseLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CloseLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CloseLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * The file's existence is only logged. The parts are built even for a missing path. The file
     * body is read when the request body is written, so a missing file shows up as a failure of
     * the call, not here.
     */
    public final void uploadSprintSignature(
            String sprint_id,
            String filePath,
            Callback<AddSprintImageResponse> callback
    ) {
        Log.d(TAG, "uploadSprintSignature sprint_id=" + sprint_id + ", filePath=" + filePath);

        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            Log.d(TAG, "uploadSprintSignature file found... " + photoFile.getName());
        }

        // The parts are sprint_id, image_description taken from AttachmentTypes.SIGNATURE, and the
        // file as image_file with type image/jpeg. createSessionedMultiformMap returns the list
        // that is queued.
        List<MultipartBody.Part> params = SprintDriveAPIRequest.createSessionedMultiformMap(
            context,
            new MultipartBody.Part[] {
                MultipartBody.Part.createFormData("sprint_id", sprint_id),
                MultipartBody.Part.createFormData("image_description", AttachmentTypes.SIGNATURE.getValue()),
                MultipartBody.Part.createFormData(
                    "image_file",
                    photoFile.getName(),
                    RequestBody.create(MediaType.parse("image/jpeg"), photoFile)
                )
            }
        );

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.ADD_SPRINT_IMAGE,
            params,
            new Callback<AddSprintImageResponse>() {
                private WeakReference<Callback<AddSprintImageResponse>> srcCbRef;

                public Callback setSourceCb(Callback<AddSprintImageResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<AddSprintImageResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<AddSprintImageResponse> call, retrofit2.Response<AddSprintImageResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<AddSprintImageResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<AddSprintImageResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<AddSprintImageResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Identical to uploadSprintSignature except that image_description comes from
     * AttachmentTypes.PHOTO.
     */
    public final void uploadSprintPhoto(
            String sprint_id,
            String filePath,
            Callback<AddSprintImageResponse> callback
    ) {
        Log.d(TAG, "uploadSprintPhoto sprint_id=" + sprint_id + ", filePath=" + filePath);

        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            Log.d(TAG, "uploadSprintPhoto file found... " + photoFile.getName());
        }

        List<MultipartBody.Part> params = SprintDriveAPIRequest.createSessionedMultiformMap(
            context,
            new MultipartBody.Part[] {
                MultipartBody.Part.createFormData("sprint_id", sprint_id),
                MultipartBody.Part.createFormData("image_description", AttachmentTypes.PHOTO.getValue()),
                MultipartBody.Part.createFormData(
                    "image_file",
                    photoFile.getName(),
                    RequestBody.create(MediaType.parse("image/jpeg"), photoFile)
                )
            }
        );

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.ADD_SPRINT_IMAGE,
            params,
            new Callback<AddSprintImageResponse>() {
                private WeakReference<Callback<AddSprintImageResponse>> srcCbRef;

                public Callback setSourceCb(Callback<AddSprintImageResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<AddSprintImageResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<AddSprintImageResponse> call, retrofit2.Response<AddSprintImageResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<AddSprintImageResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<AddSprintImageResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<AddSprintImageResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Uploads a file with a caller-given description plus extra form fields parsed from flags. The
     * file is always labelled image/jpeg, whatever it contains.
     */
    public final void uploadAttachment(
            String sprint_id,
            String filePath,
            String description,
            String flags,
            Callback<AddSprintImageResponse> callback
    ) {
        Log.d(TAG, "uploadAttachment sprint_id=" + sprint_id + ", filePath=" + filePath + ", description=" + description + ", flags=" + flags);

        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            Log.d(TAG, "uploadAttachment file found... " + photoFile.getName());
        }

        List<MultipartBody.Part> params = new ArrayList<MultipartBody.Part>();
        // flags is a comma-separated list of key=value pairs. For example, "a=1,b=2" adds the
        // parts a=1 and b=2. An empty string adds nothing, and a null flags throws at length().
        if (flags.length() > 0) {
            String[] pairs = flags.split(",");
            for(String pair : pairs) {
                // Every pair must contain '='. A pair without one gives a one-element array, and
                // keyVal[1] throws ArrayIndexOutOfBoundsException. In "x=1=2" only "1" is kept as
                // the value.
                String[] keyVal = pair.split("=");
                String key = keyVal[0];
                String value = keyVal[1];

                params.add(MultipartBody.Part.createFormData(key, value));
            }
        }

        // The flag parts come first, then sprint_id, the description and the file, in that order.
        params.add(MultipartBody.Part.createFormData("sprint_id", sprint_id));
        params.add(MultipartBody.Part.createFormData("image_description", description));
        params.add(MultipartBody.Part.createFormData(
            "image_file",
            photoFile.getName(),
            RequestBody.create(MediaType.parse("image/jpeg"), photoFile)
        ));

        // The list form of createSessionedMultiformMap adds the session parts to the parts already
        // collected. Its result replaces params.
        params = SprintDriveAPIRequest.createSessionedMultiformMap(
            context,
            params
        );

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.ADD_SPRINT_IMAGE,
            params,
            new Callback<AddSprintImageResponse>() {
                private WeakReference<Callback<AddSprintImageResponse>> srcCbRef;

                public Callback setSourceCb(Callback<AddSprintImageResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<AddSprintImageResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<AddSprintImageResponse> call, retrofit2.Response<AddSprintImageResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<AddSprintImageResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<AddSprintImageResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<AddSprintImageResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends the load list ids plus one content id and one sequence number for each package. The
     * packages list order becomes the delivery sequence.
     */
    public final void updateLoadList(
        String driver_id,
        String vehicle_id,
        String vehicle_load_list_id,
        List<PackageDataModel> packages,
        Callback<UpdateLoadListResponse> callback
    ) {
        List<String> paramKeys = new ArrayList<String>();
        List<String> paramValues = new ArrayList<String>();

        paramKeys.add("driver_id");
        paramValues.add(driver_id);

        paramKeys.add("vehicle_id");
        paramValues.add(vehicle_id);

        paramKeys.add("vehicle_load_list_id");
        paramValues.add(vehicle_load_list_id);

        // An empty list still sends the three ids, with no content entries.
        for (int i = 0; i < packages.size(); i++) {
            PackageDataModel pack = packages.get(i);

            Log.d(TAG, "package_id=" + pack.package_id);

            // Bracketed keys form an indexed array of content entries. For two packages the keys
            // run from vehicle_load_list_contents[0][...] to vehicle_load_list_contents[1][...].
            String key = "vehicle_load_list_contents[" + i + "][vehicle_load_list_content_id]";
            // vehicle_load_list_content_id is unboxed and must be set on every package.
            String value = Long.toString(pack.vehicle_load_list_content_id);
            Log.d(TAG, key + "=" + value);

            paramKeys.add(key);
            paramValues.add(value);

            key = "vehicle_load_list_contents[" + i + "][sequence_number]";
            // Sequence numbers are 1-based. The first package gets "1" and the second "2",
            // whatever sequence they had before.
            value = Integer.toString(i + 1);
            Log.d(TAG, key + "=" + value);

            paramKeys.add(key);
            paramValues.add(value);
        }

        // The two lists grow in step, so the arrays stay paired by index for createSessionedMap.
        String[] keys = paramKeys.toArray(new String[paramKeys.size()]);
        String[] values = paramValues.toArray(new String[paramValues.size()]);

        enqueue(new SprintDriveAPIQueueItem(
                SprintDriveAPIQueueItemMethod.UPDATE_LOAD_LIST,
                SprintDriveAPIRequest.createSessionedMap(context, keys, values),
                new Callback<UpdateLoadListResponse>() {
                    private WeakReference<Callback<UpdateLoadListResponse>> srcCbRef;

                    public Callback setSourceCb(Callback<UpdateLoadListResponse> srcCb) {
                        this.srcCbRef = new WeakReference<Callback<UpdateLoadListResponse>>(srcCb);
                        return this;
                    }

                    @Override
                    public void onResponse(Call<UpdateLoadListResponse> call, retrofit2.Response<UpdateLoadListResponse> response) {
                        if (this.srcCbRef != null) {
                            Callback<UpdateLoadListResponse> srcCb = this.srcCbRef.get();
                            if (srcCb != null) {
                                srcCb.onResponse(call, response);
                            }
                        }
                        processing = false;
                    }

                    @Override
                    public void onFailure(Call<UpdateLoadListResponse> call, Throwable t) {
                        if (this.srcCbRef != null) {
                            Callback<UpdateLoadListResponse> srcCb = this.srcCbRef.get();
                            if (srcCb != null) {
                                srcCb.onFailure(call, t);
                            }
                        }
                        processing = false;
                    }
                }.setSourceCb(callback)
        ));
    }

    /**
     * package_id is unboxed and must be non-null. The reply arrives as GetSprintDetailsResponse.
     */
    public final void getSprintDetails(
        Long package_id,
        Callback<GetSprintDetailsResponse> callback
    ) {
        String[] keys = new String[] {
            "package_id"
        };

        String[] values = new String[] {
            Long.toString(package_id)
        };

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_SPRINT_DETAILS,
            SprintDriveAPIRequest.createSessionedMap(context, keys, values),
            new Callback<GetSprintDetailsResponse>() {
                private WeakReference<Callback<GetSprintDetailsResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetSprintDetailsResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetSprintDetailsResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetSprintDetailsResponse> call, retrofit2.Response<GetSprintDetailsResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetSprintDetailsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetSprintDetailsResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetSprintDetailsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Splits a single timestamp into the incident_date and incident_time fields the request
     * expects. The other four fields pass through unchanged.
     */
    public final void createIncidentReport(
        String vehicle_id,
        String driver_id,
        String description,
        String driver_description,
        String timestamp,
        Callback<CreateIncidentReportResponse> callback
    ) {
        // The timestamp is read as "yyyy-MM-dd HH:mm:ss" in UTC and turned into epoch
        // milliseconds.
        long dateMillis = DateUtils.dateStringToMillis(TimeZone.getTimeZone("UTC"), timestamp, "yyyy-MM-dd HH:mm:ss");
        // Both output fields use the device's default zone, so a UTC time of 23:30 on a device two
        // hours ahead becomes 01:30 local time, and incident_date moves to the next day.
        String incident_date = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "yyyy-MM-dd");
        // 12-hour hours and minutes followed by the pattern's marker letters, all taken from the
        // same millisecond value as the date above.
        String incident_time = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "hh:mmaaa");

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CREATE_INCIDENT_REPORT,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "vehicle_id",
                "driver_id",
                "description",
                "driver_description",
                "incident_date",
                "incident_time"
            }, new String[] {
                vehicle_id,
                driver_id,
                description,
                driver_description,
                incident_date,
                incident_time
            }),
            new Callback<CreateIncidentReportResponse>() {
                private WeakReference<Callback<CreateIncidentReportResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CreateIncidentReportResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CreateIncidentReportResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CreateIncidentReportResponse> call, retrofit2.Response<CreateIncidentReportResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CreateIncidentReportResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CreateIncidentReportResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CreateIncidentReportResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Same date and time conversion as createIncidentReport. It sends everything as multipart
     * parts together with an image file.
     */
    public final void createIncidentReportWithImage(
        String vehicle_id,
        String driver_id,
        String description,
        String driver_description,
        String timestamp,
        String image_file,
        Callback<CreateIncidentReportResponse> callback
    ) {
        long dateMillis = DateUtils.dateStringToMillis(TimeZone.getTimeZone("UTC"), timestamp, "yyyy-MM-dd HH:mm:ss");
        String incident_date = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "yyyy-MM-dd");
        String incident_time = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "hh:mmaaa");

        // As with the upload methods, existence is only logged. The file is read when the request
        // body is written.
        File photoFile = new File(image_file);
        if (photoFile.exists()) {
            Log.d(TAG, "uploadSprintSignature file found... " + photoFile.getName());
        }

        // All six text fields become form parts, and the image goes under image_file as
        // image/jpeg. Session parts are added by createSessionedMultiformMap.
        List<MultipartBody.Part> params = SprintDriveAPIRequest.createSessionedMultiformMap(
            context,
            new MultipartBody.Part[] {
                MultipartBody.Part.createFormData("vehicle_id", vehicle_id),
                MultipartBody.Part.createFormData("driver_id", driver_id),
                MultipartBody.Part.createFormData("description", description),
                MultipartBody.Part.createFormData("driver_description", driver_description),
                MultipartBody.Part.createFormData("incident_date", incident_date),
                MultipartBody.Part.createFormData("incident_time", incident_time),
                MultipartBody.Part.createFormData(
                        "image_file",
                        photoFile.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), photoFile)
                )
            }
        );

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CREATE_INCIDENT_REPORT_W_IMAGE,
            params,
            new Callback<CreateIncidentReportResponse>() {
                private WeakReference<Callback<CreateIncidentReportResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CreateIncidentReportResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CreateIncidentReportResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CreateIncidentReportResponse> call, retrofit2.Response<CreateIncidentReportResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CreateIncidentReportResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CreateIncidentReportResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CreateIncidentReportResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Builds a tracking log of the invalid directions type. The type id is looked up in the local
     * database, not supplied by the caller.
     */
    public final void sendInvalidDirections(
        Long package_id,
        String latitude,
        String longitude,
        String comment,
        Callback<InvalidDirectionsResponse> callback
    ) {
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        // The tracking log types are read from the local database every time this method runs, on
        // the caller's thread.
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // If the table has no entry for this type, get returns null and the request is sent with a
        // null type id.
        String invalid_directions = trackingLogTypes.get(TrackingLogType.INVALID_DIRECTIONS.getValue());

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.SEND_INVALID_DIRECTIONS,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "package_id",
                "package_tracking_log_type_id",
                "latitude",
                "longitude",
                "comment"
            }, new String[] {
                Long.toString(package_id),
                invalid_directions,
                latitude,
                longitude,
                comment
            }),
            new Callback<InvalidDirectionsResponse>() {
                private WeakReference<Callback<InvalidDirectionsResponse>> srcCbRef;

                public Callback setSourceCb(Callback<InvalidDirectionsResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<InvalidDirectionsResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<InvalidDirectionsResponse> call, retrofit2.Response<InvalidDirectionsResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<InvalidDirectionsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<InvalidDirectionsResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<InvalidDirectionsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * vehicle_id is unboxed and must be non-null. The other fields are strings taken straight from
     * the model.
     */
    public final void createVehicleLocationLog(VehicleLocationModel vehicleLocation, Callback<CreateVehicleLocationLogResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CREATE_VEHICLE_LOCATION_LOG,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "vehicle_id",
                "latitude",
                "longitude",
                "current_speed",
                "vehicle_load_list_id"
            }, new String[] {
                Long.toString(vehicleLocation.vehicle_id),
                vehicleLocation.latitude,
                vehicleLocation.longitude,
                vehicleLocation.current_speed,
                vehicleLocation.vehicle_load_list_id
            }),
            new Callback<CreateVehicleLocationLogResponse>() {
                private WeakReference<Callback<CreateVehicleLocationLogResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CreateVehicleLocationLogResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CreateVehicleLocationLogResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CreateVehicleLocationLogResponse> call, retrofit2.Response<CreateVehicleLocationLogResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CreateVehicleLocationLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CreateVehicleLocationLogResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CreateVehicleLocationLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends a single load list id. processQueue uses action get_offer_load_list_details.
     */
    public final void getOfferLoadListDetails(String vehicle_load_list_id, Callback<GetOfferLoadListDetailsResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_OFFER_LOAD_LIST_DETAILS,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "vehicle_load_list_id"
            }, new String[] {
                vehicle_load_list_id
            }),
            new Callback<GetOfferLoadListDetailsResponse>() {
                private WeakReference<Callback<GetOfferLoadListDetailsResponse>> srcCbRef;

                // Private, yet the chained call below compiles: the anonymous class's own members
                // are accessible within the same top-level class.
                private Callback setSourceCb(Callback<GetOfferLoadListDetailsResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetOfferLoadListDetailsResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetOfferLoadListDetailsResponse> call, retrofit2.Response<GetOfferLoadListDetailsResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetOfferLoadListDetailsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetOfferLoadListDetailsResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetOfferLoadListDetailsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Same single-key map as getOfferLoadListDetails. It is sent with action
     * notify_accepted_loadlist.
     */
    public final void notifyAcceptedLoadList(String vehicle_load_list_id, Callback<NotifyAcceptedLoadListResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.NOTIFY_ACCEPTED_LOAD_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "vehicle_load_list_id"
            }, new String[] {
                vehicle_load_list_id
            }),
            new Callback<NotifyAcceptedLoadListResponse>() {
                private WeakReference<Callback<NotifyAcceptedLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<NotifyAcceptedLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<NotifyAcceptedLoadListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<NotifyAcceptedLoadListResponse> call, retrofit2.Response<NotifyAcceptedLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<NotifyAcceptedLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<NotifyAcceptedLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<NotifyAcceptedLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends four ids; sprint_id picks the entry to remove from the given load list.
     */
    public final void removeFromLoadList(String driver_id, String vehicle_id, String vehicle_load_list_id, String sprint_id, Callback<RemoveFromLoadListResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.REMOVE_FROM_LOAD_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "driver_id",
                "vehicle_id",
                "vehicle_load_list_id",
                "sprint_id"
            }, new String[] {
                driver_id,
                vehicle_id,
                vehicle_load_list_id,
                sprint_id
            }),
            new Callback<RemoveFromLoadListResponse>() {
                private WeakReference<Callback<RemoveFromLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<RemoveFromLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<RemoveFromLoadListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<RemoveFromLoadListResponse> call, retrofit2.Response<RemoveFromLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<RemoveFromLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<RemoveFromLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<RemoveFromLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sent through apiNode on port 2000. The arguments are logged before queuing.
     */
    public final void getAssociatePackages(String driver_id, String delivery_date, String operating_location_id, Callback<GetAssociatePackagesResponse> callback) {
        Log.d(TAG, "getAssociatePackages driver_id=" + driver_id + ", delivery_date=" + delivery_date + ", operating_location_id=" + operating_location_id);
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_ASSOCIATE_PACKAGES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "driver_id",
                "delivery_date",
                "operating_location_id"

            }, new String[] {
                driver_id,
                delivery_date,
                operating_location_id
            }),
            new Callback<GetAssociatePackagesResponse>() {
                private WeakReference<Callback<GetAssociatePackagesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetAssociatePackagesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetAssociatePackagesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetAssociatePackagesResponse> call, retrofit2.Response<GetAssociatePackagesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetAssociatePackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetAssociatePackagesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetAssociatePackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Joins the package ids into one comma-separated value and sends it through apiNode together
     * with the load details.
     */
    public final void createAssociateLoadList(String driver_id, String vehicle_id, String load_date, String operating_location_id, List<AssociatePackageDataModel> packages, Callback<CreateAssociateLoadListResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < packages.size(); i++) {
            AssociatePackageDataModel pack = packages.get(i);

            // A comma goes in before every id except the first. Ids 5 and 9 give "5,9", and an
            // empty list gives "".
            if (sb.length() > 0) {
                sb.append(",");
            }

            // package_id is unboxed, so every package must have one.
            sb.append(Long.toString(pack.package_id));
        }

        Log.d(TAG, "createAssociateLoadList driver_id=" + driver_id + ", load_date=" + load_date + ", vehicle_id=" + vehicle_id + ", package_id=" + sb.toString() + ", operating_location_id=" + operating_location_id);
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.CREATE_ASSOCIATE_LOAD_LIST,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "driver_id",
                "vehicle_id",
                "load_date",
                "package_id",
                "operating_location_id"
            }, new String[] {
                driver_id,
                vehicle_id,
                load_date,
                sb.toString(),
                operating_location_id
            }),
            new Callback<CreateAssociateLoadListResponse>() {
                private WeakReference<Callback<CreateAssociateLoadListResponse>> srcCbRef;

                public Callback setSourceCb(Callback<CreateAssociateLoadListResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<CreateAssociateLoadListResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<CreateAssociateLoadListResponse> call, retrofit2.Response<CreateAssociateLoadListResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<CreateAssociateLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<CreateAssociateLoadListResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<CreateAssociateLoadListResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Joins package ids the same way as createAssociateLoadList. The map holds only load_date,
     * package_id and operating_location_id.
     */
    public final void transferPackages(String vehicle_id, String load_date, String operating_location_id, List<AssociatePackageDataModel> packages, Callback<TransferPackagesResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < packages.size(); i++) {
            AssociatePackageDataModel pack = packages.get(i);

            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(Long.toString(pack.package_id));
        }

        Log.d(TAG, "transferPackages load_date=" + load_date + ", vehicle_id=" + vehicle_id + ", package_id=" + sb.toString() + ", operating_location_id=" + operating_location_id);
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.TRANSFER_PACKAGES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "load_date",
                "package_id",
                "operating_location_id"
            }, new String[] {
                load_date,
                sb.toString(),
                operating_location_id
            }),
            new Callback<TransferPackagesResponse>() {
                private WeakReference<Callback<TransferPackagesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<TransferPackagesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<TransferPackagesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<TransferPackagesResponse> call, retrofit2.Response<TransferPackagesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<TransferPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<TransferPackagesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<TransferPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Joins barcodes into one comma-separated value. The FedEx action is added later in
     * processQueue.
     */
    public final void dispatchFedExPackages(List<String> packages, Callback<DispatchFedExPackagesResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        // A null list is treated like an empty one, and barcodes is sent as "".
        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(pack);
            }
        }

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.DISPATCH_FEDEX_PACKAGES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "barcodes"
            }, new String[] {
                sb.toString()
            }),
            new Callback<DispatchFedExPackagesResponse>() {
                private WeakReference<Callback<DispatchFedExPackagesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<DispatchFedExPackagesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<DispatchFedExPackagesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<DispatchFedExPackagesResponse> call, retrofit2.Response<DispatchFedExPackagesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Same joining as the FedEx method. It is queued as DISPATCH_DHL_PACKAGES, so processQueue
     * sends the DHL action.
     */
    public final void dispatchDhlPackages(List<String> packages, Callback<DispatchFedExPackagesResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(pack);
            }
        }

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.DISPATCH_DHL_PACKAGES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "barcodes"
            }, new String[] {
                sb.toString()
            }),
            new Callback<DispatchFedExPackagesResponse>() {
                private WeakReference<Callback<DispatchFedExPackagesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<DispatchFedExPackagesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<DispatchFedExPackagesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<DispatchFedExPackagesResponse> call, retrofit2.Response<DispatchFedExPackagesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Same joining again, queued as DISPATCH_BERGEN_PACKAGES for the Bergen action.
     */
    public final void dispatchBergenPackages(List<String> packages, Callback<DispatchFedExPackagesResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(pack);
            }
        }

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.DISPATCH_BERGEN_PACKAGES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "barcodes"
            }, new String[] {
                sb.toString()
            }),
            new Callback<DispatchFedExPackagesResponse>() {
                private WeakReference<Callback<DispatchFedExPackagesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<DispatchFedExPackagesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<DispatchFedExPackagesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<DispatchFedExPackagesResponse> call, retrofit2.Response<DispatchFedExPackagesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Joins the items' package ids into package_ids. A null list sends "".
     */
    public final void batchPickup(List<DispatchFedExPackagesItem> packages, Callback<BatchPickupResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        if (packages != null) {
            for (DispatchFedExPackagesItem pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                // Unlike batchCreateTrackingLog, no null check is made here. StringBuilder appends
                // a null package_id as the text null.
                sb.append(pack.package_id);
            }
        }

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.BATCH_PICKUP,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "package_ids"
            }, new String[] {
                sb.toString()
            }),
            new Callback<BatchPickupResponse>() {
                private WeakReference<Callback<BatchPickupResponse>> srcCbRef;

                public Callback setSourceCb(Callback<BatchPickupResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<BatchPickupResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<BatchPickupResponse> call, retrofit2.Response<BatchPickupResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<BatchPickupResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<BatchPickupResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<BatchPickupResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Creates one tracking log of the given type, position and notes for several packages in a
     * single request.
     */
    public final void batchCreateTrackingLog(String package_tracking_log_type_id, String latitude, String longitude, String notes, List<DispatchFedExPackagesItem> packages, Callback<BatchCreateTrackingLogResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        if (packages != null) {
            for (DispatchFedExPackagesItem pack : packages) {
                String package_id = pack.package_id;

                // Items without a package_id are skipped, and the comma is added only between kept
                // ids.
                if (package_id != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append(package_id);
                }
            }
        }

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.BATCH_CREATE_TRACKING_LOG,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "package_tracking_log_type_id",
                "latitude",
                "longitude",
                "notes",
                "package_ids"
            }, new String[] {
                package_tracking_log_type_id,
                latitude,
                longitude,
                notes,
                sb.toString()
            }),
            new Callback<BatchCreateTrackingLogResponse>() {
                private WeakReference<Callback<BatchCreateTrackingLogResponse>> srcCbRef;

                public Callback setSourceCb(Callback<BatchCreateTrackingLogResponse> sourceCb) {
                    srcCbRef = new WeakReference<Callback<BatchCreateTrackingLogResponse>>(sourceCb);
                    return this;
                }

                @Override
                public void onResponse(Call<BatchCreateTrackingLogResponse> call, retrofit2.Response<BatchCreateTrackingLogResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<BatchCreateTrackingLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<BatchCreateTrackingLogResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<BatchCreateTrackingLogResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Queued as GET_COMPLETED_DELIVERIES and sent with action get_completed_deliveries.
     */
    public final void getCompletedLoadList(String vehicle_load_list_id, Callback<GetCompletedDeliveriesResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_COMPLETED_DELIVERIES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "vehicle_load_list_id"
            }, new String[] {
                vehicle_load_list_id
            }),
            new Callback<GetCompletedDeliveriesResponse>() {
                private WeakReference<Callback<GetCompletedDeliveriesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetCompletedDeliveriesResponse> sourceCb) {
                    srcCbRef = new WeakReference<Callback<GetCompletedDeliveriesResponse>>(sourceCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetCompletedDeliveriesResponse> call, retrofit2.Response<GetCompletedDeliveriesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetCompletedDeliveriesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetCompletedDeliveriesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetCompletedDeliveriesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Joins barcodes, logs them, and sends them with position, tag, notes, device time and user
     * name. A null list sends "".
     */
    public final void dispatchDsaPackages(List<String> packages, String latitude, String longitude, String rfid_tag_code, String notes, String device_time, String user_name, Callback<DispatchFedExPackagesResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(pack);
            }
        }

        String barcodes = sb.toString();
        Log.d(TAG, "barcodes=" + barcodes);

        enqueue(new SprintDriveAPIQueueItem(
                SprintDriveAPIQueueItemMethod.DISPATCH_DSA_PACKAGES,
                SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                        "barcodes",
                        "latitude",
                        "longitude",
                        "rfid_tag_code",
                        "notes",
                        "device_time",
                        "user_name"
                }, new String[] {
                        barcodes,
                        latitude,
                        longitude,
                        rfid_tag_code,
                        notes,
                        device_time,
                        user_name
                }),
                new Callback<DispatchFedExPackagesResponse>() {
                    private WeakReference<Callback<DispatchFedExPackagesResponse>> srcCbRef;

                    public Callback setSourceCb(Callback<DispatchFedExPackagesResponse> srcCb) {
                        this.srcCbRef = new WeakReference<Callback<DispatchFedExPackagesResponse>>(srcCb);
                        return this;
                    }

                    @Override
                    public void onResponse(Call<DispatchFedExPackagesResponse> call, retrofit2.Response<DispatchFedExPackagesResponse> response) {
                        if (this.srcCbRef != null) {
                            Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                            if (srcCb != null) {
                                srcCb.onResponse(call, response);
                            }
                        }
                        processing = false;
                    }

                    @Override
                    public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
                        if (this.srcCbRef != null) {
                            Callback<DispatchFedExPackagesResponse> srcCb = this.srcCbRef.get();
                            if (srcCb != null) {
                                srcCb.onFailure(call, t);
                            }
                        }
                        processing = false;
                    }
                }.setSourceCb(callback)
        ));
    }

    /**
     * Turns the model's return counts into one query-style string and passes it on, with the other
     * fields, to the full processReturns overload.
     */
    public final void processReturns(String carrier, String vehicle_load_list_id, PackageTrackingLogModel trackingLog, Callback<ProcessReturnsResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        // The return keys and values are paired by index: boxes, cases, coolers, containers,
        // totes.
        String[] return_types   = {
            "return_boxes",
            "return_cases",
            "return_coolers",
            "return_containers",
            "return_totes"
        };

        String[] return_values = {
            trackingLog.boxes,
            trackingLog.cases,
            trackingLog.coolers,
            trackingLog.containers,
            trackingLog.totes
        };

        // Only non-null counts are included, joined by '&'. With boxes "3", totes "1" and the rest
        // null, the result is return_boxes=3&return_totes=1.
        for (int i = 0; i < return_types.length; i++) {
            if (return_values[i] != null) {
                if (sb.length() > 0) {
                    sb.append("&");
                }

                sb.append(return_types[i] + "=" + return_values[i]);
            }
        }

        // If no counts are set, returns stays null instead of becoming "".
        String returns = null;
        if (sb.length() > 0) {
            returns = sb.toString();
        }

        // A missing sprint id is sent as "", not as null.
        String sprint_id_str = "";
        if (trackingLog.sprint_id != null) {
            sprint_id_str = Long.toString(trackingLog.sprint_id);
        }

        processReturns(
            carrier,
            returns,
            trackingLog.products,
            vehicle_load_list_id,
            trackingLog.latitude,
            trackingLog.longitude,
            trackingLog.device_time,
            trackingLog.notes,
            trackingLog.address,
            trackingLog.address_1,
            trackingLog.address_2,
            trackingLog.city,
            trackingLog.state,
            trackingLog.postal_code,
            sprint_id_str,
            callback
        );
    }

    /**
     * Fifteen keys matched by position to fifteen values. Every value is passed through as given.
     */
    public final void processReturns(String carrier, String returns, String product_returns, String vehicle_load_list_id, String latitude, String longitude, String device_time, String notes, String address, String address_1, String address_2, String city, String state, String postal_code, String sprint_id, Callback<ProcessReturnsResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.PROCESS_RETURNS,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "carrier",
                "returns",
                "product_returns",
                "vehicle_load_list_id",
                "latitude",
                "longitude",
                "device_time",
                "notes",
                "address",
                "address_1",
                "address_2",
                "city",
                "state",
                "postal_code",
                "sprint_id"
            }, new String[] {
                carrier,
                returns,
                product_returns,
                vehicle_load_list_id,
                latitude,
                longitude,
                device_time,
                notes,
                address,
                address_1,
                address_2,
                city,
                state,
                postal_code,
                sprint_id
            }),
            new Callback<ProcessReturnsResponse>() {
                private WeakReference<Callback<ProcessReturnsResponse>> srcCbRef;

                public Callback setSourceCb(Callback<ProcessReturnsResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<ProcessReturnsResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<ProcessReturnsResponse> call, retrofit2.Response<ProcessReturnsResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<ProcessReturnsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<ProcessReturnsResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<ProcessReturnsResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends a single code, for which the server answers with late reason codes under action
     * get_reason_codes.
     */
    public final void getDsaLateReasonCodes(String code, Callback<GetDsaLateReasonCodesResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_DSA_LATE_REASON_CODES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "code"
            }, new String[] {
                code
            }),
            new Callback<GetDsaLateReasonCodesResponse>() {
                private WeakReference<Callback<GetDsaLateReasonCodesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetDsaLateReasonCodesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetDsaLateReasonCodesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetDsaLateReasonCodesResponse> call, retrofit2.Response<GetDsaLateReasonCodesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetDsaLateReasonCodesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetDsaLateReasonCodesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetDsaLateReasonCodesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * The joined ids are sent under the key barcodes, matching the grab_barcodes action that
     * processQueue uses. A null list sends "".
     */
    public final void transferDsaPackages(List<String> packages, String latitude, String longitude, String device_time, String user_name, Callback<TransferDsaPackagesResponse> callback) {
        StringBuilder sb = new StringBuilder("");

        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(pack);
            }
        }

        String package_ids = sb.toString();
        Log.d(TAG, "package_ids=" + package_ids);

        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.TRANSFER_DSA_PACKAGES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "barcodes",
                "latitude",
                "longitude",
                "device_time",
                "user_name"
            }, new String[] {
                package_ids,
                latitude,
                longitude,
                device_time,
                user_name
            }),
            new Callback<TransferDsaPackagesResponse>() {
                private WeakReference<Callback<TransferDsaPackagesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<TransferDsaPackagesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<TransferDsaPackagesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<TransferDsaPackagesResponse> call, retrofit2.Response<TransferDsaPackagesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<TransferDsaPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<TransferDsaPackagesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<TransferDsaPackagesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * The code value is fixed to ANTECH, so callers pass only the callback.
     */
    public final void getAntechPackageTypes(Callback<GetAntechPackageTypesResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_ANTECH_PACKAGE_TYPES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
               "code"
            }, new String[] {
               "ANTECH"
            }),
            new Callback<GetAntechPackageTypesResponse>() {
                private WeakReference<Callback<GetAntechPackageTypesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetAntechPackageTypesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetAntechPackageTypesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetAntechPackageTypesResponse> call, retrofit2.Response<GetAntechPackageTypesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetAntechPackageTypesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetAntechPackageTypesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetAntechPackageTypesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Nine fields, all strings, passed through unchanged and sent with action pickup_antech_data.
     */
    public final void pickupAntechData(String sprint_id, String package_id, String vehicle_load_list_id, String items, String flags, String latitude, String longitude, String contact_person, String device_time, Callback<PickupAntechResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.PICKUP_ANTECH_DATA,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "sprint_id",
                "package_id",
                "vehicle_load_list_id",
                "items",
                "flags",
                "latitude",
                "longitude",
                "contact_person",
                "device_time"
            }, new String[] {
                sprint_id,
                package_id,
                vehicle_load_list_id,
                items,
                flags,
                latitude,
                longitude,
                contact_person,
                device_time
            }),
            new Callback<PickupAntechResponse>() {
                private WeakReference<Callback<PickupAntechResponse>> srcCbRef;

                public Callback setSourceCb(Callback<PickupAntechResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<PickupAntechResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<PickupAntechResponse> call, retrofit2.Response<PickupAntechResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<PickupAntechResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<PickupAntechResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<PickupAntechResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends a package id and a proximity code. The reply uses the plain base response type.
     */
    public final void validateProximity(String package_id, String proximity_code, Callback<SprintDriveAPIBaseResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.VALIDATE_PROXIMITY,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "package_id",
                "proximity_code"
            }, new String[] {
                package_id,
                proximity_code
            }),
            new Callback<SprintDriveAPIBaseResponse>() {
                private WeakReference<Callback<SprintDriveAPIBaseResponse>> srcCbRef;

                public Callback setSourceCb(Callback<SprintDriveAPIBaseResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<SprintDriveAPIBaseResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<SprintDriveAPIBaseResponse> call, retrofit2.Response<SprintDriveAPIBaseResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends a package id with the current coordinates. It is answered with the plain base response
     * type, like validateProximity.
     */
    public final void setPackageProximity(String package_id, String latitude, String longitude, Callback<SprintDriveAPIBaseResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.SET_PACKAGE_PROXIMITY,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "package_id",
                "latitude",
                "longitude"
            }, new String[] {
                package_id,
                latitude,
                longitude
            }),
            new Callback<SprintDriveAPIBaseResponse>() {
                private WeakReference<Callback<SprintDriveAPIBaseResponse>> srcCbRef;

                public Callback setSourceCb(Callback<SprintDriveAPIBaseResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<SprintDriveAPIBaseResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<SprintDriveAPIBaseResponse> call, retrofit2.Response<SprintDriveAPIBaseResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<SprintDriveAPIBaseResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }

    /**
     * Sends driver, vehicle and load date. processQueue uses action show_antech_load_list.
     */
    public final void getAntechRoutes(String driver_id, String vehicle_id, String load_date, Callback<GetAntechRoutesResponse> callback) {
        enqueue(new SprintDriveAPIQueueItem(
            SprintDriveAPIQueueItemMethod.GET_ANTECH_ROUTES,
            SprintDriveAPIRequest.createSessionedMap(context, new String[] {
                "driver_id",
                "vehicle_id",
                "load_date"
            }, new String[] {
                driver_id,
                vehicle_id,
                load_date
            }),
            new Callback<GetAntechRoutesResponse>() {
                private WeakReference<Callback<GetAntechRoutesResponse>> srcCbRef;

                public Callback setSourceCb(Callback<GetAntechRoutesResponse> srcCb) {
                    this.srcCbRef = new WeakReference<Callback<GetAntechRoutesResponse>>(srcCb);
                    return this;
                }

                @Override
                public void onResponse(Call<GetAntechRoutesResponse> call, retrofit2.Response<GetAntechRoutesResponse> response) {
                    if (this.srcCbRef != null) {
                        Callback<GetAntechRoutesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onResponse(call, response);
                        }
                    }
                    processing = false;
                }

                @Override
                public void onFailure(Call<GetAntechRoutesResponse> call, Throwable t) {
                    if (this.srcCbRef != null) {
                        Callback<GetAntechRoutesResponse> srcCb = this.srcCbRef.get();
                        if (srcCb != null) {
                            srcCb.onFailure(call, t);
                        }
                    }
                    processing = false;
                }
            }.setSourceCb(callback)
        ));
    }
}
