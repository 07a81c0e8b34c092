/*
 * Lists route notifications by subject and gives read and unread titles different typefaces.
 * `initData` loads both the notifications and the IDs of read ones from `DsaNotificationsData`. It
 * runs in the constructor and again in each `notifyDataSetChanged` call, so a refresh always
 * reflects the stored data.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaNotificationsData;
import com.lantetor.sprintdrive.models.RouteNotification;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.List;

public class PhoneDsaNotificationsListFragmentAdapter extends BaseAdapter
{

    private Context context;
    private List<RouteNotification> notifications;
    /**
     * Holds the IDs of read notifications as strings; each row tests for its own ID's `toString()`
     * form.
     */
    private List<String> read_notifications;

    public PhoneDsaNotificationsListFragmentAdapter(Context context)
    {
        this.context = context;
        initData();
    }

    @Override
    public int getCount()
    {
        return notifications.size();
    }

    @Override
    public Object getItem(int position)
    {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;

        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.list_item_base, null);

            vh = new ViewHolder();
            vh.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }

        RouteNotification notification = (RouteNotification) getItem(position);

        vh.tvTitle.setText(notification.subject);
        // A read title goes in the first typeface group of `FontUtils` and an unread title in the
        // second; the third group is always empty here.
        if (read_notifications.contains(notification.operations_notification_id.toString()))
        {
            FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle}, new TextView[0], new TextView[0]);
        }
        else
        {
            FontUtils.setTypeFaceForViews(new TextView[0], new TextView[]{vh.tvTitle}, new TextView[0]);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Data is reloaded before the superclass notifies observers, so rows rebound during the
        // refresh already see the new lists.
        initData();
        super.notifyDataSetChanged();
    }

    private void initData()
    {
        notifications = DsaNotificationsData.getNotifications(context);
        read_notifications = DsaNotificationsData.getReadNotifications(context);
    }

    private static class ViewHolder
    {
        TextView tvTitle;
    }

}
