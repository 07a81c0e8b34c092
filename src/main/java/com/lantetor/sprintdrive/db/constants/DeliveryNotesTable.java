/*
 * Names the "delivery_notes" table for DbTable; columns holds its only two column names,
 * operating_location_id and content.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "delivery_notes".
 */
public final class DeliveryNotesTable extends DbTable {

    public final Column columns = new Column();

    public DeliveryNotesTable() {
        super("delivery_notes");
    }

    public class Column  {

        public final String operating_location_id = "operating_location_id";
        public final String content = "content";
    }
}
