/*
 * Opening and closing hours, as strings, for one weekday number.
 */
package com.lantetor.sprintdrive.models;

public class OperatingHourModel
{	
	public Long weekday;
	public String opening_hour;
	public String closing_hour;			
}
