/*
 * Names the "incident_report_images" table for DbTable; columns gives its four column names, among
 * them incident_report_id, the same column name that IncidentReportTable declares.
 */
package com.lantetor.sprintdrive.db.constants;

/**
 * Table "incident_report_images".
 */
public final class IncidentReportImageTable extends DbTable {

    public final Column columns = new Column();

    public IncidentReportImageTable() {
        super("incident_report_images");
    }

    public class Column  {

        public final String incident_report_image_id = "incident_report_image_id";
        public final String incident_report_id = "incident_report_id";
        public final String image_path = "image_path";
        public final String timestamp = "timestamp";
    }
}
