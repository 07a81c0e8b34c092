/*
 * Names the "offer_load_items" table for DbTable; columns lists its seven column names, from
 * vehicle_load_list_id to server_url, each spelled exactly as its field name, so
 * columns.zone_number reads "zone_number".
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "offer_load_items".
 */
public final class OfferLoadItemsTable extends DbTable {

    public final Column columns = new Column();

    public OfferLoadItemsTable() {
        super("offer_load_items");
    }

    public class Column  {

        public final String vehicle_load_list_id = "vehicle_load_list_id";
        public final String operating_location_id = "operating_location_id";
        public final String driver_id = "driver_id";
        public final String zone_number = "zone_number";
        public final String delivery_date = "delivery_date";
        public final String total_packages = "total_packages";
        public final String server_url = "server_url";
    }
}
