/*
 * Adds delivery details to the group item: photo, signature, notes, an id_scanned flag starting
 * false, and a photos list that starts empty.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FinishSprintDeliveryGroupItemModel extends FinishSprintGroupItemModel {
    public String photo;
    public String signature;
    public List<String> photos = new CopyOnWriteArrayList<>();
    public String notes;
    public Boolean id_scanned = false;

    public FinishSprintDeliveryGroupItemModel(PackageDataModel p) {
        super(p);
    }
}
