/*
 * Names the "direction_fields" table, plural where the class name is not, for DbTable; columns
 * gives its five column names, each string equal to its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "direction_fields".
 */
public final class DirectionFieldTable extends DbTable {

    public final Column columns = new Column();

    public DirectionFieldTable() {
        super("direction_fields");
    }

    public class Column  {

        public final String field_id = "field_id";
        public final String field_type = "field_type";
        public final String text = "text";
        public final String value = "value";
        public final String timestamp = "timestamp";
    }
}
