/*
 * Declares the Retrofit endpoints for the driver backend, where each method turns one server
 * action into a typed Call whose reply is read into a response class from this package. Most calls
 * post a form built by SprintDriveAPIRequest, whose maps carry the app codes and, for sessioned
 * maps, the session identifier. Two calls post multipart parts instead, and one is a plain GET. An
 * action is named in one of two ways: fixed in the annotation path as an action query, or supplied
 * at call time as an api_path segment plus an action query.
 */
package com.lantetor.sprintdrive.api;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Each fixed annotation path here starts with a slash, so Retrofit resolves it from the host root
 * of the base URL and drops any path the base URL holds.
 */
public interface SprintDriveAPI {
    /* Login Calls */
    @FormUrlEncoded
    @POST("/api.php?action=login_driver")
    Call<LoginDriverResponse> loginDriver(@FieldMap Map<String, String> parameters);
    /**
     * Returns the same response type as loginDriver, but the caller supplies the path segment and
     * the action query instead of fixing them in the annotation.
     */
    @FormUrlEncoded
    @POST("{api_path}")
    Call<LoginDriverResponse> loginDriver2(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=get_package_tracking_log_types")
    Call<GetPackageTrackingLogTypesResponse> getPackageTrackingLogTypes(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=get_delivery_notes")
    Call<GetDeliveryNotesResponse> getDeliveryNotes(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=get_driver_profile")
    Call<GetDriverProfileResponse> getDriverProfile(@FieldMap Map<String, String> parameters);

    /**
     * Status-only calls such as this one, clockIn and clockOut parse just result and error_message
     * from the base response.
     */
    @FormUrlEncoded
    @POST("/api.php?action=is_clocked_in")
    Call<SprintDriveAPIBaseResponse> isClockedIn(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=is_checked_out")
    Call<IsCheckedOutResponse> isCheckedOut(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=get_vehicle_profile")
    Call<GetVehicleProfileResponse> getVehicleProfile(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=get_addons")
    Call<GetAddonsResponse> getAddons(@FieldMap Map<String, String> parameters);

    /**
     * The only GET here, and it sends no form fields, so none of the app codes or the session
     * identifier that SprintDriveAPIRequest adds reach this call.
     */
    @GET("/api.php?action=get_operating_locations")
    Call<GetOperatingLocationsResponse> getOperatingLocations();

    @FormUrlEncoded
    @POST("/api.php?action=clock_in")
    Call<SprintDriveAPIBaseResponse> clockIn(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=clock_out")
    Call<SprintDriveAPIBaseResponse> clockOut(@FieldMap Map<String, String> parameters);

    /**
     * Takes its path and action from the caller; no fixed-path vehicle-list call exists here, so
     * every caller must provide both.
     */
    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetVehicleListResponse> getVehicleList(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=check_in_vehicle")
    Call<CheckInVehicleResponse> checkInVehicle(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=check_out_vehicle")
    Call<CheckOutVehicleResponse> checkOutVehicle(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=express_pickup")
    Call<ExpressPickupResponse> expressPickup(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<CreateTrackingLogResponse> createTrackingLog(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    /**
     * Posts to a fixed script path outside api.php with no action query, yet parses the same
     * CreateTrackingLogResponse as createTrackingLog.
     */
    @FormUrlEncoded
    @POST("/beta/sscontroltower/api-service/index.php/sprints/create_tracking_log")
    Call<CreateTrackingLogResponse> createTrackingLogBeta(@FieldMap Map<String, String> parameters);

    /**
     * Uses the get_load_list action fixed in its path, while getLoadList below takes its path and
     * action from the caller; both parse GetLoadListResponse.
     */
    @FormUrlEncoded
    @POST("/api.php?action=get_load_list")
    Call<GetLoadListResponse> getAssociateLoadList(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetLoadListResponse> getLoadList(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetOfferLoadListDetailsResponse> getOfferLoadListDetails(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=complete_load_list")
    Call<CompleteLoadListResponse> completeLoadList(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=update_load_list")
    Call<UpdateLoadListResponse> updateLoadList(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=get_sprint_details")
    Call<GetSprintDetailsResponse> getSprintDetails(@FieldMap Map<String, String> parameters);

    /**
     * Sends the incident report as a form body; createIncidentReportWithImage posts to the same
     * action as multipart so it can carry a file part.
     */
    @FormUrlEncoded
    @POST("/api.php?action=create_incident_report")
    Call<CreateIncidentReportResponse> createIncidentReport(@FieldMap Map<String, String> parameters);

    /**
     * Parts are sent as given, so the app-code and session parts must already be in the list, as
     * createSessionedMultiformMap builds it.
     */
    @Multipart
    @POST("/api.php?action=create_incident_report")
    Call<CreateIncidentReportResponse> createIncidentReportWithImage(@Part List<MultipartBody.Part> parts);

    @Multipart
    @POST("{api_path}")
    Call<AddSprintImageResponse> addSprintImage(@Path("api_path") String api_path, @Query("action") String action, @Part List<MultipartBody.Part> parts);

    /**
     * Posts to the create_tracking_log action but reads the reply as InvalidDirectionsResponse
     * rather than CreateTrackingLogResponse.
     */
    @FormUrlEncoded
    @POST("/api.php?action=create_tracking_log")
    Call<InvalidDirectionsResponse> sendInvalidDirections(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=create_vehicle_location_log")
    Call<CreateVehicleLocationLogResponse> createVehicleLocationLog(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<NotifyAcceptedLoadListResponse> notifyAcceptedLoadList(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=remove_from_load_list")
    Call<RemoveFromLoadListResponse> removeFromLoadList(@FieldMap Map<String, String> parameters);

    /**
     * This call and createAssociateLoadList use REST-style paths with no action query at all.
     */
    @FormUrlEncoded
    @POST("/api/get-associate-packages")
    Call<GetAssociatePackagesResponse> getAssociatePackages(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api/create-associate-load-list")
    Call<CreateAssociateLoadListResponse> createAssociateLoadList(@FieldMap Map<String, String> parameters);

    /**
     * assignLoadList and setLoadList share a signature and a response type; only the action string
     * the caller passes tells them apart on the wire.
     */
    @FormUrlEncoded
    @POST("{api_path}")
    Call<AssignLoadListResponse> assignLoadList(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<AssignLoadListResponse> setLoadList(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("/api.php?action=close_load_list")
    Call<CloseLoadListResponse> closeLoadList(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<TransferPackagesResponse> transferPackages(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<DispatchFedExPackagesResponse> dispatchFedExPackages(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    /**
     * Parses into DispatchFedExPackagesResponse like dispatchFedExPackages, so a field change
     * there affects both calls.
     */
    @FormUrlEncoded
    @POST("{api_path}")
    Call<DispatchFedExPackagesResponse> dispatchDsaPackages(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<BatchPickupResponse> batchPickup(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<BatchCreateTrackingLogResponse> batchCreateTrackingLog(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetCompletedDeliveriesResponse> getCompletedDeliveries(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<ProcessReturnsResponse> processReturns(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetDsaLateReasonCodesResponse> getDsaLateReasonCodes(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<TransferDsaPackagesResponse> transferDsaPackages(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetAntechPackageTypesResponse> getAntechPackageTypes(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<PickupAntechResponse> pickupAntechData(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    /**
     * This call and setPackageProximity parse only into the base response, giving the caller just
     * result and error_message.
     */
    @FormUrlEncoded
    @POST("{api_path}")
    Call<SprintDriveAPIBaseResponse> validateProximityApi(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<SprintDriveAPIBaseResponse> setPackageProximity(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("{api_path}")
    Call<GetAntechRoutesResponse> getAntechRoutes(@Path("api_path") String api_path, @Query("action") String action, @FieldMap Map<String, String> parameters);
}
