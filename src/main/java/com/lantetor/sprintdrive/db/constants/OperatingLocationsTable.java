/*
 * Names the "operating_locations" table for DbTable; columns lists its twelve column names, each
 * string equal to its field name.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "operating_locations".
 */
public final class OperatingLocationsTable extends DbTable {

    public final Column columns = new Column();

    public OperatingLocationsTable() {
        super("operating_locations");
    }

    /**
     * operating_location_id is the same column name that AddonsTable, DeliveryNotesTable,
     * OfferLoadItemsTable and OperatingHoursTable declare.
     */
    public class Column  {

        public final String operating_location_id = "operating_location_id";
        public final String location_name = "location_name";
        public final String address_1 = "address_1";
        public final String address_2 = "address_2";
        public final String city = "city";
        public final String state = "state";
        public final String postal_code = "postal_code";
        public final String latitude = "latitude";
        public final String longitude = "longitude";
        public final String location_photo = "location_photo";
        public final String start_date = "start_date";
        public final String inactive = "inactive";
    }
}
