/*
 * One logged vehicle position with its load list id, speed as a string and a numeric timestamp.
 */
package com.lantetor.sprintdrive.models;

public class VehicleLocationModel
{
	public Long location_log_id;
	public Long vehicle_id;
	public String vehicle_load_list_id;
	public String latitude;
	public String longitude;
	public String current_speed;
	public Long timestamp;
}
