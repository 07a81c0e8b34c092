/*
 * Column names for the "step_coords" table: an id, the owning step_id, a coordinate pair and a
 * timestamp.
 */
package com.lantetor.sprintdrive.db.constants;

public final class StepCoordsTable extends DbTable {

    public Column columns = new Column();

    public StepCoordsTable() {
        super("step_coords");
    }

    public class Column {

        /**
         * Not final, unlike most column classes here, so any caller can reassign them.
         */
        public String step_coord_id = "step_coord_id";
        public String step_id = "step_id";
        public String latitude = "latitude";
        public String longitude = "longitude";
        public String timestamp = "timestamp";
    }
}
