/*
 * Links one stored image path to an incident report through both ids.
 */
package com.lantetor.sprintdrive.models;

public class IncidentReportImageModel
{
	public Long incident_report_image_id;
	public Long incident_report_id;
	public String image_path;
}
