/*
 * Names the "attachments" table for DbTable; columns holds its five column names, each spelled as
 * its field name, e.g. columns.absolute_path is "absolute_path".
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "attachments".
 */
public final class AttachmentsTable extends DbTable {

    public final Column columns = new Column();

    public AttachmentsTable() {
        super("attachments");
    }

    public class Column  {

        public final String attachment_id = "attachment_id";
        public final String attachment_type = "attachment_type";
        public final String absolute_path = "absolute_path";
        public final String flags = "flags";
        public final String timestamp = "timestamp";
    }
}
