/*
 * One package within sprint details, carrying label data, description, weight, type, position,
 * status with its notes and time, and RFID identifiers, all as strings.
 */
package com.lantetor.sprintdrive.models;

public class SprintDetailsPackageModel
{
	public String zpl_label;
	public String description;
	public String weight;
	public String notes;
	public String package_type;
	public String latitude;
	public String longitude;
	public String status;
	public String status_notes;
	public String status_time;
	public String label_image_url;
	
	public String rfid_tag_id;
	public String rfid_tag_code;
	public String rfid_internal_code;
}
