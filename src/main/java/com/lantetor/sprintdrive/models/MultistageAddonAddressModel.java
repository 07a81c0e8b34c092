/*
 * One geocoded stage address of an addon, with contact details and a stage_index.
 * SprintListViewData copies the first stage's address, coordinates and index onto a package.
 */
package com.lantetor.sprintdrive.models;

public class MultistageAddonAddressModel extends GeocodedAddressDataModel
{
	public String address_id;
	public String validation_status;
	
	public String full_name;
	public String company_name;
	public String phone_number;
	public String address_notes;
	public String email_address;
	public Integer stage_index;		
}
