/*
 * A vehicle's type, description, weight and volume limits, location and temporary marker, all kept
 * as strings.
 */
package com.lantetor.sprintdrive.models;

public class VehicleProfileModel
{
	public String vehicle_id;
	public String vehicle_type_id;
	public String vehicle_type;
	public String description;
	public String maximum_weight;
	public String maximum_volume;
	public String location;				
	public String temporary_vehicle;
}
