package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;

import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintDetailsModel;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletSprintDetailsFragmentAdapter;

/**
 * The phone's sprint notes list: the same distinct addon, sprint and package notes as the
 * tablet's.
 */
public class PhoneSprintDetailsFragmentAdapter extends TabletSprintDetailsFragmentAdapter {

    public PhoneSprintDetailsFragmentAdapter(Context context, PackageDataModel pack, SprintDetailsModel sprintDetails) {
        super(context, pack, sprintDetails);
    }
}
