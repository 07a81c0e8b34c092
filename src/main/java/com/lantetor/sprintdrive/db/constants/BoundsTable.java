/*
 * Names the "bounds" table for DbTable; columns lists its five column names, including route_id
 * and coordinate_id, each string equal to its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "bounds".
 */
public final class BoundsTable extends DbTable {

    public final Column columns = new Column();

    public BoundsTable() {
        super("bounds");
    }

    public class Column  {

        public final String bound_id = "bound_id";
        public final String route_id = "route_id";
        public final String bound_type = "bound_type";
        public final String coordinate_id = "coordinate_id";
        public final String timestamp = "timestamp";
    }
}
