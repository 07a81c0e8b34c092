/*
 * Column names for the table that RoutesTable passes to DbTable as "load_lists", not "routes":
 * route id, route index, overview polyline and timestamp.
 */
package com.lantetor.sprintdrive.db.constants;

public final class RoutesTable extends DbTable {

    public Column columns = new Column();

    public RoutesTable() {
        super("load_lists");
    }

    public class Column  {

        public final String route_id = "route_id";
        public final String route_index = "route_index";
        public final String overview_polyline = "overview_polyline";
        public final String timestamp = "timestamp";
    }
}
