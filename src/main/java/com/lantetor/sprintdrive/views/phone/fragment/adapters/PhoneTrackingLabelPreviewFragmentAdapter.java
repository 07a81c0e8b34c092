/*
 * Shows each package as a tracking label by wrapping it in a FinishSprintGroupItemModel, the row
 * type the tablet print-label adapter renders. Rows are then built by that parent adapter, and
 * each one has its check view hidden after the parent fills it.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletPrintLabelFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking label previews with their QR codes, one per package. Unlike the tablet's print list
 * nothing is picked here, so the check box is hidden.
 */
public class PhoneTrackingLabelPreviewFragmentAdapter extends TabletPrintLabelFragmentAdapter {

    public PhoneTrackingLabelPreviewFragmentAdapter(Context context, List<PackageDataModel> packs) {
        // wrap is static because it must run inside the super call, before this object exists.
        super(context, wrap(packs));
    }

    private static List<FinishSprintGroupItemModel> wrap(List<PackageDataModel> packs) {
        List<FinishSprintGroupItemModel> items = new ArrayList<>();
        // A null package list gives an empty list, so the adapter shows no rows instead of
        // failing.
        if (packs != null) {
            for (PackageDataModel pack : packs) {
                items.add(new FinishSprintGroupItemModel(pack));
            }
        }
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // This runs on every call, including recycled rows, so a check view the parent shows again
        // is hidden each time.
        v.findViewById(R.id.ivCheck).setVisibility(View.GONE);
        return v;
    }
}
