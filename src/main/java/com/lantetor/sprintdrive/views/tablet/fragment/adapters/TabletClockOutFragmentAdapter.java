/*
 * Supplies the break and end-shift menu cells. The vehicle id in AppData picks one of two parallel
 * array sets. With a vehicle there are three cells (coffee, lunch, other); without one, an
 * end-shift cell is added as a fourth. getCount, getItem and getIcon each read that state afresh,
 * so count, labels and icons match only while the vehicle state stays the same during a layout
 * pass.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;

public class TabletClockOutFragmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * Icon and title arrays are parallel: the same index gives the matching icon and label.
     */
    private int[] icons_vehicle_checked_out = {R.drawable.dashboard_coffee, R.drawable.dashboard_lunch, R.drawable.dashboard_other2};
    private int[] titles_vehicle_checked_out = {R.string.label_dashboard_clock_out_item_coffee_break, R.string.label_dashboard_clock_out_item_lunch_break, R.string.label_dashboard_clock_out_item_other};

    private int[] icons_vehicle_checked_in = {R.drawable.dashboard_coffee, R.drawable.dashboard_lunch, R.drawable.dashboard_other2, R.drawable.dashboard_clock};
    private int[] titles_vehicle_checked_in = {R.string.label_dashboard_clock_out_item_coffee_break, R.string.label_dashboard_clock_out_item_lunch_break, R.string.label_dashboard_clock_out_item_other, R.string.label_dashboard_clock_out_item_end_shift};

    public TabletClockOutFragmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        AppData appData = AppData.getInstance();

        // Example: with a vehicle id set, the count is 3 and positions 0 to 2 map to coffee, lunch
        // and other. With no vehicle, position 3 is end shift.
        if (appData.getVehicle_id() != null) {
            return 3;
        } else {
            return 4;
        }
    }

    @Override
    public Object getItem(int position) {
        AppData appData = AppData.getInstance();

        if (appData.getVehicle_id() != null) {
            // Returns a string resource id boxed as an Integer, not the text itself.
            return titles_vehicle_checked_out[position];
        } else {
            return titles_vehicle_checked_in[position];
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh = null;

        if (v == null) {
            v = View.inflate(context, R.layout.list_item_gridview_clock_out, null);

            vh = new ViewHolder();
            vh.ivClockOutIcon = (ImageView)v.findViewById(R.id.ivClockOutIcon);
            vh.tvClockOutItemLabel = (TextView)v.findViewById(R.id.tvClockOutItemLabel);

            v.setTag(vh);

            FontUtils.setTypeFaceForViews(new TextView[] {vh.tvClockOutItemLabel}, new TextView[]{}, new TextView[]{});

        } else {
            vh = (ViewHolder)v.getTag();
        }

        // Unboxes the resource id from getItem so setText resolves it from resources.
        int res_string = (Integer)getItem(position);

        vh.tvClockOutItemLabel.setText(res_string);
        vh.ivClockOutIcon.setImageResource(getIcon(position));

        return v;
    }

    /**
     * Uses the same vehicle check as getItem, so the icon at a position matches its label.
     */
    public int getIcon(int position) {
        AppData appData = AppData.getInstance();

        if (appData.getVehicle_id() != null) {
            return icons_vehicle_checked_out[position];
        } else {
            return icons_vehicle_checked_in[position];
        }
    }

    private static class ViewHolder {
        ImageView ivClockOutIcon;
        TextView tvClockOutItemLabel;
    }
}
