/*
 * One offered vehicle load list; every field, including counts and dates, is kept as a string.
 */
package com.lantetor.sprintdrive.models;

public class OfferLoadDetailsItem
{
	public String vehicle_load_list_id;
	public String operating_location_id;
	public String driver_id;
	public String zone_number;
	public String delivery_date;
	public String total_packages;
	public String server_url;	
}
