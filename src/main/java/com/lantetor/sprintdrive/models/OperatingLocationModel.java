/*
 * A geocoded operating location with its name, photo, start date, an integer inactive marker, and
 * operating hours keyed by string.
 */
package com.lantetor.sprintdrive.models;

import java.util.Map;

public class OperatingLocationModel extends GeocodedAddressDataModel
{
	public String location_name;
	public String location_photo;
	public String start_date;	
	public Integer inactive;
	public Map<String, OperatingHourModel> operating_hours;		
}
