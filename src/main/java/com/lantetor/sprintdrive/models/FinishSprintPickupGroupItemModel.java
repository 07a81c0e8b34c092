/*
 * Pickup variant of the group item, adding photos, a signature, a signature name and a sprint tag;
 * photos starts null.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;

public class FinishSprintPickupGroupItemModel extends FinishSprintGroupItemModel {
    public List<String> photos;
    public String signature;
    public String signature_name;
    public String sprint_tag;

    public FinishSprintPickupGroupItemModel(PackageDataModel p) {
        super(p);
    }
}
