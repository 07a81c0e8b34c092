/*
 * Shows the message of one RouteNotification passed in through setNotification, with a Back button
 * that triggers the activity's back handling. The notification survives recreation because
 * onSaveInstanceState writes it out as JSON with Gson and onCreate parses it back. onStart hides
 * the drawer toggle, sets the title and renders the message as HTML, and onStop shows the toggle
 * again.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.RouteNotification;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.HtmlUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

/**
 * Displays the details of a route notification.
 */
public class PhoneDsaNotificationDetailsFragment extends BaseFragment
{
    public final static String TAG = PhoneDsaNotificationDetailsFragment.class.getSimpleName();
    /**
     * This Bundle key holds the Gson JSON of the notification.
     */
    private static final String STATE_NOTIFICATION = "notification";

    //region Private variables
    private TextView tvMessage;
   // endregion

    //region Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // State is restored only on recreation; on a first creation the value given to
        // setNotification stays. A null notification is saved as the JSON text null and comes back
        // as null.
        if (savedInstanceState != null)
        {
            notification = new Gson().fromJson(savedInstanceState.getString(STATE_NOTIFICATION), RouteNotification.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_NOTIFICATION, new Gson().toJson(notification));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_notification_details, null);
        tvMessage = (TextView) v.findViewById(R.id.tvMessage);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPressBack();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{tvMessage}, new TextView[]{btnBack}, new TextView[]{});
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setActionBarDrawerToggleIndicatorEnabled(false);

        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_details)));

        // Rendering here also covers a notification restored in onCreate, because onStart runs
        // after the view has been created.
        renderDetails();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        setActionBarDrawerToggleIndicatorEnabled(true);
    }
    // endregion

    //region Variables
    private RouteNotification notification;
    public void setNotification(RouteNotification notification)
    {
        this.notification = notification;
    }
    // endregion

    //region UI logic
    private void renderDetails()
    {
        // With no notification, tvMessage keeps whatever text the layout gives it.
        if(notification != null)
        {
            tvMessage.setText(HtmlUtils.fromHtml(notification.message));
        }
    }
    // endregion

    //region Button Callbacks
    private void onPressBack()
    {
        if(!isAdded())
        {
            return;
        }

        // Back is delegated to the activity, so this button behaves the same as the system back
        // key.
        getActivity().onBackPressed();
    }

    // endregion
}
