/*
 * Express pickup result for one package stop: its ids, recipient and company, full address with
 * notes, coordinates and sort order held as strings, plus a numeric zone.
 */
package com.lantetor.sprintdrive.api;

public class ExpressPickupResponse extends SprintDriveAPIBaseResponse  {
    public Long package_id;
    public String vehicle_id;
	public String vehicle_load_list_id;
	public String full_name;
	public String address_1;
	public String address_2;
	public String city;
	public String company_name;
	public String address_notes;
	public String state;
	public String postal_code;
	public String latitude;
	public String longitude;
	public String sort_order;
	public Integer zone_number;
}
