/*
 * Shows the app version and description on the tablet About screen, and makes a long press on the
 * logo open a debug screen. The debug fragment is opened in the main content area with this
 * fragment registered as its callback. When the debug fragment reports that background service
 * settings changed, this fragment shows a warning. Once the warning is dismissed, it schedules the
 * splash screen to start again and ends the process.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletDebugFragmentCallback;

/**
 * About fragment, for the tablet UI
 */
public class TabletAboutFragment extends BaseFragment implements ITabletDebugFragmentCallback {

    /**
     * Passed to openFragment together with the debug fragment's own tag when the debug screen is
     * opened from here.
     */
    public static final String TAG = TabletAboutFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_about, null);

        AppData appData = AppData.getInstance();

        final TextView tvVersion = v.findViewById(R.id.tvVersion);
        // The short version label is followed directly by versionName from AppData's app info; no
        // separator is added here.
        tvVersion.setText(getString(R.string.label_version_short) + appData.getAppInfoData().versionName);

        final TextView tvDescription = v.findViewById(R.id.tvDescription);

        FontUtils.setTypeFaceForViews(
                new TextView[]{tvVersion, tvDescription},
                new TextView[]{},
                new TextView[]{}
        );

        // Set debug mode
        ImageView ivLogoAbout = v.findViewById(R.id.ivLogoAbout);
        ivLogoAbout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TabletDebugFragment debugFragment = new TabletDebugFragment();
                // This registration is what routes onBgServicesSettingsChanged back to this
                // fragment.
                debugFragment.setCallback(TabletAboutFragment.this);

                ((BaseSprintDriveActivity) getActivity()).openFragment(debugFragment, R.id.mainContent,
                        TabletDebugFragment.TAG, true, TabletAboutFragment.TAG);

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the title bar
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        // The title is set in onResume so it is restored each time this fragment returns to the
        // front, such as after going back from the debug screen.
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_about)));
    }

    @Override
    public void onBgServicesSettingsChanged() {
        // The restart runs only from the dismiss listener, so the process keeps running until the
        // user closes the alert.
        DialogUtils.displayAlert(getActivity(),
                getString(R.string.dialog_title_warning),
                getString(R.string.dialog_message_bg_service_settings_changed),
                getString(R.string.button_ok),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent mStartActivity = new Intent(getContext(), SplashScreenActivity.class);
                        // NEW_TASK lets the splash activity start from the alarm, which fires
                        // outside any existing activity.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        int mPendingIntentId = 123456;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code and intent, so repeated changes leave a single pending
                        // restart. FLAG_IMMUTABLE stops the receiver from altering the intent.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires 100 ms of wall-clock time later. Meanwhile System.exit
                        // ends the current process, so the app comes back up through the splash
                        // screen in a new process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);

                    }
                });
    }

}
