/*
 * Names the "legs" table for DbTable; columns lists its ten column names, each string equal to its
 * field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "legs".
 */
public final class LegsTable extends DbTable {

    public final Column columns = new Column();

    public LegsTable() {
        super("legs");
    }

    /**
     * route_id is the same name BoundsTable uses, and the names ending in coordinate_id and
     * field_id follow the id columns of CoordinatesTable and DirectionFieldTable.
     */
    public class Column  {

        public final String leg_id = "leg_id";
        public final String leg_index = "leg_index";
        public final String route_id = "route_id";
        public final String start_address = "start_address";
        public final String end_address = "end_address";
        public final String start_location_coordinate_id = "start_location_coordinate_id";
        public final String end_location_coordinate_id = "end_location_coordinate_id";
        public final String distance_field_id = "distance_field_id";
        public final String duration_field_id = "duration_field_id";
        public final String timestamp = "timestamp";
    }
}
