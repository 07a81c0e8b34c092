/*
 * Keeps the app's session state in one lazily created instance, reached through getInstance. It
 * holds the vehicle and driver profiles, the clock-in and checklist flags, and the load list and
 * route code. It also holds the base URL, user data, the current and HQ locations, font and app
 * info, and the lifecycle state. Every method is a bare getter or setter that neither checks nor
 * derives anything. Until something sets them, each object field is null, each boolean false, and
 * appState DESTROYED.
 */
package com.lantetor.sprintdrive.models;

import android.location.Location;

import com.lantetor.sprintdrive.services.SprintDriveLifeCycleObserver;

import java.util.Hashtable;

public class AppData {

    /**
     * Null until the first getInstance call. After that it stays the same object for as long as
     * the class is loaded.
     */
    private static AppData instance;

    private VehicleProfileModel vehicle_profile;
    private DriverProfileModel driver_profile;
    private String driverPhotoPath;
    private boolean is_clocked_in;
    private Long vehicle_id;
    private Hashtable<String, String> trackingLogTypes;
    private Long vehicle_load_list_id;
    private String route_code;
    private String clients_name;
    private String baseUrl;
    private UserData userData;
    private Location currentLocation;
    private Location hqLocation;
    private AddressDataModel currentAddress;
    private FontData fontData;
    private AppInfoData appInfoData;
    private boolean vehicleChecklistDone;
    private boolean isFinishingSprint;
    /**
     * Starts at DESTROYED rather than null, so getAppState returns null only after
     * setAppState(null).
     */
    private SprintDriveLifeCycleObserver.AppState appState = SprintDriveLifeCycleObserver.AppState.DESTROYED;

    public static AppData getInstance() {

        // Creates the instance on the first call only; each later call returns that same object.
        if (null == instance) instance = new AppData();
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an AppData.
     */
    private AppData() {}

    public FontData getFontData() {
        return fontData;
    }

    public void setFontData(FontData fontData) {
        this.fontData = fontData;
    }

    public AppInfoData getAppInfoData() {
        return appInfoData;
    }

    public void setAppInfoData(AppInfoData appInfoData) {
        this.appInfoData = appInfoData;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public DriverProfileModel getDriver_profile() {
        return driver_profile;
    }

    public void setDriver_profile(DriverProfileModel driver_profile) {
        this.driver_profile = driver_profile;
    }

    public String getDriverPhotoPath() {
        return driverPhotoPath;
    }

    public void setDriverPhotoPath(String driverPhotoPath) {
        this.driverPhotoPath = driverPhotoPath;
    }

    /**
     * A primitive, so it reads false until setIs_clocked_in(true) and can never be null.
     */
    public boolean is_clocked_in() {
        return is_clocked_in;
    }

    public void setIs_clocked_in(boolean is_clocked_in) {
        this.is_clocked_in = is_clocked_in;
    }

    /**
     * Boxed Long, so it returns null until set; unboxing it before setVehicle_id is called throws
     * NullPointerException.
     */
    public Long getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(Long vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public VehicleProfileModel getVehicle_profile() {
        return vehicle_profile;
    }

    public void setVehicle_profile(VehicleProfileModel vehicle_profile) {
        this.vehicle_profile = vehicle_profile;
    }

    /**
     * Returns the stored Hashtable itself, so entries a caller adds or removes are seen by every
     * other user of AppData.
     */
    public Hashtable<String, String> getTrackingLogTypes() {
        return trackingLogTypes;
    }

    public void setTrackingLogTypes(Hashtable<String, String> trackingLogTypes) {
        this.trackingLogTypes = trackingLogTypes;
    }

    public Long getVehicle_load_list_id() {
        return vehicle_load_list_id;
    }

    public void setVehicle_load_list_id(Long vehicle_load_list_id) {
        this.vehicle_load_list_id = vehicle_load_list_id;
    }

    public String getRoute_code() {
        return route_code;
    }

    public void setRoute_code(String route_code) {
        this.route_code = route_code;
    }

    public String getClients_name() {
        return clients_name;
    }

    public void setClients_name(String clients_name) {
        this.clients_name = clients_name;
    }

    /**
     * Returns the stored Location object itself, so a caller that alters it changes the shared
     * current location.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Location getHqLocation() {
        return hqLocation;
    }

    public void setHqLocation(Location hqLocation) {
        this.hqLocation = hqLocation;
    }

    public boolean isVehicleChecklistDone() {
        return vehicleChecklistDone;
    }

    public void setVehicleChecklistDone(boolean vehicleChecklistDone) {
        this.vehicleChecklistDone = vehicleChecklistDone;
    }

    public boolean isFinishingSprint() {
        return isFinishingSprint;
    }

    public void setFinishingSprint(boolean finishingSprint) {
        isFinishingSprint = finishingSprint;
    }

    public SprintDriveLifeCycleObserver.AppState getAppState() {
        return appState;
    }

    public void setAppState(SprintDriveLifeCycleObserver.AppState appState) {
        this.appState = appState;
    }

    public AddressDataModel getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(AddressDataModel currentAddress) {
        this.currentAddress = currentAddress;
    }
}
