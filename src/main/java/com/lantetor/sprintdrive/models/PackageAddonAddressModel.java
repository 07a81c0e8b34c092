/*
 * An addon's address with contact details, validation status and string coordinates. Unlike
 * MultistageAddonAddressModel, it extends AddressDataModel directly and has no stage_index.
 */
package com.lantetor.sprintdrive.models;

public class PackageAddonAddressModel extends AddressDataModel
{	
	public String address_id;
	public String validation_status;
	
	public String full_name;
	public String company_name;
	public String phone_number;
	public String address_notes;
	public String email_address;		
	
	public String latitude;
	public String longitude;
}
