/*
 * Holds the form-field and multipart part names sent to the server, and each constant's value is
 * its own name as a string. SprintDriveAPIRequest reads the three app-code keys and
 * session_identifier itself. Callers pass the other keys in a keys array, with a values array in
 * the same order.
 */
package com.lantetor.sprintdrive.api;

public class SprintDriveAPIParameters {
    /**
     * The sessioned builders add session_identifier last, so a caller value under this key is
     * overwritten in maps and added as a second part in multipart lists.
     */
    public static final String session_identifier = "session_identifier";
    public static final String api_app_version = "api_app_version";
    /**
     * Every builder fills these three keys from AppInfoData; in createMap a caller key of the same
     * name wins, since caller pairs are put after them.
     */
    public static final String api_app_code = "api_app_code";
    public static final String mobile_app_code = "mobile_app_code";

    /**
     * The server matches keys by exact string, so changing a value here changes the request for
     * every call that uses it, while renaming the constant only touches Java references.
     */
    public static final String user_name = "user_name";
    public static final String driver_id = "driver_id";
    public static final String password = "password";

    public static final String incident_time = "incident_time";
    public static final String incident_date = "incident_date";
    public static final String image_file = "image_file";
    public static final String image_description = "image_description";

    public static final String vehicle_id = "vehicle_id";
    public static final String sprint_id = "sprint_id";
    public static final String mileage = "mileage";
    public static final String flags = "flags";
    public static final String vehicle_notes = "vehicle_notes";

    public static final String operating_location_id = "operating_location_id";

    public static final String vehicle_load_list_id = "vehicle_load_list_id";
    public static final String vehicle_load_list_content_id = "vehicle_load_list_content_id";
    public static final String quantity = "quantity";
    public static final String bin_location = "bin_location";
    public static final String driver_description = "driver_description";

    public static final String latitude = "latitude";
    public static final String longitude = "longitude";
    public static final String description = "description";

    public static final String package_id = "package_id";
    public static final String barcodes = "barcodes";
    public static final String tracking_identifier = "tracking_identifier";
    public static final String package_tracking_log_type_id = "package_tracking_log_type_id";
    public static final String comment = "comment";
    public static final String code = "code";
    public static final String state = "state";

    /**
     * package_ids and the plural keys below carry one string each, since a form map holds a single
     * String per key; any list must be packed into that string by the caller.
     */
    public static final String package_ids = "package_ids";

    public static final String vehicle_load_list_contents = "vehicle_load_list_contents";
    public static final String notes = "notes";
    public static final String sequence_number = "sequence_number";

    public static final String customer_order_number = "customer_order_number";
    public static final String rfid_tag_code = "rfid_tag_code";
    public static final String delivery_date = "delivery_date";
    public static final String carrier = "carrier";
    public static final String load_date = "load_date";
    public static final String items = "items";

    public static final String address_1 = "address_1";
    public static final String address_2 = "address_2";
    public static final String city = "city";
    public static final String postal_code = "postal_code";
    public static final String contact_person = "contact_person";

    public static final String totes = "totes";
    public static final String cases = "cases";
    public static final String coolers = "coolers";
    public static final String boxes = "boxes";
    public static final String containers = "containers";

    public static final String return_totes = "return_totes";
    public static final String return_cases = "return_cases";
    public static final String return_coolers = "return_coolers";
    public static final String return_boxes = "return_boxes";
    public static final String return_containers = "return_containers";

    public static final String product_returns = "product_returns";
    public static final String address = "address";
    public static final String device_code = "device_code";
    public static final String device_time = "device_time";

    public static final String packages = "packages";
    public static final String return_products = "return_products";
    public static final String returns = "returns";
    public static final String products = "products";

    /**
     * A key added here reaches the server only once a caller puts it in its keys array.
     */
    public static final String proximity_code = "proximity_code";
    public static final String current_speed = "current_speed";
}
