package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;

import com.lantetor.sprintdrive.models.VehicleTypeChecklistItemModel;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletVehicleChecklistFragmentAdapter;

import java.util.List;

/**
 * The phone's vehicle checklist: the same check rows and states as the tablet's.
 */
public class PhoneVehicleChecklistFragmentAdapter extends TabletVehicleChecklistFragmentAdapter {

    public PhoneVehicleChecklistFragmentAdapter(Context context, List<VehicleTypeChecklistItemModel> items) {
        super(context, items);
    }
}
