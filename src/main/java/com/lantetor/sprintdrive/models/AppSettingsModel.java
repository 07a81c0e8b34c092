/*
 * Stores the app's settings in one private SharedPreferences file through a single shared
 * instance, and reads them back with built-in defaults. Each setting has a getter and setter pair
 * under a fixed key. Per-account settings put the current user's id in front of that key. That id
 * comes first from AppData, and otherwise from a SprintDriveDb lookup using the stored logged-in
 * user id and primary domain. Device-wide settings use the bare key. Setters write with commit,
 * and guarded getters return the default when the context is null or nothing is stored.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class AppSettingsModel {

    /**
     * Name of the preferences file that holds every value below; renaming this constant leaves
     * settings saved earlier behind in the file with the old name.
     */
    private static final String APP_SETTINGS_PREFS = "9cf9f4c0e37854a150b35150f5355ee6";
    /**
     * Read only in getUserData, as a long; a value of 0 or an absent entry means there is no
     * logged-in user to fall back on.
     */
    private static final String APP_SETTINGS_LOGGED_USER_ID = "b64145fa89623d0c45c96380bc2bbe78";
    /**
     * Read in getUserData together with the user id; the database lookup needs both, so a missing
     * domain skips the lookup entirely.
     */
    private static final String APP_SETTINGS_PRIMARY_DOMAIN = "7a00fe47f5643751ff232c0bde3bfe13";
    private static final String APP_SETTINGS_LOCATION_LOG_INTERVAL = "a148eec634d026d389796cb1975273fd";
    private static final String APP_SETTINGS_IDLE_TIMEOUT_ENABLE = "3516444b0e923a089608fcd459d86307";
    private static final String APP_SETTINGS_IDLE_TIMEOUT_INTERVAL = "0d1923736efd237ded46dff49667f67e";
    private static final String APP_SETTINGS_SPEED_ALERT_ENABLE = "d67d3588b0de6d91dc85c977d521d9dc";
    private static final String APP_SETTINGS_USE_LOCATION_SERVICE = "256605669db839dd1a85858e50bca1a4";
    private static final String APP_SETTINGS_LAST_VEHICLE_CHECKLIST = "0b71a34aa8bea5485286ab477240190d";
    private static final String APP_SETTINGS_NAVIGATOR_SPEECH = "ec7147d6fb1446fa975624bbb0254e1e";
    private static final String APP_SETTINGS_IS_RECORD_API_LOG = "6b83b8fae128398e55b525929f3717a1";
    private static final String APP_SETTINGS_SERVICES_HIGH_PRIORITY = "f7ea560f936bc7324c98a3c5f54fbcd2";
    private static final String APP_SETTINGS_SERVICES_REFRESH_INTERVALS = "9673d0e323bc89575a5d7e089a41be69";
    private static final String APP_SETTINGS_LAST_LOCATION_LOG = "da55aa3973c7f6221f3eb4f2091fad86";
    private static final String APP_SETTINGS_LAST_SPRINT_LIST_SYNC = "db8661a286221671a11cfbe0998e82dd";
    private static final String APP_SETTINGS_BETA_TRACKING = "f51e2f5ca6fffb822c20a309027bb9b3";
    private static final String APP_SETTINGS_UI_MODE_TABBED = "23540763758b0faa633fd91e4e24df21";
    private static final String APP_SETTINGS_EARLY_PICKUP_THRESHOLD = "7f221b00ecbac3077c1dcbe7ee0f4373";

    /**
     * Per-account keys; the delay key holds an index into a resource array, not a duration.
     */
    private static final String APP_SETTINGS_SKIP_RFID_TAG = "2da7a1d91cb17c76f32ded7c7b8dc360";
    private static final String APP_SETTINGS_SKIP_RFID_TAG_DELAY = "89ab627955baa61cc22630b33ac5f7ee";

    /**
     * Per-account key holding a TimeZone ID string rather than a serialized zone.
     */
    private static final String APP_SETTINGS_TIMEZONE = "33bf13031258d3eddaa5bdf7def448b2";
    private static final String APP_SETTINGS_BUILT_IN_SCANNER = "eaa93982f5dec65cb82003806e354c09";
    private static final String APP_SETTINGS_NO_SCAN_FINISH_SPRINT = "03f609c9dc0e48b4e773d7c635fdb3ac";
    private static final String APP_SETTINGS_NO_SCAN_PHOTO_COUNT = "9acfeb818d5a308fa021fdaa21856209";
    /**
     * Per-account key holding the scanned label list as Gson JSON text.
     */
    private static final String APP_SETTINGS_DSA_SCANNED_LABEL = "e66b80426ccccc7519456b508f8a4210";
    private static final String APP_SETTINGS_LEFT_WAREHOUSE = "307f6fa02ec25b34adaa533e83e010af";
    private static final String APP_SETTINGS_IS_RECORD_CONSOLE = "b72983f77b423ee1c0ec63d6d4cdb09d";
    private static final String APP_SETTINGS_BUILT_IN_NAVIGATION = "fb2d2cc3a3df2b1fc424f79648b775de";

    /**
     * Kept from the first getInstance call and used for resources and the database; a null value
     * makes every guarded getter return its default and every guarded setter do nothing.
     */
    private Context context;
    /**
     * Created lazily by getInstance and shared by all callers for the life of the process.
     */
    private static AppSettingsModel instance = null;

    private SharedPreferences sharedPref;
    private static final String TAG = AppSettingsModel.class.getSimpleName();

    /**
     * Creates the instance on the first call only; the context passed then is kept, and the
     * contexts passed on later calls are ignored.
     */
    public static AppSettingsModel getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettingsModel(context);
        }
        return instance;
    }

    /**
     * MODE_PRIVATE limits the preferences file to this app.
     */
    private AppSettingsModel(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences(APP_SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the current user in two steps: the in-memory AppData user if there is one, else a
     * database lookup keyed by the stored logged-in user id and primary domain. It returns null
     * when AppData has no user and the id is 0 or missing, the domain is missing, or the database
     * instance is null.
     */
    private UserData getUserData() {
        UserData userData = null;
        AppData appData = AppData.getInstance();
        if (appData != null) {
            userData = appData.getUserData();
        }

        // The database fallback needs the context because SprintDriveDb.getInstance takes it.
        if (userData == null && context != null) {
            // getLong's primitive result is boxed into a Long; 0 is treated as no logged-in user.
            Long loggedUserId = sharedPref.getLong(APP_SETTINGS_LOGGED_USER_ID, 0);
            if (loggedUserId > 0) {
                String baseUrl = sharedPref.getString(APP_SETTINGS_PRIMARY_DOMAIN, null);
                if (baseUrl != null) {
                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    if (db != null) {
                        userData = db.getUserData(loggedUserId, baseUrl);
                    }
                }
            }
        }

        return userData;
    }

    private String getUserId() {
        UserData userData = getUserData();
        String userid = "0";
        if (userData != null) {
            userid = Long.toString(userData.user_id);
        }
        return userid;
    }

    // Prefixes the key with the current user's id so the setting is stored per account.
    private String getAccountBasedSettingKey(String appSettingKey) {
        // The user is resolved again on every call, so the key follows whoever is current at that
        // moment. When no user resolves, the id is 0: user 42 gets "42_" plus the key, while every
        // unresolved state shares "0_" plus the key. Values saved while unresolved are therefore
        // not seen once a user is known.
        UserData userData = getUserData();
        String userid = "0";
        if (userData != null) {
            userid = Long.toString(userData.user_id);
        }
        return userid + "_" + appSettingKey;
    }

    public int getLocationLogIntervalValue() {
        // Per-account: reading before and after the user changes can return different values for
        // the same call.
        String locationLogIntervalKey = getAccountBasedSettingKey(APP_SETTINGS_LOCATION_LOG_INTERVAL);
        if (context != null) {
            return sharedPref.getInt(locationLogIntervalKey, AppSettingsDefaultValue.LOCATION_LOG_INTERVAL);
        }
        return AppSettingsDefaultValue.LOCATION_LOG_INTERVAL;
    }

    public void setLocationLogIntervalValue(int locationLogIntervalValue) {
        String locationLogIntervalKey = getAccountBasedSettingKey(APP_SETTINGS_LOCATION_LOG_INTERVAL);
        if (context != null) {
            // commit writes synchronously and its boolean result is ignored; every setter in this
            // class follows the same pattern.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(locationLogIntervalKey, locationLogIntervalValue);
            editor.commit();
        }
    }

    /**
     * Per-account; defaults to false until the account saves a value.
     */
    public boolean isIdleTimeoutEnableValue() {
        String idleTimeoutEnableKey = getAccountBasedSettingKey(APP_SETTINGS_IDLE_TIMEOUT_ENABLE);
        if (context != null) {
            return sharedPref.getBoolean(idleTimeoutEnableKey, false);
        }
        return false;
    }

    public void setIdleTimeoutEnableValue(boolean idleTimeoutEnableValue) {
        String idleTimeoutEnableKey = getAccountBasedSettingKey(APP_SETTINGS_IDLE_TIMEOUT_ENABLE);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(idleTimeoutEnableKey, idleTimeoutEnableValue);
            editor.commit();
        }
    }

    /**
     * Per-account int; a value written with putInt is expected here, and any other stored type
     * under this key would make getInt throw ClassCastException.
     */
    public int getIdleTimeoutIntervalValue() {
        String idleTimeoutIntervalKey = getAccountBasedSettingKey(APP_SETTINGS_IDLE_TIMEOUT_INTERVAL);
        if (context != null) {
            return sharedPref.getInt(idleTimeoutIntervalKey, AppSettingsDefaultValue.IDLE_TIMEOUT_INTERVAL);
        }
        return AppSettingsDefaultValue.IDLE_TIMEOUT_INTERVAL;
    }

    public void setIdleTimeoutIntervalValue(int idleTimeoutIntervalValue) {
        String idleTimeoutIntervalKey = getAccountBasedSettingKey(APP_SETTINGS_IDLE_TIMEOUT_INTERVAL);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(idleTimeoutIntervalKey, idleTimeoutIntervalValue);
            editor.commit();
        }
    }

    /**
     * Defaults to true, so speed alerts stay on until the account turns them off.
     */
    public boolean isSpeedAlertEnableValue() {
        String speedAlertEnableKey = getAccountBasedSettingKey(APP_SETTINGS_SPEED_ALERT_ENABLE);
        if (context != null) {
            return sharedPref.getBoolean(speedAlertEnableKey, true);
        }
        return true;
    }

    public void setSpeedAlertEnableValue(boolean speedAlertEnableValue) {
        String speedAlertEnableKey = getAccountBasedSettingKey(APP_SETTINGS_SPEED_ALERT_ENABLE);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(speedAlertEnableKey, speedAlertEnableValue);
            editor.commit();
        }
    }

    /**
     * Per-account; defaults to true when nothing is stored or there is no context.
     */
    public boolean isUseLocationServiceValue() {
        String useLocationServiceKey = getAccountBasedSettingKey(APP_SETTINGS_USE_LOCATION_SERVICE);
        if (context != null) {
            return sharedPref.getBoolean(useLocationServiceKey, true);
        }
        return true;
    }

    public void setUseLocationServiceValue(boolean useLocationServiceValue) {
        String useLocationServiceKey = getAccountBasedSettingKey(APP_SETTINGS_USE_LOCATION_SERVICE);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(useLocationServiceKey, useLocationServiceValue);
            editor.commit();
        }
    }

    /**
     * Stored as a plain string; its format is whatever callers and the default constant use.
     */
    public String getLastVehicleChecklistValue() {
        String lastVehicleChecklistKey = getAccountBasedSettingKey(APP_SETTINGS_LAST_VEHICLE_CHECKLIST);
        if (context != null) {
            return sharedPref.getString(lastVehicleChecklistKey, AppSettingsDefaultValue.LAST_VEHICLE_CHECKLIST_DONE);
        }
        return AppSettingsDefaultValue.LAST_VEHICLE_CHECKLIST_DONE;
    }

    public void setLastVehicleChecklistValue(String lastVehicleChecklistValue) {
        String lastVehicleChecklistKey = getAccountBasedSettingKey(APP_SETTINGS_LAST_VEHICLE_CHECKLIST);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(lastVehicleChecklistKey, lastVehicleChecklistValue);
            editor.commit();
        }
    }

    /**
     * Per-account; defaults to true.
     */
    public boolean isNavigatorSpeechValue() {
        String navigatorSpeechKey = getAccountBasedSettingKey(APP_SETTINGS_NAVIGATOR_SPEECH);
        if (context != null) {
            return sharedPref.getBoolean(navigatorSpeechKey, true);
        }
        return true;
    }

    public void setNavigatorSpeechValue(boolean navigatorSpeechValue) {
        String navigatorSpeechKey = getAccountBasedSettingKey(APP_SETTINGS_NAVIGATOR_SPEECH);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(navigatorSpeechKey, navigatorSpeechValue);
            editor.commit();
        }
    }

    /**
     * Per-account long; the default applies until the first value is saved for this account.
     */
    public long getLastSprintListSyncValue() {
        String lastSprintListSyncKey = getAccountBasedSettingKey(APP_SETTINGS_LAST_SPRINT_LIST_SYNC);
        if (context != null) {
            return sharedPref.getLong(lastSprintListSyncKey, AppSettingsDefaultValue.LAST_SPRINT_LIST_SYNC);
        }
        return AppSettingsDefaultValue.LAST_SPRINT_LIST_SYNC;
    }

    public void setLastSprintListSyncValue(long lastSprintListSyncValue) {
        String lastSprintListSyncKey = getAccountBasedSettingKey(APP_SETTINGS_LAST_SPRINT_LIST_SYNC);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(lastSprintListSyncKey, lastSprintListSyncValue);
            editor.commit();
        }
    }

    /**
     * Device-wide: the bare key is used, so the choice applies to every account on the device;
     * defaults to true.
     */
    public boolean isRecordApiLogValue() {
        String recordApiLogKey = APP_SETTINGS_IS_RECORD_API_LOG;
        if (context != null) {
            return sharedPref.getBoolean(recordApiLogKey, true);
        }
        return true;
    }

    public void setRecordApiLogValue(boolean recordApiLogValue) {
        String recordApiLogKey = APP_SETTINGS_IS_RECORD_API_LOG;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(recordApiLogKey, recordApiLogValue);
            editor.commit();
        }
    }

    /**
     * Device-wide; defaults to false.
     */
    public boolean isServicesHighPriorityValue() {
        String servicesHighPriorityKey = APP_SETTINGS_SERVICES_HIGH_PRIORITY;
        if (context != null) {
            return sharedPref.getBoolean(servicesHighPriorityKey, false);
        }
        return false;
    }

    public void setServicesHighPriorityValue(boolean servicesHighPriorityValue) {
        String servicesHighPriorityKey = APP_SETTINGS_SERVICES_HIGH_PRIORITY;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(servicesHighPriorityKey, servicesHighPriorityValue);
            editor.commit();
        }
    }

    /**
     * Device-wide and stored with putLong; reading a value that was written with putInt under this
     * key would throw ClassCastException.
     */
    public long getServicesRefreshIntervalValue() {
        String servicesRefreshIntervalKey = APP_SETTINGS_SERVICES_REFRESH_INTERVALS;
        if (context != null) {
            return sharedPref.getLong(servicesRefreshIntervalKey, AppSettingsDefaultValue.SERVICES_REFRESH_INTERVAL);
        }
        return AppSettingsDefaultValue.SERVICES_REFRESH_INTERVAL;
    }

    public void setServicesRefreshIntervalValue(long servicesRefreshIntervalValue) {
        String servicesRefreshIntervalKey = APP_SETTINGS_SERVICES_REFRESH_INTERVALS;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(servicesRefreshIntervalKey, servicesRefreshIntervalValue);
            editor.commit();
        }
    }

    /**
     * Per-account; 0 means nothing has been recorded yet for this account.
     */
    public long getLastLocationLogValue() {
        String lastLocationLogKey = getAccountBasedSettingKey(APP_SETTINGS_LAST_LOCATION_LOG);
        if (context != null) {
            return sharedPref.getLong(lastLocationLogKey, 0L);
        }
        return 0L;
    }

    public void setLastLocationLogValue(long lastLocationLogValue) {
        String lastLocationLogKey = getAccountBasedSettingKey(APP_SETTINGS_LAST_LOCATION_LOG);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(lastLocationLogKey, lastLocationLogValue);
            editor.commit();
        }
    }

    /**
     * Device-wide, so the choice is shared across accounts.
     */
    public void setUseBetaTracking(boolean useBetaTracking) {
        String useBetaTrackingKey = APP_SETTINGS_BETA_TRACKING;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(useBetaTrackingKey, useBetaTracking);
            editor.commit();
        }
    }

    /**
     * Defaults to false.
     */
    public boolean useBetaTracking() {
        String useBetaTrackingKey = APP_SETTINGS_BETA_TRACKING;
        if (context != null) {
            return sharedPref.getBoolean(useBetaTrackingKey, false);
        }
        return false;
    }

    public void setUiModeTabbed(boolean uiModeTabbed) {
        String uiModeTabbedKey = APP_SETTINGS_UI_MODE_TABBED;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(uiModeTabbedKey, uiModeTabbed);
            editor.commit();
        }
    }

    /**
     * Device-wide; defaults to false.
     */
    public boolean getUiModeTabbed() {
        String uiModeTabbedKey = APP_SETTINGS_UI_MODE_TABBED;
        if (context != null) {
            return sharedPref.getBoolean(uiModeTabbedKey, false);
        }
        return false;
    }

    /**
     * Per-account, unlike the scanner and navigation choices, which are device-wide.
     */
    public void setSkipRfidTag(boolean skipRfidTag) {
        String skipRfidTagKey = getAccountBasedSettingKey(APP_SETTINGS_SKIP_RFID_TAG);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(skipRfidTagKey, skipRfidTag);
            editor.commit();
        }
    }

    /**
     * Defaults to true, so skipping stays on unless the account turns it off.
     */
    public boolean shouldSkipRfidTag() {
        String skipRfidTagKey = getAccountBasedSettingKey(APP_SETTINGS_SKIP_RFID_TAG);
        if (context != null) {
            return sharedPref.getBoolean(skipRfidTagKey, true);
        }
        return true;
    }

    /**
     * Stores a position in R.array.skip_rfid_delay_values, which getSkipRfidTagDelayDuration turns
     * into a number; the index must stay within that array's bounds.
     */
    public void setSkipRfidTagDelayIndex(int index) {
        String skipRfidTagDelayKey = getAccountBasedSettingKey(APP_SETTINGS_SKIP_RFID_TAG_DELAY);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(skipRfidTagDelayKey, index);
            editor.commit();
        }
    }

    /**
     * Per-account index, with the default from AppSettingsDefaultValue.
     */
    public int getSkipRfidTagDelayIndex() {
        String skipRfidTagDelayKey = getAccountBasedSettingKey(APP_SETTINGS_SKIP_RFID_TAG_DELAY);
        if (context != null) {
            return sharedPref.getInt(skipRfidTagDelayKey, AppSettingsDefaultValue.SKIP_RFID_TAG_DELAY);
        }
        return AppSettingsDefaultValue.SKIP_RFID_TAG_DELAY;
    }

    /**
     * Maps the stored index to a number: index 1, for example, selects the second string in the
     * resource array and parses it with Long.parseLong. An index outside the array throws
     * ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
     */
    public long getSkipRfidTagDelayDuration() {
        int index = getSkipRfidTagDelayIndex();
        if (context != null) {
            // The stored value is an index into the delay values resource array.
            String[] durations = context.getResources().getStringArray(R.array.skip_rfid_delay_values);

            return Long.parseLong(durations[index]);
        }
        // Used only when there is no context; it bypasses the index and the resource array.
        return 1000;
    }

    /**
     * timezone must be non-null. Only its ID is saved, so the offset rules come from the
     * platform's zone data when the value is read back.
     */
    public void setTimezone(TimeZone timezone) {
        String timezoneKey = getAccountBasedSettingKey(APP_SETTINGS_TIMEZONE);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(timezoneKey, timezone.getID());
            editor.commit();
        }
    }

    public TimeZone getTimezone() {
        String timezoneKey = getAccountBasedSettingKey(APP_SETTINGS_TIMEZONE);
        if (context != null) {
            String timezoneID = sharedPref.getString(timezoneKey, AppSettingsDefaultValue.TIMEZONE);
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad stored ID
            // yields GMT rather than an exception.
            return TimeZone.getTimeZone(timezoneID);
        }
        return TimeZone.getTimeZone(AppSettingsDefaultValue.TIMEZONE);
    }

    /**
     * Device-wide; the same choice applies to every account.
     */
    public void setUseBuiltInScanner(boolean useBuiltIn) {
        String useBuiltInScannerKey = APP_SETTINGS_BUILT_IN_SCANNER;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(useBuiltInScannerKey, useBuiltIn);
            editor.commit();
        }
    }

    /**
     * Defaults to true.
     */
    public boolean shouldUseBuiltInScanner() {
        String useBuiltInScannerKey = APP_SETTINGS_BUILT_IN_SCANNER;
        if (context != null) {
            return sharedPref.getBoolean(useBuiltInScannerKey, true);
        }
        return true;
    }

    /**
     * Device-wide; defaults to false when read.
     */
    public void setNoScanFinishSprint(boolean value) {
        String noScanFinishSprintKey = APP_SETTINGS_NO_SCAN_FINISH_SPRINT;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(noScanFinishSprintKey, value);
            editor.commit();
        }
    }

    /**
     * Unlike the guarded getters, this reads sharedPref directly, without checking context.
     */
    public boolean noScanFinishSprint() {
        String noScanFinishSprintKey = APP_SETTINGS_NO_SCAN_FINISH_SPRINT;
        return sharedPref.getBoolean(noScanFinishSprintKey, false);
    }


    /**
     * Device-wide and written without a context check.
     */
    public void setNoScanPhotoCount(int count) {
        String noScanPhotoCountKey = APP_SETTINGS_NO_SCAN_PHOTO_COUNT;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(noScanPhotoCountKey, count);
        editor.commit();
    }

    /**
     * Defaults to AppSettingsDefaultValue.NO_SCAN_FINISH_PHOTO_COUNT when nothing is stored.
     */
    public int getNoScanPhotoCount() {
        String noScanPhotoCountKey = APP_SETTINGS_NO_SCAN_PHOTO_COUNT;
        return sharedPref.getInt(noScanPhotoCountKey, AppSettingsDefaultValue.NO_SCAN_FINISH_PHOTO_COUNT);
    }

    /**
     * Serializes the list as a JSON array under a per-account key: ["A1","B2"] is stored as that
     * JSON text, and an empty list is stored as [], which reads back as an empty list.
     */
    public void setDsaScannedLabels(List<String> scannedLabels) {
        String dsaScannedLabelsKey = getAccountBasedSettingKey(APP_SETTINGS_DSA_SCANNED_LABEL);

        Gson gson = new Gson();
        String jsonText = gson.toJson(scannedLabels);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(dsaScannedLabelsKey, jsonText);
        editor.commit();

    }

    /**
     * When nothing is stored, the default constant is returned as is, not as a copy. Stored text
     * is parsed into a String array and wrapped in a new ArrayList.
     */
    public List<String> getDsaScannedLabels() {
        String dsaScannedLabelsKey = getAccountBasedSettingKey(APP_SETTINGS_DSA_SCANNED_LABEL);

        Gson gson = new Gson();
        String jsonText = sharedPref.getString(dsaScannedLabelsKey, null);

        List<String> scannedLabels = AppSettingsDefaultValue.DSA_SCANNED_LABELS;

        if (jsonText != null) {
            String[] labels = gson.fromJson(jsonText, String[].class);
            // Arrays.asList gives a fixed-size view, so copying into an ArrayList lets callers add
            // or remove labels.
            scannedLabels = new ArrayList<>(Arrays.asList(labels));
        }

        return scannedLabels;
    }

    /**
     * Per-account; defaults to false when read.
     */
    public void setLeftWarehouse(boolean leftWarehouse) {
        String leftWarehouseKey = getAccountBasedSettingKey(APP_SETTINGS_LEFT_WAREHOUSE);
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(leftWarehouseKey, leftWarehouse);
            editor.commit();
        }
    }

    public boolean hasLeftWarehouse() {
        String leftWarehouseKey = getAccountBasedSettingKey(APP_SETTINGS_LEFT_WAREHOUSE);
        if (context != null) {
            return sharedPref.getBoolean(leftWarehouseKey, false);
        }
        return false;
    }

    /**
     * Device-wide; shouldRecordConsole defaults to true.
     */
    public void setRecordConsole(boolean record) {
        String recordConsoleKey = APP_SETTINGS_IS_RECORD_CONSOLE;
        if (context != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(recordConsoleKey, record);
            editor.commit();
        }
    }

    public boolean shouldRecordConsole() {
        String recordConsoleKey = APP_SETTINGS_IS_RECORD_CONSOLE;
        if (context != null) {
            return sharedPref.getBoolean(recordConsoleKey, true);
        }
        return true;
    }

    /**
     * Device-wide; builtInNavigation defaults to false.
     */
    public void setBuiltInNavigation(boolean enable){
        String builtInNavigationKey = APP_SETTINGS_BUILT_IN_NAVIGATION;
        if (context != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(builtInNavigationKey, enable);
            editor.commit();
        }
    }

    public boolean builtInNavigation(){
        String builtInNavigationKey = APP_SETTINGS_BUILT_IN_NAVIGATION;
        if (context != null) {
            return sharedPref.getBoolean(builtInNavigationKey, false);
        }
        return false;
    }

    /**
     * Device-wide. Returns the stored long boxed as a Long, or the default when nothing is stored
     * or there is no context.
     */
    public Long getEarlyPickupThreshold() {
        String earlyPickupThresholdKey = APP_SETTINGS_EARLY_PICKUP_THRESHOLD;
        if (context != null) {
            return sharedPref.getLong(earlyPickupThresholdKey, AppSettingsDefaultValue.EARLY_PICKUP_THRESHOLD);
        }
        return AppSettingsDefaultValue.EARLY_PICKUP_THRESHOLD;
    }
}
