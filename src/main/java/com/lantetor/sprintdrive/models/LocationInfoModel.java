/*
 * Extends the inherited address with an operating location's id and name.
 */
package com.lantetor.sprintdrive.models;

public class LocationInfoModel extends AddressDataModel
{
	public Long operating_location_id;
	public String location_name;			
}
