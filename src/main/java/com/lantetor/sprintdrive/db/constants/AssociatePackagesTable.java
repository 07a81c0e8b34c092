/*
 * Names the "associate_packages" table for DbTable; columns gives its column names, each held as
 * text equal to its field name, so a column is renamed by editing the string value and not only
 * the field.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "associate_packages".
 */
public final class AssociatePackagesTable extends DbTable {

    public final Column columns = new Column();

    public AssociatePackagesTable() {
        super("associate_packages");
    }

    /**
     * Eleven column names, with the address split into separate columns from address_1 through
     * postal_code.
     */
    public class Column  {

        public final String package_id = "package_id";
        public final String sprint_id = "sprint_id";
        public final String sprint_address_id = "sprint_address_id";
        public final String package_index = "package_index";
        public final String company_name = "company_name";
        public final String address_1 = "address_1";
        public final String address_2 = "address_2";
        public final String city = "city";
        public final String state = "state";
        public final String postal_code = "postal_code";
        public final String status = "status";
    }
}
