/*
 * Column names for the "steps" table. The distance, duration and start and end location columns
 * hold ids rather than the values themselves.
 */
package com.lantetor.sprintdrive.db.constants;

public final class StepsTable extends DbTable {

    public Column columns = new Column();

    public StepsTable() {
        super("steps");
    }

    public class Column {

        /**
         * These fields are not final, so a reassignment through Table.steps_table changes the name
         * seen by every user of that shared instance.
         */
        public String step_id = "step_id";
        public String step_index = "step_index";
        public String leg_id = "leg_id";
        public String html_instructions = "html_instructions";
        public String travel_mode = "travel_mode";
        public String polyline = "polyline";
        public String distance_field_id = "distance_field_id";
        public String duration_field_id = "duration_field_id";
        public String start_location_coordinate_id = "start_location_coordinate_id";
        public String end_location_coordinate_id = "end_location_coordinate_id";
        public String maneuver = "maneuver";
        public String timestamp = "timestamp";
    }
}
