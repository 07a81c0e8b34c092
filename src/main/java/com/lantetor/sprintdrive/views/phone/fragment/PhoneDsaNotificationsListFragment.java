/*
 * Lists route notifications and, on a tap, marks that notification as read before opening its
 * details. TagReadNotificationTask adds the notification id to the stored read list in the
 * background. If the list changed, the shared sprint list data is updated first and selectItem
 * runs from that callback. Otherwise selectItem runs directly from onPostExecute. onResume hides
 * the drawer toggle, sets the title and redraws the rows, and onStop shows the toggle again.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaNotificationsData;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.RouteNotification;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaNotificationsListFragmentAdapter;

import java.util.List;

/**
 * Displays the list of active/open Notifications
 */
public class PhoneDsaNotificationsListFragment extends BaseFragment
{
    public final static String TAG = PhoneDsaNotificationsListFragment.class.getSimpleName();

    //region Private variables
    private PhoneDsaNotificationsListFragmentAdapter adapter;
    // endregion

    //region Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter gets only a context here; no list is passed to it from this fragment.
        adapter = new PhoneDsaNotificationsListFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_notification_list, null);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opening is deferred: the task records the read state first and then calls
                // selectItem.
                tagAsRead(position);
            }
        });

        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setActionBarDrawerToggleIndicatorEnabled(false);

        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_notifications)));

        // The rows are redrawn on every resume, including when returning from the details screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        setActionBarDrawerToggleIndicatorEnabled(true);
    }
    // endregion

    //region UI logic

    private void tagAsRead(int position)
    {
        // getItem returns an Object, so the cast depends on the adapter holding RouteNotification
        // items.
        RouteNotification notification = (RouteNotification) adapter.getItem(position);
        TagReadNotificationTask task = new TagReadNotificationTask(notification);
        task.execute();
    }

    private void selectItem(RouteNotification notification)
    {
        // selectItem runs from asynchronous callbacks, so the fragment may already be detached; in
        // that case nothing opens.
        if(!isAdded())
        {
            return;
        }

        PhoneDsaNotificationDetailsFragment fragment = new PhoneDsaNotificationDetailsFragment();
        fragment.setNotification(notification);

        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaNotificationDetailsFragment.TAG, true, TAG);
    }
    // endregion

    //region Background tasks
    private class TagReadNotificationTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The task keeps the tapped notification so it can open it once the background work is
         * done.
         */
        private RouteNotification notification;

        public TagReadNotificationTask(RouteNotification notification)
        {
            this.notification = notification;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            List<String> read_notifications = DsaNotificationsData.getReadNotifications(getContext());
            // Ids are stored as decimal strings, so an id of 42 is saved as "42". The contains
            // check means tapping the same notification twice writes it only once.
            String notification_id = Long.toString(notification.operations_notification_id);
            if(!read_notifications.contains(notification_id))
            {
                read_notifications.add(notification_id);
                DsaNotificationsData.setReadNotifications(getContext(), read_notifications);

                // The unread notifications changed.
                return true;
            }

            // The unread notifications did NOT change.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean needs_update)
        {
            super.onPostExecute(needs_update);
            // true means the read list was written, so the shared sprint list data is rebuilt, and
            // the details open only after it reports completion.
            if(needs_update)
            {
                DsaSprintListViewData.getInstance(getContext()).update(new ISprintListViewDataCallback()
                {
                    @Override
                    public void onUpdateData()
                    {
                        selectItem(notification);
                    }
                });
            }
            else
            {
                selectItem(notification);
            }
        }
    }
    // endregion
}
