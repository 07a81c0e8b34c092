/*
 * One offered load-list entry: sprint, package, vehicle and list ids, tracking and order numbers,
 * pickup and delivery addresses, delivery date and zone, with every scalar held as a string.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.AddressDataModel;

public class GetOfferLoadListDetailsItem {
    public String sprint_id;
    public String package_id;
    public String vehicle_id;
    public String vehicle_load_list_id;
    public String tracking_identifier;
    public String customer_order_number;
    public AddressDataModel pickup_details;
    public AddressDataModel delivery_details;
    public String delivery_date;
    public String zone_number;
}
