/*
 * Wraps a package in a finish-sprint list: takes its package_id as id, starts unscanned and keeps
 * the package; p must be non-null. Items sort by id ascending, so ids 5 and 9 give -1.
 */
package com.lantetor.sprintdrive.models;

public class FinishSprintGroupItemModel implements Comparable<FinishSprintGroupItemModel>  {
    public boolean is_scanned;
    public long id;
    public PackageDataModel pack;

    public FinishSprintGroupItemModel(PackageDataModel p) {
        this.id = p.package_id;
        this.is_scanned = false;
        this.pack = p;
    }

    @Override
    public int compareTo(FinishSprintGroupItemModel finishSprintGroupItemModel) {
        if (this.id > finishSprintGroupItemModel.id)
            return 1;
        if (this.id < finishSprintGroupItemModel.id)
            return -1;
        return 0;
    }
}
