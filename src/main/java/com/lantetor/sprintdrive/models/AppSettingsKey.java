/*
 * Maps each setting name to the opaque string used as its key. All the strings are distinct and
 * none equals its setting name, so lookups must go through these constants, not literal names.
 */
package com.lantetor.sprintdrive.models;

public final class AppSettingsKey {

    /**
     * The order differs from AppSettingsDefaultValue, so match the two classes by constant name,
     * not by position.
     */
    public static final String SERVICES_REFRESH_INTERVAL = "9673d0e323bc89575a5d7e089a41be69";
    public static final String SERVICES_HIGH_PRIORITY = "f7ea560f936bc7324c98a3c5f54fbcd2";
    public static final String USE_LOCATION_SERVICE = "256605669db839dd1a85858e50bca1a4";
    public static final String EARLY_PICKUP_THRESHOLD = "7f221b00ecbac3077c1dcbe7ee0f4373";
    public static final String RECORD_API_LOGS = "6b83b8fae128398e55b525929f3717a1";
    public static final String RECORD_CONSOLE = "b72983f77b423ee1c0ec63d6d4cdb09d";
    public static final String TIMEZONE = "33bf13031258d3eddaa5bdf7def448b2";
    public static final String SPEED_ALERT_ENABLE = "d67d3588b0de6d91dc85c977d521d9dc";
    public static final String IDLE_TIMEOUT_ENABLE = "3516444b0e923a089608fcd459d86307";
    public static final String IDLE_TIMEOUT_INTERVAL = "0d1923736efd237ded46dff49667f67e";
    /**
     * LAST_LOCATION_LOG, LEFT_WAREHOUSE and BUILT_IN_NAVIGATION have no counterpart in
     * AppSettingsDefaultValue, so no fallback is defined for them there.
     */
    public static final String LAST_LOCATION_LOG = "da55aa3973c7f6221f3eb4f2091fad86";
    public static final String USE_BETA_TRACKING = "f51e2f5ca6fffb822c20a309027bb9b3";
    public static final String LEFT_WAREHOUSE = "307f6fa02ec25b34adaa533e83e010af";
    public static final String NAVIGATOR_SPEECH_ENABLE = "ec7147d6fb1446fa975624bbb0254e1e";
    public static final String BUILT_IN_SCANNER = "eaa93982f5dec65cb82003806e354c09";
    public static final String BUILT_IN_NAVIGATION = "fb2d2cc3a3df2b1fc424f79648b775de";
    public static final String LAST_SPRINT_LIST_SYNC = "db8661a286221671a11cfbe0998e82dd";
    public static final String LOCATION_LOG_INTERVAL = "a148eec634d026d389796cb1975273fd";
    public static final String SKIP_RFID_TAG = "2da7a1d91cb17c76f32ded7c7b8dc360";
    public static final String SKIP_RFID_TAG_DELAY = "89ab627955baa61cc22630b33ac5f7ee";
    public static final String DSA_SCANNED_LABELS = "e66b80426ccccc7519456b508f8a4210";
    public static final String UI_MODE_TABBED = "23540763758b0faa633fd91e4e24df21";
    public static final String NO_SCAN_FINISH_SPRINT = "03f609c9dc0e48b4e773d7c635fdb3ac";
    public static final String NO_SCAN_FINISH_PHOTO_COUNT = "9acfeb818d5a308fa021fdaa21856209";
    /**
     * Its counterpart in AppSettingsDefaultValue is null, so this setting has no non-null
     * fallback.
     */
    public static final String LAST_VEHICLE_CHECKLIST_DONE = "0b71a34aa8bea5485286ab477240190d";
}
