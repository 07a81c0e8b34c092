/*
 * Holds one longitude and latitude pair, both kept as strings.
 */
package com.lantetor.sprintdrive.models;

public class LastLocation {
	
	public String longitude;	
	public String latitude;
	
	

}
