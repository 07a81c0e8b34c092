/*
 * Names the "api_logs" table for DbTable and lists its seven column names in columns; each
 * constant's value is spelled exactly as its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "api_logs".
 */
public final class ApiLogsTable extends DbTable {

    public final Column columns = new Column();

    public ApiLogsTable() {
        super("api_logs");
    }

    public class Column  {

        public final String log_id = "log_id";
        public final String type = "type";
        public final String action = "action";
        public final String message = "message";
        public final String build_number = "build_number";
        public final String username = "username";
        public final String timestamp = "timestamp";
    }
}
