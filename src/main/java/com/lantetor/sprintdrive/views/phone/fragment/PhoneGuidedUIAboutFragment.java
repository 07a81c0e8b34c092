/*
 * Builds the about screen: it shows the app version and the base URL from UserDataUtils and sets
 * fonts on the text views. A long press on the logo opens the debug activity and finishes the
 * current one.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIDebugActivity;

public class PhoneGuidedUIAboutFragment extends BaseFragment {
  public static final String TAG = PhoneGuidedUIAboutFragment.class.getSimpleName();
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_phone_about, null);

    AppData appData = AppData.getInstance();

    ImageView ivLogoAbout = (ImageView) v.findViewById(R.id.ivLogoAbout);
    ivLogoAbout.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        Intent intent = new Intent(getContext(), PhoneGuidedUIDebugActivity.class);
        startActivity(intent);
        getActivity().finish();
        // Returning false leaves the long press unmarked as handled.
        return false;
      }
    });

    TextView tvVersion = (TextView) v.findViewById(R.id.tvVersion);
    // The version name is appended straight after the short version label.
    tvVersion.setText(getString(R.string.label_version_short) + appData.getAppInfoData().versionName);

    TextView tvBaseUrl = (TextView) v.findViewById(R.id.tvBaseUrl);
    tvBaseUrl.setText(UserDataUtils.getBaseUrl(getContext()));

    TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);

    // FontUtils gets three groups: base URL and description first, version second, and an empty
    // third.
    FontUtils.setTypeFaceForViews(
      new TextView[]{tvBaseUrl, tvDescription},
      new TextView[]{tvVersion},
      new TextView[]{}
    );

    return v;
  }
}
