/*
 * Supplies the four pages of a swipeable tab set. Positions 1, 2 and 3 give profile, settings and
 * about, and every other position gives the dashboard. getItem builds a new fragment on each call,
 * and getPageTitle returns the matching string resource passed through
 * FontUtils.getRegularFormattedText.
 */
package com.lantetor.sprintdrive.views.phone.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIAboutFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIDashboardFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIProfileFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUISettingsFragment;

public class PhoneGuidedUIMainActivityAdapter extends FragmentPagerAdapter {

    /**
     * This context is used only to look up page-title strings in getPageTitle.
     */
    private Context context;

    public PhoneGuidedUIMainActivityAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The default branch covers position 0 and any out-of-range value, so getItem always
        // returns a new fragment.
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new PhoneGuidedUIProfileFragment();
                break;
            case 2:
                fragment = new PhoneGuidedUISettingsFragment();
                break;
            case 3:
                fragment = new PhoneGuidedUIAboutFragment();
                break;
            default:
                fragment = new PhoneGuidedUIDashboardFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // This count must stay in step with the switch cases; raising it without adding cases
        // would show extra dashboard pages.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        switch (position) {
            case 1:
                title = FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_profile));
                break;
            case 2:
                title = FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_settings));
                break;
            case 3:
                title = FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_about));
                break;
            default:
                // Titles follow the same position mapping as getItem; for example, position 3
                // yields the about title and position 0 the dashboard title.
                title = FontUtils.getRegularFormattedText(context.getString(R.string.label_fragment_title_dashboard));
                break;
        }
        return title;
    }
}
