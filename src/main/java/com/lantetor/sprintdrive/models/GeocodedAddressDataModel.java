/*
 * Adds string latitude and longitude, plus an apartment flag that defaults to false, to the
 * inherited address fields.
 */
package com.lantetor.sprintdrive.models;

public class GeocodedAddressDataModel extends AddressDataModel
{
	public String latitude;
	public String longitude;	
	public Boolean apartment = false;
}
