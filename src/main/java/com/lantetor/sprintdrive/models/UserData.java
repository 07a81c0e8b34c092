/*
 * Holds a user's ids, credentials, date string, session identifier and base URL.
 * SprintListViewData reads driver_id from it to load packages.
 */
package com.lantetor.sprintdrive.models;

public final class UserData
{
	public Long user_id;
	public Long client_id;
	
	public Long operating_location_id;	
	
	public Long driver_id;
	public Long vehicle_id;
	
	public String username;
	public String password;
	public String gmdate;
	public String session_identifier;
	
	public String base_url;
}
