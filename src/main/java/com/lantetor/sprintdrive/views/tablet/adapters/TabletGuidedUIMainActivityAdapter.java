/*
 * Supplies the four pages of the tablet guided UI pager: for each position it builds a new
 * fragment and a styled title. Both use the same position mapping, so the page content and its
 * title always agree.
 */
package com.lantetor.sprintdrive.views.tablet.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIAboutFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIDashboardFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIProfileFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISettingsFragment;

/**
 * Simple adapter that just returns the fragment according to the selected page.
 */
public class TabletGuidedUIMainActivityAdapter extends FragmentPagerAdapter {

    /**
     * Held only to resolve the page title strings in getPageTitle.
     */
    private Context context;

    public TabletGuidedUIMainActivityAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 1 to 3 map to profile, settings and about. Position 0, and any position
        // outside 1 to 3, falls to the default branch and gets the dashboard.
        switch (position) {
            case 1:
                return new TabletGuidedUIProfileFragment();
            case 2:
            return new TabletGuidedUISettingsFragment();
            case 3:
                return new TabletGuidedUIAboutFragment();
            default:
                return new TabletGuidedUIDashboardFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the number of pages the two switches map. For example, raising it to 5 would
        // add a fifth page that repeats the dashboard through the default branch.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Set up the page name according to the pager item
        switch (position) {
            // Follows the same mapping as getItem; each title is a resource string passed through
            // FontUtils for the regular styling.
            case 1:
                return FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_profile));
            case 2:
                return FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_settings));
            case 3:
                return FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_about));
            default:
                return FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_dashboard));
        }
    }
}
