/*
 * Names the "package_attachments" table for DbTable; its two columns, package_id and
 * attachment_id, carry the same names as id columns in AssociatePackagesTable and
 * AttachmentsTable.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "package_attachments".
 */
public final class PackageAttachmentsTable extends DbTable {

    public final Column columns = new Column();

    public PackageAttachmentsTable() {
        super("package_attachments");
    }

    public class Column  {

        public final String package_id = "package_id";
        public final String attachment_id = "attachment_id";
    }
}
