/*
 * Column names for the "vehicle_checklist" table: a checklist id, short and detailed descriptions
 * and a sort order. The class is not declared final.
 */
package com.lantetor.sprintdrive.db.constants;

public class VehicleChecklistTable extends DbTable {

    public Column columns = new Column();

    public VehicleChecklistTable() { super("vehicle_checklist");}

    public class Column {
        public final String vehicle_type_checklist_id = "vehicle_type_checklist_id";
        public final String description = "description";
        public final String detailed_description = "detailed_description";
        public final String sort_order = "sort_order";
    }

}
