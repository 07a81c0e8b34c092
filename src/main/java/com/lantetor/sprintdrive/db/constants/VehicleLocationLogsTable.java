/*
 * Column names for the table this class passes to DbTable as "vehicle_locations"; Table exposes it
 * as location_logs. Each row ties a vehicle and a load list to a position, speed and timestamp.
 */
package com.lantetor.sprintdrive.db.constants;

public final class VehicleLocationLogsTable extends DbTable {

    public Column columns = new Column();

    public VehicleLocationLogsTable() {
        super("vehicle_locations");
    }

    public class Column  {
        public final String location_log_id = "location_log_id";
        public final String vehicle_id = "vehicle_id";
        public final String latitude = "latitude";
        public final String longitude = "longitude";
        public final String current_speed = "current_speed";
        public final String vehicle_load_list_id = "vehicle_load_list_id";
        public final String timestamp = "timestamp";
    }
}
