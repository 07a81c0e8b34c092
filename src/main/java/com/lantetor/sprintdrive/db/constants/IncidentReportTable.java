/*
 * Names the "incident_reports" table for DbTable; columns lists its six column names, each equal
 * to its field name, and incident_report_id also appears in IncidentReportImageTable's columns.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "incident_reports".
 */
public final class IncidentReportTable extends DbTable {

    public final Column columns = new Column();

    public IncidentReportTable() {
        super("incident_reports");
    }

    public class Column  {

        public final String incident_report_id = "incident_report_id";
        public final String driver_id = "driver_id";
        public final String sprint_address = "sprint_address";
        public final String location = "location";
        public final String description = "description";
        public final String timestamp = "timestamp";
    }
}
