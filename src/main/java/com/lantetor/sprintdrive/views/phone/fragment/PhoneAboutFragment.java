/*
 * Shows the about screen with the app version and base URL, and turns a long press on the logo
 * into a password prompt that opens the debug fragment when the password matches. The debug
 * fragment gets this fragment as its callback. When it reports changed background-service
 * settings, an alert is shown. Dismissing that alert schedules a relaunch of the splash screen and
 * ends the process.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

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
import com.lantetor.sprintdrive.utils.HashUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDebugFragmentCallback;

/**
 * Implements the debug callback so the debug fragment it opens can report setting changes back
 * here.
 */
public class PhoneAboutFragment extends BaseFragment implements IPhoneDebugFragmentCallback {
	public static final String TAG = PhoneAboutFragment.class.getSimpleName();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout attributes are not resolved against the
		// container.
		View v = inflater.inflate(R.layout.fragment_phone_about, null);
		AppData appData = AppData.getInstance();
		ImageView ivLogoAbout = (ImageView)v.findViewById(R.id.ivLogoAbout);
		ivLogoAbout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DialogUtils.showTextInputDialog(getActivity(), getString(R.string.dialog_message_enter_password), true, getString(R.string.button_all_caps_done), getString(R.string.button_all_caps_cancel), new ITextInputDialogListener() {
					@Override
					public void onSubmit(String value) {
						// The typed text is MD5-hashed and compared to a fixed hex digest ignoring
						// case, so the hash matches whether HashUtils returns upper- or lowercase
						// hex; any other input only shows an error toast.
						if("0e561187d51609f59a35e1079f062c7a".equalsIgnoreCase(HashUtils.generateMD5(value))) {
							openDebugMenu();
						}else{
							showToast(getString(R.string.error_message_invalid_password));
						}
					}

					@Override
					public void onCancel() {

					}
				});
				// Returning false leaves the long press unconsumed; the dialog is already shown
				// either way.
				return false;
			}
		});
		TextView tvVersion = (TextView)v.findViewById(R.id.tvVersion);
		tvVersion.setTypeface(appData.getFontData().bold);
		// The short version label and versionName are joined directly, so any spacing must come
		// from the string resource.
		tvVersion.setText(getString(R.string.label_version_short) + appData.getAppInfoData().versionName);
		TextView tvBaseUrl = (TextView)v.findViewById(R.id.tvBaseUrl);
		tvBaseUrl.setTypeface(appData.getFontData().regular);
		tvBaseUrl.setText(UserDataUtils.getBaseUrl(getContext()));

		TextView tvDescription = (TextView)v.findViewById(R.id.tvDescription);
		tvDescription.setTypeface(appData.getFontData().regular);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requires the host activity to be a BaseSprintDriveActivity; the title is set on every
		// resume so it comes back after the debug fragment is popped.
		ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_about)));
	}

	@Override
	public void onBgServicesSettingsChanged() {
		// Invoked through IPhoneDebugFragmentCallback; the restart happens only after the user
		// dismisses the alert.
		DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.dialog_message_bg_service_settings_changed), getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent mStartActivity = new Intent(getContext(), SplashScreenActivity.class);
				int mPendingIntentId = 123456;
				// FLAG_CANCEL_CURRENT with the fixed request code replaces any earlier pending
				// intent for this restart, and FLAG_IMMUTABLE keeps the intent from being altered
				// by the receiver.
				PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager mgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
				// The RTC alarm fires 100 ms later, after System.exit has killed the process, so
				// the app starts again from the splash screen in a fresh process.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				System.exit(0);
			}
		});
	}

	/**
	 * Sets the callback before the transaction so the debug fragment can notify this fragment, and
	 * adds it to the back stack under this fragment's TAG.
	 */
	private void openDebugMenu() {
		PhoneDebugFragment debugFragment = new PhoneDebugFragment();
		debugFragment.setCallback(this);
		((BaseSprintDriveActivity) getActivity()).openFragment(debugFragment, R.id.mainContent, PhoneDebugFragment.TAG, true, TAG);
	}
}
