/*
 * Column names for the "tracking_logs" table. A row links a package, sprint, driver and log type,
 * and records position, speed and device time. It also holds per-container counts, an address and
 * a timestamp. The field values match their names, and many of them, such as
 * package_tracking_log_type_id and the address parts, share names with PackagesTable columns.
 */
package com.lantetor.sprintdrive.db.constants;

public final class TrackingLogsTable extends DbTable {

    public Column columns = new Column();

    public TrackingLogsTable() {
        super("tracking_logs");
    }

    public class Column  {

        public final String tracking_log_id = "tracking_log_id";
        public final String package_id = "package_id";
        public final String sprint_id = "sprint_id";
        public final String package_tracking_log_type_id = "package_tracking_log_type_id";
        public final String latitude = "latitude";
        public final String longitude = "longitude";
        public final String current_speed = "current_speed";
        public final String notes = "notes";
        public final String rfid_tag_code = "rfid_tag_code";
        public final String driver_id = "driver_id";
        public final String device_time = "device_time";
        /**
         * Boxes, cases, coolers, containers, totes and products each have their own column, apart
         * from the general quantity column below.
         */
        public final String boxes = "boxes";
        public final String cases = "cases";
        public final String coolers = "coolers";
        public final String containers = "containers";
        public final String totes = "totes";
        public final String products = "products";
        /**
         * A single address column sits alongside the split address_1 to postal_code columns, so
         * both forms exist in the table.
         */
        public final String address = "address";
        public final String address_1 = "address_1";
        public final String address_2 = "address_2";
        public final String city = "city";
        public final String state = "state";
        public final String postal_code = "postal_code";
        public final String quantity = "quantity";
        public final String timestamp = "timestamp";
    }
}
