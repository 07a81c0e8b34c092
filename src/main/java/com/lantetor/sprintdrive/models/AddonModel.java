/*
 * Plain holder for one addon record. Its boxed ids and Integer flags stay null, not 0, until
 * assigned.
 */
package com.lantetor.sprintdrive.models;

public class AddonModel {

    public Long addon_id;
    public String addon_code;
    public String description;
    public String additional_charge;
    public Integer per_package;
    public Integer sort_order;
    public String display_color;
    public String image_id;
    public Integer signature_required;
    public Integer id_required;
    public Integer photo_required;
    public Integer internal_use_only;
    public Integer inactive;
    public Long version;
    public Long client_id;

}
