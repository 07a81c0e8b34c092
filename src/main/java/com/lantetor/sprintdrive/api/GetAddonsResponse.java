/*
 * Add-ons reply: an operating location id and its list of add-on models.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.AddonModel;

import java.util.List;

public class GetAddonsResponse extends SprintDriveAPIBaseResponse {
    public Long operating_location_id;
    public List<AddonModel> addons;
}
