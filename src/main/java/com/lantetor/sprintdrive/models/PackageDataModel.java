/*
 * A geocoded package stop that combines tracking, addon, contact, status and address data. The
 * copy constructor duplicates another instance field by field. compareTo orders packages by
 * ascending package_index, so sorting a list arranges packages by that index.
 */
package com.lantetor.sprintdrive.models;

import java.util.ArrayList;
import java.util.List;

public class PackageDataModel extends GeocodedAddressDataModel implements Comparable<PackageDataModel>
{
	public Long package_id;
	public String tracking_identifier;
	public Long vehicle_load_list_content_id;
	public Long sprint_id;
	public String customer_order_number;
	public String action_type;
	public String time_available;
	public String delivery_time;
	public String bin_location;
	public String image_url;
	public String rfid_tag_code;
	public String rfid_internal_code;

	
	public List<PackageAddonModel> addons;	
	
	public String address_id;
	public String full_name;
	public String company_name;
	public String phone_number;
	public String address_notes;
	public String email_address;		
	public Integer validation_status; //0 - approximate, 1 - accurate
	
	public String package_description;
	public String package_notes;
	public Integer package_type_id;
	public Integer package_index;
	
	public Long eta;
	
	public String clinic_account_number;
	public String package_tracking_log_type_id;
	public String package_tracking_log_type_code;
	public String client_name;
	public Integer active_step;
	public String quantity;
	public String antech_laboratory_name;
	public String will_call_type;
	public String estimated_time_arrival;
	
	public String sprint_notes;
	
	public PackageDataModel()
	{
	}
	
	/**
	 * Fields up to sprint_notes's guarded group are copied without null checks, so each must be
	 * set on old; a null package_id, addons or string there throws NullPointerException.
	 */
	public PackageDataModel(PackageDataModel old)
	{
		// Boxed numbers and strings are immutable, so these new instances simply hold equal
		// values.
		package_id = new Long(old.package_id); 
		tracking_identifier = new String(old.tracking_identifier);
		vehicle_load_list_content_id = new Long(old.vehicle_load_list_content_id);
		sprint_id = new Long(old.sprint_id);
		customer_order_number = new String(old.customer_order_number);
		action_type = new String(old.action_type);
		time_available = new String(old.time_available);
		delivery_time = new String(old.delivery_time);
		bin_location = new String(old.bin_location);
		image_url = new String(old.image_url);
		rfid_tag_code = new String(old.rfid_tag_code);
		rfid_internal_code = new String(old.rfid_internal_code);
		// The list object is new, but it holds the same PackageAddonModel elements as old, so
		// editing an addon affects both packages.
		addons = new ArrayList<PackageAddonModel>(old.addons);		
		address_id = new String(old.address_id);
		full_name = new String(old.full_name);
		company_name = new String(old.company_name);
		phone_number = new String(old.phone_number);
		address_notes = new String(old.address_notes);
		email_address = new String(old.email_address);
		// Building a new Integer unboxes old.validation_status, which therefore must not be null;
		// the same holds for package_type_id and package_index.
		validation_status = new Integer(old.validation_status);
		latitude = new String(old.latitude);
		longitude = new String(old.longitude);
		package_description = new String(old.package_description);
		package_notes = new String(old.package_notes);
		package_type_id = new Integer(old.package_type_id);
		package_index = new Integer(old.package_index);
		// eta, apartment and the inherited address fields are assigned by reference, so nulls are
		// copied as nulls.
		eta = old.eta;
		apartment = old.apartment;
		address_1 = old.address_1;
		address_2 = old.address_2;
		city = old.city;
		state = old.state;
		postal_code = old.postal_code;
		
		// From here on, each optional field is copied only when old has it, and otherwise stays
		// null.
		if(old.clinic_account_number != null)
		{
			clinic_account_number = new String(old.clinic_account_number);
		}
		
		if(old.package_tracking_log_type_id != null)
		{
			package_tracking_log_type_id = new String(old.package_tracking_log_type_id);
		}
		
		if(old.package_tracking_log_type_code != null)
		{
			package_tracking_log_type_code = new String(old.package_tracking_log_type_code);
		}
		
		if(old.client_name != null)
		{
			client_name = new String(old.client_name);
		}
		
		if(old.active_step != null)
		{
			active_step = new Integer(old.active_step);
		}
		
		if(old.quantity != null)
		{
			quantity = new String(old.quantity);
		}
		
		if(old.antech_laboratory_name != null)
		{
			antech_laboratory_name = new String(old.antech_laboratory_name);
		}
		
		if(old.will_call_type != null)
		{
			will_call_type = new String(old.will_call_type);
		}
		
		if(old.estimated_time_arrival != null)
		{
			estimated_time_arrival = new String(old.estimated_time_arrival);
		}
		
		if(old.sprint_notes != null)
		{
			sprint_notes = new String(old.sprint_notes);
		}
	}

	@Override
	public int compareTo(PackageDataModel other)
	{
		// Unboxes package_index on both sides, so both must be non-null. For example, indexes 2
		// and 5 give -1, so this package sorts first; equal indexes give 0.
		if(this.package_index > other.package_index)
		{
			return 1;
		}
		else
		if(this.package_index < other.package_index)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}			
}
