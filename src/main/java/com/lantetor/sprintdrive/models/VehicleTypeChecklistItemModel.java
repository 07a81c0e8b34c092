/*
 * One checklist item for a vehicle type, with a sort order and short and detailed descriptions.
 */
package com.lantetor.sprintdrive.models;

public class VehicleTypeChecklistItemModel
{	
	public Long vehicle_type_checklist_id;
	public Integer sort_order;
	public String description;
	public String detailed_description;
}
