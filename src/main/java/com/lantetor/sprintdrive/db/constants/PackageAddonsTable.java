/*
 * Names the "package_addons" table for DbTable; columns holds five column names, and package_id
 * and addon_id match names in AssociatePackagesTable and AddonsTable.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "package_addons".
 */
public final class PackageAddonsTable extends DbTable {

    public final Column columns = new Column();

    public PackageAddonsTable() {
        super("package_addons");
    }

    public class Column  {

        public final String package_id = "package_id";
        public final String addon_id = "addon_id";
        public final String driver_id = "driver_id";
        public final String action_type = "action_type";
        public final String notes = "notes";
    }
}
