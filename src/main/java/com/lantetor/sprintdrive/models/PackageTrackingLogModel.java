/*
 * One tracking log entry for a package within a sprint. It records the log type id, position,
 * device time, speed, RFID tag code, quantity and container counts as strings, and the address.
 * notes defaults to empty rather than null.
 */
package com.lantetor.sprintdrive.models;

public class PackageTrackingLogModel
{
	public Long tracking_log_id;
	public Long package_tracking_log_type_id;
	public Long package_id;
	public Long sprint_id;
	public String longitude;
	public String latitude;
	
	public String notes = "";
	
	public String device_time;
	
	public String rfid_tag_code;
	public Long current_speed;
	
	public String products;
	public String boxes;
	public String totes;
	public String cases;
	public String coolers;
	public String containers;	
	public String quantity;
	
	public String address;
	public String address_1;
	public String address_2;
	public String city;
	public String postal_code;
	public String state;
}
