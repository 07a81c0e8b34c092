/*
 * Names the "coordinates" table for DbTable and gives, through columns, its four column names:
 * coordinate_id, latitude, longitude and timestamp, each valued as its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "coordinates".
 */
public final class CoordinatesTable extends DbTable {

    public final Column columns = new Column();

    public CoordinatesTable() {
        super("coordinates");
    }

    public class Column  {

        public final String coordinate_id = "coordinate_id";
        public final String latitude = "latitude";
        public final String longitude = "longitude";
        public final String timestamp = "timestamp";
    }
}
