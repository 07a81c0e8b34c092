/*
 * Holds the column names of the "packages" table as plain strings, so code can write
 * Table.packages.columns.city instead of repeating literals. The constructor passes "packages" to
 * the DbTable constructor, and the inner Column object carries one final String per column.
 * Several names recur in other tables: the address fields, latitude and longitude in the sprint
 * stage table, and package_tracking_log_type_id in the tracking log table. Renaming one here does
 * not rename its twins.
 */
package com.lantetor.sprintdrive.db.constants;

public final class PackagesTable extends DbTable {

    /**
     * Created once for each PackagesTable. The field is not final, so code holding the shared
     * instance could replace the whole Column object.
     */
    public Column columns = new Column();

    public PackagesTable() {
        super("packages");
    }

    /**
     * An inner, not static, class, so a Column can only be built through an enclosing
     * PackagesTable, as the field above does.
     */
    public class Column  {

        /**
         * Each value below is final and spelled exactly like its field name.
         */
        public final String package_id = "package_id";
        public final String tracking_identifier = "tracking_identifier";
        public final String vehicle_load_list_content_id = "vehicle_load_list_content_id";
        public final String sprint_id = "sprint_id";
        public final String customer_order_number = "customer_order_number";
        public final String action_type = "action_type";
        public final String time_available = "time_available";
        public final String delivery_time = "delivery_time";
        public final String bin_location = "bin_location";
        public final String image_url = "image_url";
        public final String rfid_tag_code = "rfid_tag_code";
        public final String rfid_internal_code = "rfid_internal_code";
        public final String address_id = "address_id";
        public final String full_name = "full_name";
        public final String company_name = "company_name";
        public final String phone_number = "phone_number";
        public final String address_notes = "address_notes";
        public final String email_address = "email_address";
        public final String validation_status = "validation_status";
        public final String latitude = "latitude";
        public final String longitude = "longitude";
        public final String package_description = "package_description";
        public final String package_notes = "package_notes";
        public final String package_type_id = "package_type_id";
        public final String address_1 = "address_1";
        public final String address_2 = "address_2";
        public final String city = "city";
        public final String state = "state";
        public final String postal_code = "postal_code";
        public final String package_index = "package_index";
        public final String driver_id = "driver_id";
        public final String package_tracking_log_type_id = "package_tracking_log_type_id";
        public final String package_tracking_log_type_code = "package_tracking_log_type_code";
        public final String client_name = "client_name";
        public final String clinic_account_number = "clinic_account_number";
        public final String quantity = "quantity";
        public final String antech_laboratory_name = "antech_laboratory_name";
        public final String will_call_type = "will_call_type";
        public final String estimated_time_arrival = "estimated_time_arrival";
        public final String sprint_notes = "sprint_notes";
        public final String apartment = "apartment";
    }
}
