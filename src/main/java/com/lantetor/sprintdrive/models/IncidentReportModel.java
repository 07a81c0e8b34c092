/*
 * One incident report, carrying its driver, location, sprint address and timestamp; description
 * defaults to empty rather than null.
 */
package com.lantetor.sprintdrive.models;

public class IncidentReportModel
{
	public Long incident_report_id;
	public Long driver_id;
	public String location;
	public String description = "";
	public String sprint_address;
	
	public String timestamp;	
}
