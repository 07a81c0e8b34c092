/*
 * One package addon with its description, notes, display colour and list of staged addresses.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;

public class PackageAddonModel
{
	public Long addon_id;
	public String description;
	public String notes;
	public String display_color;
	
	public List<MultistageAddonAddressModel> address;		
}
