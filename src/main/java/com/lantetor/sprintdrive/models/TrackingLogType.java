/*
 * Enum of package tracking log types, each holding the same text as its constant name.
 * SprintListViewData passes getValue results as keys into the database's type table to find the
 * numeric ids for PICKED_UP and DELIVERED.
 */
package com.lantetor.sprintdrive.models;

public enum TrackingLogType
{
	PROCESSING("PROCESSING"),
	IN_TRANSIT("IN_TRANSIT"),
	DELIVERED("DELIVERED"),
	REQUIRES_ATTENTION("REQUIRES_ATTENTION"),
	PICKED_UP("PICKED_UP"),
	CANCELLED("CANCELLED"),
	UNDELIVERABLE("UNDELIVERABLE"),
	INVALID_DIRECTIONS("INVALID_DIRECTIONS"),
	WAITING_PICKUP("WAITING_PICKUP"),
	ARRIVED("ARRIVED"),
	LEAVE_WAREHOUSE("LEAVE_WAREHOUSE"),
	FEDEX_RETURNS("FEDEX_RETURNS"),
	BERGEN_RETURNS("BERGEN_RETURNS"),
	DHL_RETURNS("DHL_RETURNS"),
	ANTECH_PICKUP("ANTECH_PICKUP"),
	ANTECH_ARRIVED_PICKUP("ANTECH_ARRIVED_PICKUP"),
	START_ROUTE("START_ROUTE"),
	PROXIMITY("PROXIMITY"),
	;
	
    private String value;
    
    TrackingLogType(String value)
    {
    	this.value = value;
    }
    
    public String getValue()
    {
    	return value;
    }	
}
