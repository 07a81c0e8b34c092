/*
 * Builds the main dashboard tiles, setting each tile's background circle and label by position
 * from the clock-in and vehicle state in AppData. There are four tiles when clocked in, the fourth
 * being sprints, and three otherwise. getItem returns null, so whoever handles taps must identify
 * a tile by its position alone.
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

public class TabletDashboardFragmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * Titles are indexed by position. Index 1 (express pickup) is the same in both arrays. The
     * label at position 2 is not taken from either array.
     */
    private int[] titles_clocked_out = {R.string.label_dashboard_clock_in, R.string.label_dashboard_express_pickup, R.string.label_dashboard_check_out};
    private int[] titles_clocked_in = {R.string.label_dashboard_clock_out, R.string.label_dashboard_express_pickup, R.string.label_dashboard_check_out, R.string.label_dashboard_sprints};

    public TabletDashboardFragmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        AppData appData = AppData.getInstance();

        if (appData.is_clocked_in()) {
            return 4;
        } else {
            return 3;
        }
    }

    @Override
    public Object getItem(int position) {
        // No data object is exposed, so the position is the only way to identify a tile.
        return null;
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
            v = View.inflate(context, R.layout.list_item_gridview_dashboard, null);

            vh = new ViewHolder();
            vh.rlDashboardItemBg = v.findViewById(R.id.rlDashboardItemBg);
            vh.ivDashboardItemIcon = (ImageView)v.findViewById(R.id.ivDashboardItemIcon);
            vh.tvDashboardItemText = (TextView)v.findViewById(R.id.tvDashboardItemText);

            // The typeface is applied once per inflated view; recycled views keep it.
            FontUtils.setTypeFaceForViews(new TextView[] {vh.tvDashboardItemText}, new TextView[]{}, new TextView[]{});

            v.setTag(vh);

        } else {
            vh = (ViewHolder)v.getTag();
        }

        AppData appData = AppData.getInstance();

        switch (position) {
            // Position 0 is the clock toggle. Its label and colour show the action available from
            // the current state, clock out when clocked in and clock in otherwise.
            case 0:
                if (appData.is_clocked_in()) {
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                    vh.tvDashboardItemText.setText(titles_clocked_in[position]);

                } else {
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_complement_1);
                    vh.tvDashboardItemText.setText(titles_clocked_out[position]);
                }
                break;

            case 1:
                vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_minor_1);
                // Reading the clocked-out array here is enough, because index 1 holds the same
                // string in both arrays.
                vh.tvDashboardItemText.setText(titles_clocked_out[position]);
                break;

            case 2:
                // Position 2 follows the vehicle state. With a vehicle and the checklist done, the
                // tile shows check in. With a vehicle and the checklist not done, it shows
                // checklist. With no vehicle, it shows check out.
                if (appData.getVehicle_id() != null) {
                    if (appData.isVehicleChecklistDone()) {
                        vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                        vh.tvDashboardItemText.setText(R.string.label_dashboard_title_check_in);
                    } else {
                        vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_minor_1);
                        vh.tvDashboardItemText.setText(R.string.label_dashboard_checklist);
                    }
                } else {
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                    vh.tvDashboardItemText.setText(R.string.label_dashboard_title_check_out);
                }
                break;

            // Reached only at position 3, which exists only when clocked in, so
            // titles_clocked_in[3] (sprints) is always in range here.
            default:
                vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                vh.tvDashboardItemText.setText(titles_clocked_in[position]);
                break;
        }

        return v;
    }

    private static class ViewHolder {
        ImageView ivDashboardItemIcon;
        TextView tvDashboardItemText;
        View rlDashboardItemBg;
    }
}
