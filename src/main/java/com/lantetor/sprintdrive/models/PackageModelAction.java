/*
 * Enum of the two package actions, each holding the lower-case string that getValue returns.
 */
package com.lantetor.sprintdrive.models;

public enum PackageModelAction
{	
	PICKUP("pickup"),
	DELIVERY("delivery"),
	;
	
    private String value;
    
    PackageModelAction(String value)
    {
    	this.value = value;
    }
    
    public String getValue()
    {
    	return value;
    }	
}
