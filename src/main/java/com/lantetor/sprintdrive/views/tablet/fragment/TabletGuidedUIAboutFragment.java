/*
 * Shows the tablet About screen with the app version and provides two ways out of it. A long press
 * on the logo opens the debug activity and closes the current one. When background service
 * settings change, the callback shows an alert; dismissing it schedules the splash screen through
 * AlarmManager about 100 ms later and then ends the process, which restarts the app.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIDebugActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletDebugFragmentCallback;

public class TabletGuidedUIAboutFragment extends BaseFragment implements ITabletDebugFragmentCallback {
    public final static String TAG = TabletGuidedUIAboutFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_about, null);

        AppData appData = AppData.getInstance();

        TextView tvVersion = (TextView) v.findViewById(R.id.tvVersion);
        tvVersion.setText(getString(R.string.label_version_short) + appData.getAppInfoData().versionName);

        TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);

        // Both visible text views go in the first array, and the other two arrays are left empty.
        FontUtils.setTypeFaceForViews(new TextView[]{tvVersion, tvDescription}, new TextView[]{}, new TextView[]{});

        ImageView ivLogoAbout = (ImageView) v.findViewById(R.id.ivLogoAbout);
        ivLogoAbout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(TabletGuidedUIAboutFragment.this.getContext(), TabletGuidedUIDebugActivity.class);
                startActivity(intent);
                // Finishing the hosting activity means Back from the debug screen does not come
                // back here.
                getActivity().finish();

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onBgServicesSettingsChanged() {
        DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_warning),
                getString(R.string.dialog_message_bg_service_settings_changed), getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent mStartActivity = new Intent(TabletGuidedUIAboutFragment.this.getContext(), SplashScreenActivity.class);
                        int mPendingIntentId = 123456;
                        // FLAG_CANCEL_CURRENT replaces any pending intent already made with this
                        // request code. The intent must exist before the process ends, because the
                        // alarm fires after exit.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(TabletGuidedUIAboutFragment.this.getContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) TabletGuidedUIAboutFragment.this.getContext().getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        // The process is ended right after the alarm is set. The relaunch then
                        // comes only from the scheduled splash intent.
                        System.exit(0);
                    }
                });
    }
}
