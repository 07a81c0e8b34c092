/*
 * Full details of one sprint: its ids, creation time, pickup and delivery addresses, notes and
 * operating location, plus its images.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;
import java.util.Map;

public class SprintDetailsModel
{
	public Long sprint_id;
	public String customer_order_number;
	public String tracking_identifier;
	public String time_created;
	public PackageAddressModel pickup_address;
	public PackageAddressModel delivery_address;
	public String notes;
	public String operating_location;
	
	/**
	 * Packages are keyed by string, so lookups need the key as text rather than as a number.
	 */
	public Map<String, SprintDetailsPackageModel> packages;						
	
	public List<ImageDataModel> images;
}
