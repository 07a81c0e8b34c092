/*
 * Groups package items under one id and action type. The constructor leaves full_name and
 * contact_number null and keeps the given packs list itself rather than a copy.
 */
package com.lantetor.sprintdrive.models;

import java.util.List;

public class FinishSprintModel {
    public long id;
    public String action_type;
    public String full_name;
    public String contact_number;
    public List<FinishSprintGroupItemModel> packs;

    public FinishSprintModel(long id, String action_type, List<FinishSprintGroupItemModel> packs) {
        this.id = id;
        this.action_type = action_type;
        this.packs = packs;
    }
}
