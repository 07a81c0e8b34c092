package com.lantetor.sprintdrive;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lantetor.sprintdrive";
  public static final String BUILD_TYPE = "beta";
  public static final String FLAVOR = "sprintdrive_phone";
  public static final int VERSION_CODE = 106;
  public static final String VERSION_NAME = "2.1.106";
  public static final String BASE_URL_PROD = "https://www.courier.example";
  public static final String BASE_URL_TEST = "http://test.courier.example";
  public static final String BASE_URL_DEMO = "https://www.courier.example";
  public static final String DEBUG_MENU_PASSWORD = "0eb20f5d80df43c0101644e88dbc4956";
  public static final String GET_LOAD_LIST_ENDPOINT = "get_load_list_v5";
  public static final double DESTINATION_DISTANCE_LIMIT = 50.0;
  public static final double DESTINATION_APT_DISTANCE_LIMIT = 201.168;
  public static final boolean IS_BETA = true;
  public static final String EXPRESS_PICKUP_LOG = "PICKED_UP";
  public static final int NO_SCAN_FINISH_PHOTO_COUNT = 2;
  public static final boolean FINISH_SPRINT_ANY_ITEM = false;
  public static final boolean SHOW_UI_SWITCH = false;
  public static final int UI_MODE = 1;
  public static final boolean SHOW_BADGE = true;
  public static final boolean SHOW_WAREHOUSE_MENU = true;
  public static final boolean SHOW_FEDEX_EXPRESS_PICKUP = false;
  public static final boolean SHOW_EXPRESS_PICKUP = true;
  public static final boolean NO_SCAN_FINISH = false;
  public static final boolean NO_SCAN_PROMPT_SIGNATURE_NAME = false;
  public static final boolean BUILT_IN_NAVIGATION = false;
  public static final int EARLY_PICKUP_THRESHOLD = 5;
  public static final boolean FINISH_SPRINTS_FEDEX_MODE = false;
  public static final int FINISH_SPRINT_MODE = 0;
  public static final boolean SHOW_ASSOCIATE_MENU = false;
  public static final boolean BERGEN_SCANNING = false;
  public static final boolean EDIT_LOAD_LIST = false;
}
