/*
 * Wraps a Retrofit interface so each request goes out asynchronously, with typed arguments turned
 * into form fields or multipart parts. initRetrofit builds one OkHttpClient whose interceptor
 * times every exchange. When API logging is on in the app settings, the interceptor writes the
 * URL, request body, response body and duration to logcat and to the log service, with password
 * values masked. Two Retrofit proxies share that client: api uses the stored base URL and apiNode
 * uses the same URL on port 2000. Each public method fills parallel key and value arrays, passes
 * them to SprintDriveAPIRequest to build the sessioned parameters, and enqueues the call so the
 * caller's Callback gets the result. reset rebuilds both proxies from the current settings and
 * base URL.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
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
 * getInstance hands out one shared object, but the constructor is public, so other instances with
 * their own HTTP clients and proxies can also exist alongside it.
 */
public class SprintDriveAPIWrapper {
    /**
     * Tag for the Log.d lines below: the class's simple name.
     */
    private static final String TAG = SprintDriveAPIWrapper.class.getSimpleName();

    /**
     * Filled lazily by getInstance and never cleared in this class, so the Context given on the
     * first call stays bound to the shared wrapper for the life of the process.
     */
    private static SprintDriveAPIWrapper instance = null;

    /**
     * Creates the wrapper only on the first call. Later calls ignore their context argument and
     * return the same object. To pick up a new base URL or new settings, call reset on the
     * returned instance; calling getInstance again does not rebuild it.
     */
    public static final SprintDriveAPIWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new SprintDriveAPIWrapper(context);
        }
        return instance;
    }

    // Main API controller.
    private SprintDriveAPI api;

    //Node api
    private SprintDriveAPI apiNode;

    /**
     * Kept for the wrapper's whole life and read on every request, for settings, user data, the
     * API path and the log service.
     */
    private Context context;
    /**
     * Replaced on each initRetrofit. The interceptor reads isRecordApiLogValue from it on every
     * response, and createTrackingLogWithPackageId reads useBetaTracking from it to pick an
     * endpoint.
     */
    private AppSettingsModel appSettings;
    
    /**
     * Builds the client and proxies at once. The base URL must already be stored through
     * UserDataUtils, or no proxy is created and api stays null.
     */
    public SprintDriveAPIWrapper(Context context) {
        this.context = context;
        initRetrofit();
    }

    /**
     * Rebuilds the HTTP client and both proxies from current settings. Calls already enqueued
     * finish on the old client; only calls made after this return use the new base URL and
     * settings.
     */
    public void reset() {
        initRetrofit();
    }

    /**
     * Loads appSettings before building the client because the interceptor closes over the field,
     * not a local copy. A single OkHttpClient is then shared by both Retrofit instances, so timing
     * and logging cover calls from api and apiNode alike.
     */
    private void initRetrofit() {
        appSettings = AppSettingsModel.getInstance(context);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The start time is taken before proceed, so the logged took value covers
                        // sending the request and receiving the response headers. The body is
                        // streamed afterwards, so the time spent reading it is not included.
                        long startTime = System.currentTimeMillis();

                        Request original = chain.request();
                        // The request is passed on unchanged; request is only a second name for
                        // original.
                        Request request = original;

                        Response response = chain.proceed(request);
                        long endTime = System.currentTimeMillis();

                        // The setting is checked only after the response has arrived. When logging
                        // is off, no request body is copied and no response body is peeked, and
                        // the response is returned untouched.
                        if (appSettings.isRecordApiLogValue()) {
                            String urlStr = request.url().toString();

                            ApiLogData apiLogData = new ApiLogData();
                            apiLogData.type = "API";
                            // Takes everything after the first '=' in the full URL. For a query
                            // a=b&c=d this gives b&c=d. If the URL has no '=' at all, indexOf
                            // returns -1, the start index becomes 0, and the whole URL is kept.
                            apiLogData.action = urlStr.substring(urlStr.indexOf("=") + 1);
                            // passwords are masked before the message is logged
                            apiLogData.message = ("url = " + request.url() +
                                                 "\n\nrequest = " + this.stringifyRequestBody(request) +
                                                 "\n\nresponse = " + this.stringifyResponseBody(response) +
                                                 "\n\ntook = " + (endTime - startTime) + "\n")
                                                 .replaceAll("password=[^&\\s]*", "password=***");
                            apiLogData.build_number = AppInfoUtils.getAppInfoData(context).build;
                            // The default stays in place when UserDataUtils returns no stored
                            // user, so the field is never left unset.
                            apiLogData.username = "N/A";
                            // user name
                            UserData userData = UserDataUtils.getUserData(context);
                            if (userData != null) {
                                apiLogData.username = userData.username;
                            }

                            // Logcat and LogService.appendApiLog both receive the message after
                            // the password replacement above, not the raw text.
                            Log.d(TAG, apiLogData.message);
                            LogService.getInstance(context).appendApiLog(apiLogData.message);
                        }

                        // The original response goes back to Retrofit. The peek in
                        // stringifyResponseBody leaves its body unread, so Retrofit can still
                        // convert it.
                        return response;
                    }

                    // Rebuilds the request with newBuilder, writes its body into an in-memory okio
                    // Buffer and decodes it as UTF-8. For form posts this yields the encoded
                    // key=value text that the password regex matches. For multipart uploads the
                    // whole file content is written into the buffer as well.
                    private String stringifyRequestBody(Request request) {
                        // With no request there is nothing to print, so the log shows an empty
                        // request section.
                        if (request == null) {
                            return "";
                        }

                        try {
                            final Request copy = request.newBuilder().build();
                            final Buffer buffer = new Buffer();
                            // A request without a body has body() null; the call then lands in the
                            // NullPointerException branch and an empty string is logged.
                            copy.body().writeTo(buffer);
                            return buffer.readUtf8();
                        } catch (final IOException e) {
                            return "";
                        } catch (final NullPointerException ex) {
                            return "";
                        }
                    }

                    // Reads at most Content-Length bytes from the response without consuming it. A
                    // missing header defaults to "0", which peeks nothing and returns an empty
                    // string. A header of 120 on a 120-byte body returns all 120 bytes as text.
                    private String stringifyResponseBody(Response response) {
                        String contentLength = response.header("Content-Length", "0");
                        int lengthWanted = 0;
                        try {
                            lengthWanted = Integer.parseInt(contentLength);
                            // peekBody buffers its own copy of up to lengthWanted bytes. The
                            // stream Retrofit reads later still starts at the first byte of the
                            // body.
                            return response.peekBody(lengthWanted).string();
                        } catch (NumberFormatException ex) {
                            // A non-numeric Content-Length is printed to stderr and the response
                            // section of the log is left empty.
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        return "";
                    }
                })
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // An empty base URL skips the whole block, so neither proxy is replaced.
        String base_url = UserDataUtils.getBaseUrl(context);
        if (base_url.length() > 0) {
            // Retrofit requires the base URL to end in '/' and throws IllegalArgumentException
            // otherwise. GsonConverterFactory maps the JSON responses onto the response classes
            // named in each Callback.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base_url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
            api = retrofit.create(SprintDriveAPI.class);

            // HttpUrl.get parses the same base URL, and only its port is replaced with 2000;
            // scheme, host and path are kept. A malformed URL makes HttpUrl.get throw
            // IllegalArgumentException before any proxy is created.
            retrofit = new Retrofit.Builder()
                    .baseUrl(okhttp3.HttpUrl.get(base_url).newBuilder().port(2000).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
            apiNode = retrofit.create(SprintDriveAPI.class);
        }
    }
    
    /**
     * This is the only request built with createMap instead of createSessionedMap. It passes the
     * API path and the action login_driver_v2 to loginDriver2. The password travels in the form
     * body, and the interceptor masks it before logging.
     */
    public final void loginDriver(String user_name, String password, Callback<LoginDriverResponse> callback) {
        String[] keys = {"user_name", "password"};
        String[] values = {user_name, password};
        Map<String, String> params = SprintDriveAPIRequest.createMap(keys, values);
        Call<LoginDriverResponse> loginDriverResponseCall = api.loginDriver2(AppStateUtils.getApiPath(context), "login_driver_v2", params);
        loginDriverResponseCall.enqueue(callback);
    }
    
    /**
     * Both arrays are empty, so the request carries only what createSessionedMap adds by itself.
     */
    public final void getPackageTrackingLogTypes(Callback<GetPackageTrackingLogTypesResponse> callback) {
        String[] keys = {};
        String[] values = {};
        Call<GetPackageTrackingLogTypesResponse> getPackageTrackingLogTypesResponseCall = api.getPackageTrackingLogTypes(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getPackageTrackingLogTypesResponseCall.enqueue(callback);
    }

    /**
     * Long.toString unboxes operating_location_id, so the argument must be non-null.
     */
    public final void getDeliveryNotes(Long operating_location_id, Callback<GetDeliveryNotesResponse> callback) {
        String[] keys = {"operating_location_id"};
        String[] values = {Long.toString(operating_location_id)};
        Call<GetDeliveryNotesResponse> getDeliveryNotesCall = api.getDeliveryNotes(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getDeliveryNotesCall.enqueue(callback);
    }

    /**
     * Sends one field, driver_id. Like the other Long arguments here, it is unboxed and must be
     * non-null.
     */
    public final void getDriverProfile(Long driver_id, Callback<GetDriverProfileResponse> callback) {
        String[] keys = {"driver_id"};
        String[] values = {Long.toString(driver_id)};
        Call<GetDriverProfileResponse> getDriverProfileCall = api.getDriverProfile(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getDriverProfileCall.enqueue(callback);

    }

    /**
     * Sends no fields of its own; the base response type carries the answer.
     */
    public final void isClockedIn(Callback<SprintDriveAPIBaseResponse> callback) {
        String[] keys = {};
        String[] values = {};
        Call<SprintDriveAPIBaseResponse> isClockedInCall = api.isClockedIn(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        isClockedInCall.enqueue(callback);
    }

    /**
     * Sends driver_id alone; the same unboxing rule applies to it.
     */
    public final void isCheckedOut(Long driver_id, Callback<IsCheckedOutResponse> callback) {
        String[] keys = {"driver_id"};
        String[] values = {Long.toString(driver_id)};
        Call<IsCheckedOutResponse> isCheckedOutCall = api.isCheckedOut(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        isCheckedOutCall.enqueue(callback);

    }

    /**
     * Sends one field, vehicle_id, which must be non-null for Long.toString.
     */
    public final void getVehicleProfile(Long vehicle_id, Callback<GetVehicleProfileResponse> callback) {
        String[] keys = {"vehicle_id"};
        String[] values = {Long.toString(vehicle_id)};
        Call<GetVehicleProfileResponse> getVehicleProfileCall = api.getVehicleProfile(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getVehicleProfileCall.enqueue(callback);
    }

    /**
     * Same shape as getDeliveryNotes: one operating_location_id field, sent to the addons
     * endpoint.
     */
    public final void getAddons(Long operating_location_id, Callback<GetAddonsResponse> callback) {
        String[] keys = {"operating_location_id"};
        String[] values = {Long.toString(operating_location_id)};
        Call<GetAddonsResponse> getAddonsCall = api.getAddons(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getAddonsCall.enqueue(callback);
    }

    /**
     * No parameter map is built or passed here, so nothing from createSessionedMap is attached to
     * this request.
     */
    public final void getOperatingLocations(Callback<GetOperatingLocationsResponse> callback) {
        Call<GetOperatingLocationsResponse> getOperatingLocationsCall = api.getOperatingLocations();
        getOperatingLocationsCall.enqueue(callback);
    }

    /**
     * Double.toString turns the coordinates into text, so 40.5 becomes "40.5" and a very small
     * value such as 0.00001 becomes "1.0E-5". Both arguments are unboxed and must be non-null.
     */
    public final void clockIn(Double latitude, Double longitude, Callback<SprintDriveAPIBaseResponse> callback) {
        String[] keys = {"latitude", "longitude"};
        String[] values = {Double.toString(latitude), Double.toString(longitude)};
        Call<SprintDriveAPIBaseResponse> clockInCall = api.clockIn(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        clockInCall.enqueue(callback);
    }

    /**
     * Same parameter shape and rules as clockIn, sent to the clock-out endpoint.
     */
    public final void clockOut(Double latitude, Double longitude, Callback<SprintDriveAPIBaseResponse> callback) {
        String[] keys = {"latitude", "longitude"};
        String[] values = {Double.toString(latitude), Double.toString(longitude)};
        Call<SprintDriveAPIBaseResponse> clockOutCall = api.clockOut(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        clockOutCall.enqueue(callback);
    }

    /**
     * Sends no fields of its own. It passes the API path and the action get_vehicle_list, the form
     * used by most of the later methods.
     */
    public final void getVehicleList(Callback<GetVehicleListResponse> callback) {
        String[] keys = {};
        String[] values = {};
        Call<GetVehicleListResponse> getVehicleListCall = api.getVehicleList(AppStateUtils.getApiPath(context),
                "get_vehicle_list", SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getVehicleListCall.enqueue(callback);
    }

    /**
     * Keys and values are paired by index, so the four arrays entries must stay in the same order.
     * The three Long arguments are unboxed and must be non-null; vehicle_notes is passed as given.
     */
    public final void checkInVehicle(Long driver_id, Long vehicle_id, Long mileage, String vehicle_notes, Callback<CheckInVehicleResponse> callback) {
        String[] keys = {"driver_id", "vehicle_id", "mileage", "vehicle_notes"};
        String[] values = {Long.toString(driver_id),
                Long.toString(vehicle_id),
                Long.toString(mileage),
                vehicle_notes};
        Call<CheckInVehicleResponse> checkInVehicleCall = api.checkInVehicle(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        checkInVehicleCall.enqueue(callback);
    }

    /**
     * Same four fields and the same rules as checkInVehicle, sent to the check-out endpoint.
     */
    public final void checkOutVehicle(Long driver_id, Long vehicle_id, Long mileage, String vehicle_notes, Callback<CheckOutVehicleResponse> callback) {
        String[] keys = {"driver_id", "vehicle_id", "mileage", "vehicle_notes"};
        String[] values = {Long.toString(driver_id),
                Long.toString(vehicle_id),
                Long.toString(mileage),
                vehicle_notes};
        Call<CheckOutVehicleResponse> checkOutVehicleCall = api.checkOutVehicle(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        checkOutVehicleCall.enqueue(callback);
    }

    /**
     * Blank coordinates are replaced by "0". Only when both strings are non-empty are they sent as
     * given; if latitude is "12.3" and longitude is "", both go out as "0". Null strings are not
     * handled, because length() is called on them.
     */
    public final void expressPickupTrackingId(String tracking_identifier, String latitude, String longitude, Callback<ExpressPickupResponse> callback) {
        String l_latitude = "0";
        String l_longitude = "0";
        if ((latitude.length() > 0) && (longitude.length() > 0)) {
            l_latitude = new String(latitude);
            l_longitude = new String(longitude);
        }

        Call<ExpressPickupResponse> expressPickupCall = api.expressPickup(SprintDriveAPIRequest.createSessionedMap(context, new String[] {"tracking_identifier", "latitude", "longitude"},
                                                                                                                    new String[] {tracking_identifier, l_latitude, l_longitude}));
        expressPickupCall.enqueue(callback);
    }

    /**
     * Converts a stored tracking-log model into form fields. It always uses the v2 tracking
     * endpoint, whereas createTrackingLogWithPackageId can switch to the beta one.
     */
    public final void sendTrackingLog(PackageTrackingLogModel trackingLog, Callback<CreateTrackingLogResponse> callback) {
        String current_speed = null;
        // current_speed is the only optional number. A null speed stays a null value rather than
        // being unboxed. package_id and package_tracking_log_type_id are unboxed without a check,
        // so they must be set.
        if (trackingLog.current_speed != null) {
            current_speed = Long.toString(trackingLog.current_speed);
        }
        
        // Fifteen keys paired with fifteen values by position. Adding a field means inserting it
        // at the same index in both arrays, or every later value shifts onto the wrong key.
        String[] keys = { "package_id", "current_speed", "package_tracking_log_type_id", "latitude", "longitude", "notes", "rfid_tag_code", "device_time",
                "boxes", "cases", "coolers", "containers", "totes", "products", "quantity" };
        String[] values = { 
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
            trackingLog.quantity };
        Call<CreateTrackingLogResponse> createTrackingLogCall = api.createTrackingLog(AppStateUtils.getApiPath(context), "create_tracking_log_v2", SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        createTrackingLogCall.enqueue(callback);
    }

    /**
     * Takes every field as text and forwards it unchanged. It adds the address fields that
     * sendTrackingLog does not send.
     */
    public final void createTrackingLogWithPackageId(String package_id, String current_speed, String package_tracking_log_type_id, String latitude, String longitude
                , String notes, String rfid_tag_code, String device_time
                , String address_1, String address_2, String city, String state, String postal_code
                , Callback<CreateTrackingLogResponse> callback) {
        // Thirteen keys, matched by position to the thirteen values below; the trailing commas do
        // not add an element.
        String keys[] = {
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
            "postal_code",
        };        
        String values[] = {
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
            postal_code,
        };
        // The endpoint is chosen on each call from the appSettings object loaded by the last
        // initRetrofit. Both branches send the same thirteen fields; only the interface method
        // differs.
        if (appSettings.useBetaTracking()){
            Call<CreateTrackingLogResponse> createTrackingLogBetaCall = api.createTrackingLogBeta(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
            createTrackingLogBetaCall.enqueue(callback);
        } else {
            Call<CreateTrackingLogResponse> createTrackingLogCall = api.createTrackingLog(AppStateUtils.getApiPath(context), "create_tracking_log_v2", SprintDriveAPIRequest.createSessionedMap(context, keys, values));
            createTrackingLogCall.enqueue(callback);
        }
    }
    
    /**
     * Sends the vehicle, driver and load-list ids with the action set_load_list through the API
     * path.
     */
    public final void assignLoadList(String vehicle_id, String driver_id, String vehicle_load_list_id, Callback<AssignLoadListResponse> callback) {
        Call<AssignLoadListResponse> assignLoadListCall = api.assignLoadList(AppStateUtils.getApiPath(context), "set_load_list", 
            SprintDriveAPIRequest.createSessionedMap(context, 
                    new String[] { "vehicle_id", "driver_id", "vehicle_load_list_id"}, 
                    new String[] { vehicle_id, driver_id, vehicle_load_list_id }));
        assignLoadListCall.enqueue(callback);
    }
    
    /**
     * Same path form as assignLoadList with the action get_load_list_v5; it sends only the vehicle
     * and driver ids.
     */
    public final void getLoadList(String vehicle_id, String driver_id, Callback<GetLoadListResponse> callback) {
        Call<GetLoadListResponse> getLoadListCall = api.getLoadList(AppStateUtils.getApiPath(context), "get_load_list_v5", 
            SprintDriveAPIRequest.createSessionedMap(context, 
                    new String[] { "vehicle_id", "driver_id" }, 
                    new String[] { vehicle_id, driver_id }));
        getLoadListCall.enqueue(callback);
    }
    
    /**
     * Sends the same three ids as assignLoadList, through an interface method that takes only the
     * parameter map.
     */
    public final void completeLoadList(String vehicle_id, String driver_id, String vehicle_load_list_id, Callback<CompleteLoadListResponse> callback) {
        Call<CompleteLoadListResponse> completeLoadListCall = api.completeLoadList(SprintDriveAPIRequest.createSessionedMap(context, 
           new String[] { "vehicle_id", "driver_id", "vehicle_load_list_id"}, 
            new String[] { vehicle_id, driver_id, vehicle_load_list_id }));
        completeLoadListCall.enqueue(callback);
    }
    
    /**
     * Same three fields as completeLoadList, sent to the close endpoint.
     */
    public final void closeLoadList(String vehicle_id, String driver_id, String vehicle_load_list_id, Callback<CloseLoadListResponse> callback) {
        Call<CloseLoadListResponse> closeLoadListCall = api.closeLoadList(SprintDriveAPIRequest.createSessionedMap(context, 
           new String[] { "vehicle_id", "driver_id", "vehicle_load_list_id"}, 
            new String[] { vehicle_id, driver_id, vehicle_load_list_id }));
        closeLoadListCall.enqueue(callback);
    }
    
    /**
     * Uploads one image file tagged with the signature attachment type, using the multipart action
     * add_sprint_image_v2.
     */
    public final void uploadSprintSignature(String sprint_id, String filePath, Callback<AddSprintImageResponse> callback) {
        Log.d(TAG, "uploadSprintSignature sprint_id=" + sprint_id + ", filePath=" + filePath);

        File photoFile = new File(filePath);
        // This check only decides whether the second log line appears; the file part is built
        // either way.
        if (photoFile.exists()) {
            Log.d(TAG, "uploadSprintSignature file found... " + photoFile.getName());
        }
        // The three parts go through createSessionedMultiformMap, and its returned list is what
        // gets sent. image_file uses the file's own name and a fixed image/jpeg type whatever the
        // file holds.
        List<MultipartBody.Part> params = SprintDriveAPIRequest.createSessionedMultiformMap(context, new MultipartBody.Part[]{
                MultipartBody.Part.createFormData("sprint_id", sprint_id),
                MultipartBody.Part.createFormData("image_description", AttachmentTypes.SIGNATURE.getValue()),
                MultipartBody.Part.createFormData("image_file", photoFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photoFile))
        });
        Call<AddSprintImageResponse> addSprintImageCall = api.addSprintImage(AppStateUtils.getApiPath(context), "add_sprint_image_v2", params);
        addSprintImageCall.enqueue(callback);
    }

    /**
     * Identical to uploadSprintSignature except that image_description carries the value of
     * AttachmentTypes.PHOTO.
     */
    public final void uploadSprintPhoto(String sprint_id, String filePath, Callback<AddSprintImageResponse> callback) {
        Log.d(TAG, "uploadSprintPhoto sprint_id=" + sprint_id + ", filePath=" + filePath);

        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            Log.d(TAG, "uploadSprintPhoto file found... " + photoFile.getName());
        }
        List<MultipartBody.Part> params = SprintDriveAPIRequest.createSessionedMultiformMap(context, new MultipartBody.Part[]{
                MultipartBody.Part.createFormData("sprint_id", sprint_id),
                MultipartBody.Part.createFormData("image_description", AttachmentTypes.PHOTO.getValue()),
                MultipartBody.Part.createFormData("image_file", photoFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photoFile))
        });
        Call<AddSprintImageResponse> addSprintImageCall = api.addSprintImage(AppStateUtils.getApiPath(context), "add_sprint_image_v2", params);
        addSprintImageCall.enqueue(callback);
    }

    /**
     * Generalises the two upload methods: the caller supplies the description and a flags string,
     * and both become extra form parts in front of the standard sprint_id, image_description and
     * image_file parts.
     */
    public final void uploadAttachment(String sprint_id, String filePath, String description, String flags, Callback<AddSprintImageResponse> callback) {
        Log.d(TAG, "uploadAttachment sprint_id=" + sprint_id + ", filePath=" + filePath + ", description=" + description + ", flags=" + flags);

        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            Log.d(TAG, "uploadAttachment file found... " + photoFile.getName());
        }
        
        List<MultipartBody.Part> multiParts = new ArrayList<>();
        // flags, given as "key=value" pairs separated by commas
        if (flags.length() > 0) {
            // Each comma-separated entry is split on '=', and its first two pieces become the
            // part's name and value. "a=1,b=2" adds parts a=1 and b=2, and "a=1=x" keeps only a=1.
            // A null flags string is not handled, because length() is called first.
            String[] arr = flags.split(",");
            for (String s : arr) {
                String[] temp = s.split("=");
                String key = temp[0];
                String val = temp[1];
                multiParts.add(MultipartBody.Part.createFormData(key, val));
                 
            }
        }
        // The fixed fields are appended after the flag parts. A flag named sprint_id therefore
        // ends up as a second part with the same name in the body.
        multiParts.add(MultipartBody.Part.createFormData("sprint_id", sprint_id));
        multiParts.add(MultipartBody.Part.createFormData("image_description", description));
        multiParts.add(MultipartBody.Part.createFormData("image_file", photoFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photoFile)));
        // Uses the list overload of createSessionedMultiformMap and replaces multiParts with the
        // list it returns.
        multiParts = SprintDriveAPIRequest.createSessionedMultiformMap(context, multiParts);
        Call<AddSprintImageResponse> addSprintImageCall = api.addSprintImage(AppStateUtils.getApiPath(context), "add_sprint_image_v2", multiParts);
        addSprintImageCall.enqueue(callback);
    }

    /**
     * Sends a load list's package order as indexed form fields, after the three id fields. The
     * order of the packages list becomes the sequence order.
     */
    public final void updateLoadList(String driver_id, String vehicle_id, String vehicle_load_list_id, List<PackageDataModel> packages, Callback<UpdateLoadListResponse> callback) {
        List<String> paramKeys = new ArrayList<>();
        List<String> paramValues = new ArrayList<>();
        
        paramKeys.add("driver_id");
        paramValues.add(driver_id);
        paramKeys.add("vehicle_id");
        paramValues.add(vehicle_id);
        paramKeys.add("vehicle_load_list_id");
        paramValues.add(vehicle_load_list_id);

        PackageDataModel pack; 
        
        String key = "";
        String value = "";
        // each package gets its content id and a 1-based sequence number
        for (int i = 0; i < packages.size(); i++) {
            pack = packages.get(i);
            Log.d(TAG, "package_id=" + pack.package_id);
            // For two packages with content ids 31 and 44, this produces
            // vehicle_load_list_contents[0][vehicle_load_list_content_id]=31,
            // [0][sequence_number]=1, [1][vehicle_load_list_content_id]=44 and
            // [1][sequence_number]=2.
            key = "vehicle_load_list_contents[" + i + "][vehicle_load_list_content_id]";
            // vehicle_load_list_content_id is unboxed here and must be set on every package.
            value = Long.toString(pack.vehicle_load_list_content_id);
            Log.d(TAG, key + "=" + value);
            paramKeys.add(key);
            paramValues.add(value);
            
            key = "vehicle_load_list_contents[" + i + "][sequence_number]";
            value = Integer.toString(i + 1);
            Log.d(TAG, key + "=" + value);
            paramKeys.add(key);
            paramValues.add(value);
        }
        // Both lists grow in step, so index i still pairs a key with its value once they are
        // copied into the presized arrays that createSessionedMap takes.
        String[] keys = new String[paramKeys.size()];
        keys = paramKeys.toArray(keys);
        String[] values = new String[paramValues.size()];
        values = paramValues.toArray(values);
        Call<UpdateLoadListResponse> updateLoadListCall = api.updateLoadList(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        updateLoadListCall.enqueue(callback);
    }
    
    /**
     * Sends package_id alone; it is unboxed and must be non-null.
     */
    public final void getSprintDetails(Long package_id, Callback<GetSprintDetailsResponse> callback) {
        String[] keys = {"package_id"};
        String[] values = {Long.toString(package_id)};
        Call<GetSprintDetailsResponse> getSprintDetailsCall = api.getSprintDetails(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        getSprintDetailsCall.enqueue(callback);
    }
    
    /**
     * Splits one UTC timestamp into local date and time fields before sending the incident as form
     * fields.
     */
    public final void createIncidentReport(String vehicle_id, String driver_id, String description, String driver_description, String timestamp, Callback<CreateIncidentReportResponse> callback) {
        // The timestamp is read as UTC with pattern yyyy-MM-dd HH:mm:ss, then formatted in the
        // device's default time zone. With a UTC+2 device, 14:05:00 gives an incident_time of
        // 02:05 in the afternoon with the day-period marker appended. A UTC time of 23:30 gives an
        // incident_date one day later.
        long dateMillis = DateUtils.dateStringToMillis(TimeZone.getTimeZone("UTC"), timestamp, "yyyy-MM-dd HH:mm:ss");
        String incident_date = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "yyyy-MM-dd");
        String incident_time = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "hh:mmaaa");
        String[] keys = {"vehicle_id", "driver_id", "description", "driver_description", "incident_date", "incident_time"};
        String[] values = {vehicle_id, driver_id, description, driver_description, incident_date, incident_time};
        Call<CreateIncidentReportResponse> createIncidentReportCall = api.createIncidentReport(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        createIncidentReportCall.enqueue(callback);        
    }

    /**
     * Same date and time conversion as createIncidentReport, but every field is sent as a
     * multipart part together with a JPEG image.
     */
    public final void createIncidentReportWithImage(String vehicle_id, String driver_id, String description, String driver_description, String timestamp, String image_file, Callback<CreateIncidentReportResponse> callback) {
        long dateMillis = DateUtils.dateStringToMillis(TimeZone.getTimeZone("UTC"), timestamp, "yyyy-MM-dd HH:mm:ss");
        String incident_date = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "yyyy-MM-dd");
        String incident_time = DateUtils.millisDateToString(TimeZone.getDefault(), dateMillis, "hh:mmaaa");
        
        File photoFile = new File(image_file);
        // The existence check only affects this log line; the image part is created regardless.
        if (photoFile.exists()) {
            Log.d(TAG, "uploadSprintSignature file found... " + photoFile.getName());
        }
        List<MultipartBody.Part> params = SprintDriveAPIRequest.createSessionedMultiformMap(context, new MultipartBody.Part[]{
                MultipartBody.Part.createFormData("vehicle_id", vehicle_id),
                MultipartBody.Part.createFormData("driver_id", driver_id),
                MultipartBody.Part.createFormData("description", description),
                MultipartBody.Part.createFormData("driver_description", driver_description),
                MultipartBody.Part.createFormData("incident_date", incident_date),
                MultipartBody.Part.createFormData("incident_time", incident_time),
                MultipartBody.Part.createFormData("image_file", photoFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photoFile))
        });
        // This interface method takes only the parts list, with no API path or action argument.
        Call<CreateIncidentReportResponse> createIncidentReportWithImageCall = api.createIncidentReportWithImage(params);
        createIncidentReportWithImageCall.enqueue(callback);
    }
    
    /**
     * Reports bad directions as a tracking-log entry, with the type id read from the local
     * database instead of passed in.
     */
    public final void sendInvalidDirections(Long package_id, String latitude, String longitude, String comment, Callback<InvalidDirectionsResponse> callback) {
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        // The table maps tracking-log type codes to ids as stored locally; it must have been
        // filled, for example from getPackageTrackingLogTypes, for the lookup below to find
        // anything.
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // Looks up the id under the string value of TrackingLogType.INVALID_DIRECTIONS. If that
        // code is absent, Hashtable.get returns null and the field is sent with a null value.
        String invalid_directions = trackingLogTypes.get(TrackingLogType.INVALID_DIRECTIONS.getValue());
        String[] keys = {"package_id", "package_tracking_log_type_id", "latitude", "longitude", "comment"};
        String[] values = {Long.toString(package_id), invalid_directions, latitude, longitude, comment};
        Call<InvalidDirectionsResponse> sendInvalidDirectionsCall = api.sendInvalidDirections(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        sendInvalidDirectionsCall.enqueue(callback);
    }
    
    /**
     * Only vehicle_id is converted; it is unboxed, so it must be set. The other fields are already
     * text on the model and go out as they are.
     */
    public final void createVehicleLocationLog(VehicleLocationModel vehicleLocation, Callback<CreateVehicleLocationLogResponse> callback) {
        String[] keys = {"vehicle_id", "latitude", "longitude", "current_speed", "vehicle_load_list_id"};
        String[] values = {Long.toString(vehicleLocation.vehicle_id), vehicleLocation.latitude, vehicleLocation.longitude, vehicleLocation.current_speed, vehicleLocation.vehicle_load_list_id};
        Call<CreateVehicleLocationLogResponse> createVehicleLocationLogCall = api.createVehicleLocationLog(SprintDriveAPIRequest.createSessionedMap(context, keys, values));
        createVehicleLocationLogCall.enqueue(callback);
    }

    /**
     * Sends one load-list id with the action get_offer_load_list_details through the API path.
     */
    public final void getOfferLoadListDetails(String vehicle_load_list_id, Callback<GetOfferLoadListDetailsResponse> callback) {
        Call<GetOfferLoadListDetailsResponse> getOfferLoadListDetailsCall = api.getOfferLoadListDetails(AppStateUtils.getApiPath(context), 
                                                                        "get_offer_load_list_details",
                                                                        SprintDriveAPIRequest.createSessionedMap(context, 
                                                                                new String[] { "vehicle_load_list_id" }, 
                                                                                new String[] { vehicle_load_list_id }));
        getOfferLoadListDetailsCall.enqueue(callback);
    }

    /**
     * Same single-field shape as getOfferLoadListDetails, with the action
     * notify_accepted_loadlist.
     */
    public final void notifyAcceptedLoadList(String vehicle_load_list_id, Callback<NotifyAcceptedLoadListResponse> callback) {
        Call<NotifyAcceptedLoadListResponse> notifyAcceptedLoadListCall = api.notifyAcceptedLoadList(AppStateUtils.getApiPath(context), 
                                                                        "notify_accepted_loadlist",
                                                                        SprintDriveAPIRequest.createSessionedMap(context, 
                                                                                new String[] { "vehicle_load_list_id" }, 
                                                                                new String[] { vehicle_load_list_id }));
        notifyAcceptedLoadListCall.enqueue(callback);
    }

    /**
     * Sends driver, vehicle, load-list and sprint ids to the removal endpoint, which takes only
     * the parameter map.
     */
    public final void removeFromLoadList(String driver_id, String vehicle_id, String vehicle_load_list_id, String sprint_id, Callback<RemoveFromLoadListResponse> callback) {
        Call<RemoveFromLoadListResponse> removeFromLoadListCall = api.removeFromLoadList(SprintDriveAPIRequest.createSessionedMap(context, 
                                                                        new String[] { "driver_id", "vehicle_id", "vehicle_load_list_id", "sprint_id" }, 
                                                                        new String[] { driver_id, vehicle_id, vehicle_load_list_id, sprint_id }));
        removeFromLoadListCall.enqueue(callback);
    }

    /**
     * Goes through apiNode, so the request reaches the same host on port 2000. It throws if
     * apiNode was never built because the base URL was empty.
     */
    public final void getAssociatePackages(String driver_id, String delivery_date, String operating_location_id, Callback<GetAssociatePackagesResponse> callback) {
        Log.d(TAG, "getAssociatePackages driver_id=" + driver_id + ", delivery_date=" + delivery_date + ", operating_location_id=" + operating_location_id);
        Call<GetAssociatePackagesResponse> getAssociatePackagesCall = apiNode.getAssociatePackages(SprintDriveAPIRequest.createSessionedMap(context, 
                new String[] { "driver_id", "delivery_date", "operating_location_id" }, 
                new String[] { driver_id, delivery_date, operating_location_id }));
        getAssociatePackagesCall.enqueue(callback);
    }

    /**
     * Sends a new load list to the port-2000 proxy, with every package id folded into one
     * package_id field.
     */
    public final void createAssociateLoadList(String driver_id, String vehicle_id, String load_date, 
            String operating_location_id, List<AssociatePackageDataModel> packages, Callback<CreateAssociateLoadListResponse> callback) {
        // format => create comma separated values of package id
        AssociatePackageDataModel pack;
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < packages.size(); i++) {
            pack = packages.get(i);
            // The separator is added only once something is already in the builder, so ids 7 and
            // 12 become "7,12", one id gives no comma, and an empty list sends an empty string.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(Long.toString(pack.package_id));
        }
        Log.d(TAG, "createAssociateLoadList driver_id=" + driver_id + ", load_date=" + load_date + ", vehicle_id=" + vehicle_id + ", package_id=" + sb.toString() + ", operating_location_id=" + operating_location_id );
        // Uses apiNode like getAssociatePackages, so it depends on the port-2000 proxy having been
        // built.
        Call<CreateAssociateLoadListResponse> createAssociateLoadListCall = apiNode.createAssociateLoadList(SprintDriveAPIRequest.createSessionedMap(context, 
                new String[] { "driver_id", "vehicle_id", "load_date", "package_id", "operating_location_id" }, 
                new String[] { driver_id, vehicle_id, load_date, sb.toString(), operating_location_id }));
        createAssociateLoadListCall.enqueue(callback);        
    }
    
    /**
     * Joins package ids the same way as createAssociateLoadList but sends through api, with the
     * action transfer_load_list_packages_nd_v2 and the fields load_date, package_id and
     * operating_location_id.
     */
    public final void transferPackages(String vehicle_id, String load_date, String operating_location_id, List<AssociatePackageDataModel> packages, Callback<TransferPackagesResponse> callback) {
        // format => create comma separated values of package id
        AssociatePackageDataModel pack;
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < packages.size(); i++) {
            pack = packages.get(i);
            if (sb.length() > 0){
                sb.append(",");
            }
            sb.append(Long.toString(pack.package_id));
        }
        Log.d(TAG, "transferPackages load_date=" + load_date + ", vehicle_id=" + vehicle_id + ", package_id=" + sb.toString() + ", operating_location_id=" + operating_location_id );
        Call<TransferPackagesResponse> transferPackagesCall = api.transferPackages(AppStateUtils.getApiPath(context), "transfer_load_list_packages_nd_v2", 
                SprintDriveAPIRequest.createSessionedMap(context, 
                new String[] { "load_date", "package_id", "operating_location_id" }, 
                new String[] { load_date, sb.toString(), operating_location_id }));
        transferPackagesCall.enqueue(callback);
    }
    
    /**
     * A null list is treated like an empty one and sends an empty barcodes string. The action
     * comes from DispatchServer.FEDEX.
     */
    public final void dispatchFedExPackages(List<String> packages, Callback<DispatchFedExPackagesResponse> callback) {
        // format => create comma separated values of barcodes
        StringBuilder sb = new StringBuilder("");
        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pack);
            }
        }

        Call<DispatchFedExPackagesResponse> dispatchFedExPackagesCall = api.dispatchFedExPackages(AppStateUtils.getApiPath(context), DispatchServer.FEDEX.getAction(), 
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "barcodes" }, 
                                                                            new String[] { sb.toString() }));
        dispatchFedExPackagesCall.enqueue(callback);
    }

    /**
     * Same body, interface method and response type as dispatchFedExPackages; only the action,
     * taken from DispatchServer.DHL, differs.
     */
    public final void dispatchDhlPackages(List<String> packages, Callback<DispatchFedExPackagesResponse> callback) {
        // format => create comma separated values of barcodes
        StringBuilder sb = new StringBuilder("");
        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pack);
            }
        }

        Call<DispatchFedExPackagesResponse> dispatchDhlPackagesCall = api.dispatchFedExPackages(AppStateUtils.getApiPath(context), DispatchServer.DHL.getAction(),
                                                                        SprintDriveAPIRequest.createSessionedMap(context, 
                                                                        new String[] { "barcodes" }, 
                                                                        new String[] { sb.toString() }));
        dispatchDhlPackagesCall.enqueue(callback);
    }

    /**
     * Same again with the action from DispatchServer.BERGEN, so one interface method serves all
     * three carriers.
     */
    public final void dispatchBergenPackages(List<String> packages, Callback<DispatchFedExPackagesResponse> callback) {
        // format => create comma separated values of barcodes
        StringBuilder sb = new StringBuilder("");
        if (packages != null) {
            for (String pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pack);
            }
        }

        Call<DispatchFedExPackagesResponse> dispatchBergenPackagesCall = api.dispatchFedExPackages(AppStateUtils.getApiPath(context), DispatchServer.BERGEN.getAction(),
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "barcodes" }, 
                                                                            new String[] { sb.toString() }));
        dispatchBergenPackagesCall.enqueue(callback);
    }

    /**
     * Joins each item's package_id with commas into one package_ids field and sends it with the
     * action batch_pickup_packages. A null list sends an empty string.
     */
    public final void batchPickup(List<DispatchFedExPackagesItem> packages, Callback<BatchPickupResponse> callback) {
        // format => create comma separated values of package id
        StringBuilder sb = new StringBuilder("");
        if (packages != null) {
            for (DispatchFedExPackagesItem pack : packages) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pack.package_id);
            }
        }

        Call<BatchPickupResponse> batchPickupCall = api.batchPickup(AppStateUtils.getApiPath(context),
                                                                "batch_pickup_packages",
                                                                SprintDriveAPIRequest.createSessionedMap(context, 
                                                                new String[] { "package_ids" }, 
                                                                new String[] { sb.toString() }));
        batchPickupCall.enqueue(callback);
    }

    /**
     * Logs one tracking event for many packages at once. The shared type, coordinates and notes go
     * with a comma-joined package_ids field.
     */
    public final void batchCreateTrackingLog(String package_tracking_log_type_id, String latitude, String longitude, String notes,
                                            List<DispatchFedExPackagesItem> packages, Callback<BatchCreateTrackingLogResponse> callback) {
        // format => create comma separated values of package id
        StringBuilder sb = new StringBuilder("");
        if (packages != null) {
            for (DispatchFedExPackagesItem pack : packages) {
                String package_id = pack.package_id;
                // Items without an id are skipped before the separator check, so ids a, null, b
                // become "a,b" with no empty slot.
                if (package_id != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(package_id);
                }
            }
        }

        Call<BatchCreateTrackingLogResponse> batchCreateTrackingCall = api.batchCreateTrackingLog(AppStateUtils.getApiPath(context),
                                                                        "batch_create_tracking_log",
                                                                        SprintDriveAPIRequest.createSessionedMap(context, 
                                                                        new String[] { "package_tracking_log_type_id", "latitude", "longitude", "notes", "package_ids" }, 
                                                                        new String[] { package_tracking_log_type_id, latitude, longitude, notes, sb.toString() }));
        batchCreateTrackingCall.enqueue(callback);
    }

    /**
     * Sends the load-list id with the action get_completed_deliveries.
     */
    public final void getCompletedLoadList(String vehicle_load_list_id, Callback<GetCompletedDeliveriesResponse> callback) {
        Call<GetCompletedDeliveriesResponse> getCompletedDeliveriesCall = api.getCompletedDeliveries(AppStateUtils.getApiPath(context), 
                                                                            "get_completed_deliveries",
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "vehicle_load_list_id" }, 
                                                                            new String[] { vehicle_load_list_id }));
        getCompletedDeliveriesCall.enqueue(callback);
    }

    /**
     * Joins the barcodes with commas, a null list giving "". They are sent with the scan details
     * under the action validate_dsa_packages.
     */
    public final void dispatchDsaPackages(List<String> packages, String latitude, String longitude, String rfid_tag_code, String notes, String device_time, String user_name,
                                        Callback<DispatchFedExPackagesResponse> callback) {
        // format => create comma separated values of barcodes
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
        Call<DispatchFedExPackagesResponse> dispatchDsaPackagesCall = api.dispatchDsaPackages(AppStateUtils.getApiPath(context), "validate_dsa_packages",
                                                                        SprintDriveAPIRequest.createSessionedMap(context,
                                                                        new String[] { "barcodes", "latitude", "longitude", "rfid_tag_code", "notes", "device_time", "user_name" },
                                                                        new String[] { barcodes, latitude, longitude, rfid_tag_code, notes, device_time, user_name }));
        dispatchDsaPackagesCall.enqueue(callback);
    }

    /**
     * Converts a tracking-log model into the flat field set of the overload below, packing the
     * five container counts into one returns string.
     */
    public final void processReturns(String carrier, String vehicle_load_list_id, PackageTrackingLogModel trackingLog, Callback<ProcessReturnsResponse> callback) {
        StringBuilder sb = new StringBuilder("");
        String[] return_types = new String[] { "return_boxes", "return_cases", "return_coolers", "return_containers", "return_totes" };
        String[] return_values = new String[] { trackingLog.boxes, trackingLog.cases, trackingLog.coolers, trackingLog.containers, trackingLog.totes };

        // format => "return_x=value" pairs joined by '&'
        for (int i = 0; i < return_types.length; i++) {
            // Only counts that are set are included. Boxes "2", cases null and totes "1" give
            // "return_boxes=2&return_totes=1"; the '&' goes in only between entries.
            if (return_values[i] != null) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(return_types[i] + "=" + return_values[i]);
            }
        }
        // With no counts set at all, returns is sent as null rather than as an empty string.
        String returns = null;
        if (sb.length() > 0) {
            returns = sb.toString();
        }
        
        // A missing sprint id goes out as an empty string; the other fields are passed through as
        // stored, nulls included.
        String sprint_id_str = "";
        if (trackingLog.sprint_id != null) {
            sprint_id_str = Long.toString(trackingLog.sprint_id);
        }
        processReturns(carrier, 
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
                        callback);
    }

    /**
     * Sends fifteen text fields with the action process_returns. Keys and values are paired by
     * position, so both arrays must keep the same order.
     */
    public final void processReturns(String carrier, 
                                    String returns,
                                    String product_returns,
                                    String vehicle_load_list_id, 
                                    String latitude,
                                    String longitude,
                                    String device_time,
                                    String notes,
                                    String address,
                                    String address_1,
                                    String address_2,
                                    String city,
                                    String state,
                                    String postal_code,
                                    String sprint_id,
                                    Callback<ProcessReturnsResponse> callback ) {
        Call<ProcessReturnsResponse> processReturnsCall = api.processReturns(AppStateUtils.getApiPath(context), "process_returns",
                                                            SprintDriveAPIRequest.createSessionedMap(context,
                                                            new String[] { "carrier", "returns", "product_returns", "vehicle_load_list_id", "latitude", "longitude", "device_time", 
                                                                    "notes", "address", "address_1", "address_2", "city", "state", "postal_code", "sprint_id" },
                                                            new String[] { carrier, returns, product_returns, vehicle_load_list_id, latitude, longitude, device_time,
                                                                    notes, address, address_1, address_2, city, state, postal_code, sprint_id }));
        processReturnsCall.enqueue(callback);
    }

    /**
     * Sends the given code with the action get_reason_codes.
     */
    public final void getDsaLateReasonCodes(String code, Callback<GetDsaLateReasonCodesResponse> callback) {
        Call<GetDsaLateReasonCodesResponse> getDsaLateReasonCodesCall = api.getDsaLateReasonCodes(AppStateUtils.getApiPath(context), "get_reason_codes",
                                                                        SprintDriveAPIRequest.createSessionedMap(context,
                                                                        new String[] { "code" },
                                                                        new String[] { code }));
        getDsaLateReasonCodesCall.enqueue(callback);
    }

    /**
     * Joins the entries with commas, a null list giving "", and sends the result under the key
     * barcodes with the action grab_barcodes.
     */
    public final void transferDsaPackages(List<String> packages, String latitude, String longitude, String device_time, String user_name,
                                        Callback<TransferDsaPackagesResponse> callback) {
        // format => create comma separated values of package id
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
        Call<TransferDsaPackagesResponse> transferDsaPackagesCall = api.transferDsaPackages(AppStateUtils.getApiPath(context), "grab_barcodes",
                                                                            SprintDriveAPIRequest.createSessionedMap(context,
                                                                            new String[] { "barcodes", "latitude", "longitude", "device_time", "user_name" },
                                                                            new String[] { package_ids, latitude, longitude, device_time, user_name }));
        transferDsaPackagesCall.enqueue(callback);
    }

    /**
     * The code field is fixed to "ANTECH"; nothing is taken from the caller but the callback.
     */
    public final void getAntechPackageTypes(Callback<GetAntechPackageTypesResponse> callback) {
        Call<GetAntechPackageTypesResponse> getAntechPackageTypesCall = api.getAntechPackageTypes(AppStateUtils.getApiPath(context), "get_package_types_v2",
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "code" },
                                                                            new String[] { "ANTECH" }));
        getAntechPackageTypesCall.enqueue(callback);
    }
    
    /**
     * Forwards nine text fields unchanged with the action pickup_antech_data; items and flags are
     * sent exactly as the caller built them.
     */
    public final void pickupAntechData(String sprint_id, String package_id, String vehicle_load_list_id, String items, 
                                                String flags, String latitude, String longitude, String contact_person, String device_time,
                                                Callback<PickupAntechResponse> callback) {
        Call<PickupAntechResponse> pickupAntechResponseCall = api.pickupAntechData(AppStateUtils.getApiPath(context), "pickup_antech_data",
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "sprint_id", "package_id", "vehicle_load_list_id", 
                                                                                                "items", "flags",
                                                                                                "latitude", "longitude", "contact_person", "device_time" },
                                                                            new String[] { sprint_id, package_id, vehicle_load_list_id,
                                                                                                items, flags,
                                                                                                latitude, longitude, contact_person, device_time }));
        pickupAntechResponseCall.enqueue(callback);
    }

    /**
     * Sends the package id and the entered proximity code with the action validate_proximity; the
     * base response type carries the result.
     */
    public final void validateProximity(String package_id, String proximity_code, Callback<SprintDriveAPIBaseResponse> callback) {
        Call<SprintDriveAPIBaseResponse> validateProximityCall = api.validateProximityApi(AppStateUtils.getApiPath(context), "validate_proximity",
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "package_id", "proximity_code" },
                                                                            new String[] { package_id, proximity_code }));
        validateProximityCall.enqueue(callback);
    }

    /**
     * Records a package location through the action set_package_proximity, using the given
     * latitude and longitude text.
     */
    public final void setPackageProximity(String package_id, String latitude, String longitude, Callback<SprintDriveAPIBaseResponse> callback) {
        Call<SprintDriveAPIBaseResponse> setPackageProximityCall = api.setPackageProximity(AppStateUtils.getApiPath(context), "set_package_proximity",
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "package_id", "latitude", "longitude" },
                                                                            new String[] { package_id, latitude, longitude }));
        setPackageProximityCall.enqueue(callback);
    }

    /**
     * Sends driver_id and vehicle_id with the action show_antech_load_list and hands the response
     * to the given callback.
     */
    public final void getAntechRoutes(String driver_id, String vehicle_id, String load_date, Callback<GetAntechRoutesResponse> callback) {
        Call<GetAntechRoutesResponse> getAntechRoutesCall = api.getAntechRoutes(AppStateUtils.getApiPath(context), "show_antech_load_list",
                                                                            SprintDriveAPIRequest.createSessionedMap(context, 
                                                                            new String[] { "driver_id", "vehicle_id" },
                                                                            new String[] { driver_id, vehicle_id }));
        getAntechRoutesCall.enqueue(callback);
    }
}
