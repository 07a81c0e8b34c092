/*
 * Column names for the "sprint_stages" table, held as final strings that match their field names
 * and read through the single instance in Table.
 */
package com.lantetor.sprintdrive.db.constants;

public final class SprintStagesTable extends DbTable {

    public Column columns = new Column();

    public SprintStagesTable() {
        super("sprint_stages");
    }

    public class Column  {
        /**
         * package_id, action_type and the address, latitude and longitude names all match columns
         * in PackagesTable.
         */
        public final String package_id = "package_id";
        public final String action_type = "action_type";
        public final String stage_index = "stage_index";
        public final String is_done = "is_done";
        public final String address_1 = "address_1";
        public final String address_2 = "address_2";
        public final String city = "city";
        public final String state = "state";
        public final String postal_code = "postal_code";
        public final String latitude = "latitude";
        public final String longitude = "longitude";
    }
}
