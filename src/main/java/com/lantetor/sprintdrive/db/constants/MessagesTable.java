/*
 * Describes the messages table for building SQL: the table name goes to DbTable, and Column holds
 * each column's name as a string.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "messages".
 */
public final class MessagesTable extends DbTable {

    public final Column columns = new Column();

    public MessagesTable() {
        super("messages");
    }

    /**
     * Inner and not static, so a Column needs an enclosing MessagesTable; read the names through
     * the columns field.
     */
    public class Column  {

        public final String message_id = "message_id";
        public final String priority = "priority";
        public final String message_content = "message_content";
        public final String timestamp = "timestamp";
    }
}
