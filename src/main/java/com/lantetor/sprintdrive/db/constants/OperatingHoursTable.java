/*
 * Names the "operating_hours" table for DbTable; columns gives its five column names,
 * operating_hour_id, operating_location_id, weekday, opening_hour and closing_hour, each equal to
 * its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "operating_hours".
 */
public final class OperatingHoursTable extends DbTable {

    public final Column columns = new Column();

    public OperatingHoursTable() {
        super("operating_hours");
    }

    public class Column  {

        public final String operating_hour_id = "operating_hour_id";
        public final String operating_location_id = "operating_location_id";
        public final String weekday = "weekday";
        public final String opening_hour = "opening_hour";
        public final String closing_hour = "closing_hour";
    }
}
