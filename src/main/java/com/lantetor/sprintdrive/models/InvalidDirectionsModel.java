/*
 * Flags a package's directions as invalid, with string coordinates and a comment that defaults to
 * empty.
 */
package com.lantetor.sprintdrive.models;

public class InvalidDirectionsModel
{
	public Long package_id;
	
	public String comment = "";
	public String latitude;
	public String longitude;			
}
