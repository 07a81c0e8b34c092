/*
 * Column names for the "tracking_log_types" table, pairing a type id with its code. Here the
 * columns field itself is final.
 */
package com.lantetor.sprintdrive.db.constants;

public final class TrackingLogTypesTable extends DbTable {

    public final Column columns = new Column();

    public TrackingLogTypesTable() {
        super("tracking_log_types");
    }

    public class Column  {

        public final String tracking_log_type_id = "tracking_log_type_id";
        public final String tracking_log_code = "tracking_log_code";
    }
}
