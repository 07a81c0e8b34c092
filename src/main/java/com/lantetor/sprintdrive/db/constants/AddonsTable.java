/*
 * Describes the "addons" table: the constructor hands that name to DbTable, and columns holds each
 * column name as a string equal to its field name, so code can write table.columns.addon_id
 * instead of the literal "addon_id".
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "addons".
 */
public final class AddonsTable extends DbTable {

    public final Column columns = new Column();

    public AddonsTable() {
        super("addons");
    }

    /**
     * An inner class that is not static, so a Column can only be made through a table instance,
     * and each table object builds its own columns object.
     */
    public class Column  {

        public final String addon_id = "addon_id";
        public final String addon_code = "addon_code";
        public final String description = "description";
        public final String client_id = "client_id";
        public final String operating_location_id = "operating_location_id";
        public final String additional_charge = "additional_charge";
        public final String per_package = "per_package";
        public final String photo_required = "photo_required";
        public final String signature_required = "signature_required";
        public final String id_required = "id_required";
        public final String internal_use_only = "internal_use_only";
        public final String display_color = "display_color";
        public final String image_id = "image_id";
        public final String sort_order = "sort_order";
        public final String inactive = "inactive";
        public final String version = "version";
    }
}
