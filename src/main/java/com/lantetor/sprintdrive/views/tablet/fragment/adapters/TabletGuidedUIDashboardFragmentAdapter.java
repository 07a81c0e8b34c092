/*
 * Drives the dashboard grid, deriving both the number of tiles and each tile's label and
 * background circle from the AppData singleton's clock, vehicle, checklist and load-list state. It
 * reads that state fresh on every getCount and getView, so the grid changes whenever it rebinds
 * after the state changes. getCount and getView must agree on the same state checks, because
 * getView labels tiles purely by position. The two title arrays supply the position 0 label and
 * the label for any position past the switch cases.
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

public class TabletGuidedUIDashboardFragmentAdapter extends BaseAdapter
{
    //==================================================
    // Variables
    //==================================================
    private Context context;

    // Titles
    private int[] titles_clocked_out = new int[]{R.string.label_dashboard_clock_in, R.string.label_dashboard_express_pickup, R.string.label_dashboard_check_out};
    /**
     * titles_clocked_out is read only at position 0. This array is read at position 0 and, through
     * the default case, at position 3, which gives the sprints label.
     */
    private int[] titles_clocked_in = new int[]{R.string.label_dashboard_clock_out, R.string.label_dashboard_express_pickup, R.string.label_dashboard_check_out, R.string.label_dashboard_sprints};

    //==================================================
    // Constructor
    //==================================================
	public TabletGuidedUIDashboardFragmentAdapter(Context context){
		this.context = context;
	}

    @Override
    public int getCount()
    {
        AppData appData = AppData.getInstance();

        // While clocked out, the grid holds only the clock-in tile.
        if(!appData.is_clocked_in())
        { return 1; } // CLOCK IN

        // With a positive vehicle id: if the checklist is not done, the count is 3 when no load
        // list id is set and 2 when any load list id is set, even 0. If the checklist is done, the
        // count is 2 when the load list id is positive. Every other case gives 3. For example,
        // vehicle 5, checklist done and load list 7 gives 2 tiles.
        if(appData.getVehicle_id() != null && appData.getVehicle_id() > 0)
        {
            if(!appData.isVehicleChecklistDone()){
                if(appData.getVehicle_load_list_id() == null) {
                    return 3; // CLOCK OUT, EXPRESS PICKUP, VEHICLE CHECKLIST

                }
                return 2; // CLOCK OUT, VEHICLE CHECKLIST
            }

            if(appData.getVehicle_load_list_id() != null && appData.getVehicle_load_list_id() > 0){
                return 2; // CLOCK OUT, SPRINTS
            }
        }

        return 3; // CLOCK OUT, EXPRESS PICKUP, VEHICLE CHECKIN/CHECKOUT
    }

    @Override
	public Object getItem(int position)
    { return null; }

    @Override
	public long getItemId(int position)
    { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder vh;
        if(v == null)
        {
            v = View.inflate(context, R.layout.list_item_gridview_dashboard, null);
            vh = new ViewHolder();
            vh.rlDashboardItemBg = v.findViewById(R.id.rlDashboardItemBg);
            vh.ivDashboardItemIcon = (ImageView) v.findViewById(R.id.ivDashboardItemIcon);
            vh.tvDashboardItemText = (TextView) v.findViewById(R.id.tvDashboardItemText);
            // The font is applied once at inflation, so recycled tiles keep it.
            FontUtils.setTypeFaceForViews(new TextView[] {vh.tvDashboardItemText}, new TextView[] {}, new TextView[] {});
            v.setTag(vh);
        }else
        {
            vh = (ViewHolder) v.getTag();
        }

        AppData appData = AppData.getInstance();

        switch(position)
        {
            case 0:
                // Position 0 is always the clock tile: clock out while clocked in, clock in
                // otherwise.
                if(appData.is_clocked_in()){
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                    vh.tvDashboardItemText.setText(titles_clocked_in[position]);
                }else {
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_complement_1);
                    vh.tvDashboardItemText.setText(titles_clocked_out[position]);
                }
                break;

            case 1:
                // Position 1 is express pickup when either the load list id or the vehicle id is
                // null or not positive. Otherwise it is sprints once the checklist is done, or the
                // checklist tile until then. For example, vehicle 5, load list 7 and a done
                // checklist give the sprints tile.
                if((appData.getVehicle_load_list_id() == null || appData.getVehicle_load_list_id() <= 0) ||
                        (appData.getVehicle_id() == null || appData.getVehicle_id() <= 0))
                {
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_minor_1);
                    vh.tvDashboardItemText.setText(context.getString(R.string.label_dashboard_express_pickup));
                } else
                {
                    if(appData.isVehicleChecklistDone()){
                        vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                        vh.tvDashboardItemText.setText(context.getString(R.string.label_dashboard_sprints));
                    } else
                    {
                        vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_minor_1);
                        vh.tvDashboardItemText.setText(R.string.label_dashboard_checklist);
                    }
                }
                break;

            case 2:
                // Only a null vehicle id gives the check-out tile here. With any vehicle id, the
                // tile is check-in once the checklist is done, or the checklist tile until then.
                if(appData.getVehicle_id() == null){
                    vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                    vh.tvDashboardItemText.setText(R.string.label_dashboard_title_check_out);
                }else
                {
                    if(appData.isVehicleChecklistDone() ){
                        vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                        vh.tvDashboardItemText.setText(R.string.label_dashboard_title_check_in);
                    }else
                    {
                        vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_minor_1);
                        vh.tvDashboardItemText.setText(R.string.label_dashboard_checklist);
                    }
                }
                break;

            // Positions past 2 take their label from titles_clocked_in at the same index, so
            // position 3 shows sprints.
            default:
                vh.rlDashboardItemBg.setBackgroundResource(R.drawable.circle_primary_dark);
                vh.tvDashboardItemText.setText(titles_clocked_in[position]);
                break;
        }

        return v;
    }

    private static class ViewHolder
    {
        View rlDashboardItemBg;
        ImageView ivDashboardItemIcon;
        TextView tvDashboardItemText;
    }
}
