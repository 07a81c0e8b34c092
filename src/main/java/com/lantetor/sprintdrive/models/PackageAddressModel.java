/*
 * A contact address with string coordinates and a numeric validation_status, unlike the string
 * status in the addon address models.
 */
package com.lantetor.sprintdrive.models;

public class PackageAddressModel extends AddressDataModel
{		
	public Long validation_status; //0 - approximate, 1 - accurate 			
	
	public String full_name;
	public String company_name;
	public String phone_number;
	public String email_address;		
	
	public String latitude;
	public String longitude;
}
