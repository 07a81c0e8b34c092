/*
 * Names the "exceptions" table for DbTable; columns lists its four column names, from exception_id
 * to exception_details, each holding the same text as its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "exceptions".
 */
public final class ExceptionsTable extends DbTable {

    public final Column columns = new Column();

    public ExceptionsTable() {
        super("exceptions");
    }

    public class Column  {

        public final String exception_id = "exception_id";
        public final String exception_name = "exception_name";
        public final String exception_date = "exception_date";
        public final String exception_details = "exception_details";
    }
}
