package com.lantetor.sprintdrive.models;

/**
 * Class to manage fedex packages list item data model
 */
public class DispatchFedExPackagesItem {
    public String barcode;
    public String package_id;
    public String sprint_id;
    /**
     * Starts as true, so an item counts as valid until something sets it otherwise.
     */
    public Boolean is_valid  = new Boolean(true);
    public String error_message;
    public String same_load_list;
    public String vehicle_load_list_id;
}
