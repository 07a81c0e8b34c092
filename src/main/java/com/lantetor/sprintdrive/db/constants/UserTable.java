/*
 * Column names for the "users" table: driver, location, client and vehicle ids, a session
 * identifier, the base URL and login credentials.
 */
package com.lantetor.sprintdrive.db.constants;

public final class UserTable extends DbTable {

    public Column columns = new Column();

    public UserTable() {
        super("users");
    }

    public class Column  {

        /**
         * These fields are not final, so a caller could reassign them through Table.users.
         */
        public String driver_id = "driver_id";
        public String operating_location_id = "operating_location_id";
        public String user_id = "user_id";
        public String client_id = "client_id";
        public String vehicle_id = "vehicle_id";
        public String session_identifier = "session_identifier";
        public String base_url = "base_url";
        public String username = "username";
        public String password = "password";
    }

}
