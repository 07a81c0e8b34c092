/*
 * Builds a route-picking list in which date header rows separate routes by load date, newest first
 * by the routes' own ordering. `initData` sorts the routes in descending order and turns them into
 * a flat list of DATE and ROUTE rows. It also captures today's date and the stored vehicle load
 * list ID. `getView` ticks the route whose `vehicle_load_list_id` matches the stored ID. Header
 * rows read "today" or "yesterday" when the day difference is 0 or 1. `setRoutes` rebuilds the
 * rows but does not notify the view.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AntechRouteData;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class PhoneDsaRouteSelectionFragmentAdapter extends BaseAdapter
{
    private final static String TAG = PhoneDsaRouteSelectionFragmentAdapter.class.getSimpleName();

    private Context context;
    /**
     * The list passed to `setRoutes` is kept by reference and sorted in place by `initData`.
     */
    private List<AntechRouteData> routes;

    /**
     * Flattened display rows: DATE headers interleaved with ROUTE rows; this list, not `routes`,
     * backs `getCount` and `getItem`.
     */
    private List<ListItemData> items;

    private String current_route_code;
    /**
     * An empty string when no ID is stored; it is matched case-insensitively against each route's
     * `vehicle_load_list_id`.
     */
    private String current_vehicle_load_list_id;
    /**
     * Today's date as yyyy-MM-dd in the default time zone, captured each time `initData` runs and
     * compared with header dates.
     */
    private String current_date;

    public PhoneDsaRouteSelectionFragmentAdapter(Context context)
    {
        this.context = context;
        this.current_route_code = AppStateUtils.getRouteCode(context);
        this.current_vehicle_load_list_id = "";
        this.routes = new ArrayList<AntechRouteData>();
        this.items = new ArrayList<ListItemData>();
        initData();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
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
            convertView = View.inflate(context, R.layout.list_item_checklist, null);

            vh = new ViewHolder();
            vh.bg = convertView.findViewById(R.id.bg);
            vh.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            vh.ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }

        ListItemData data = (ListItemData) getItem(position);

        // The icon is reset first because a recycled row may still show the tick from another
        // route.
        vh.ivCheck.setImageResource(R.drawable.nil_maneuver);
        if (data.type == RowType.ROUTE)
        {
            vh.tvTitle.setText(data.title);
            vh.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_color_route_item_default));
            vh.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.font_color_route_item_text_default));

            AntechRouteData route = data.route;
            if (current_vehicle_load_list_id != null && current_vehicle_load_list_id.equalsIgnoreCase(route.vehicle_load_list_id))
            {
                vh.ivCheck.setImageResource(R.drawable.check_60_000000);
            }
        }
        else
        {
            String date_text = data.title;
            // A difference of 0 shows the today label and 1 the yesterday label; any other value
            // keeps the raw date string set just before.
            long days = DateUtils.getDaysBetweenDates(TimeZone.getDefault(), "yyyy-MM-dd", date_text, current_date);

            vh.tvTitle.setText(data.title);

            if (days == 0)
            {
                vh.tvTitle.setText(R.string.label_today);
            }
            else if (days == 1)
            {
                vh.tvTitle.setText(R.string.label_yesterday);
            }

            vh.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_color_route_item_date));
            vh.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.font_color_route_item_text_date));
        }

        return convertView;
    }

    public void setCurrent_route_code(String current_route_code)
    {
        // Refreshes the stored load list ID so the tick follows the current app state; the rows
        // themselves are not rebuilt.
        this.current_route_code = current_route_code;

        this.current_vehicle_load_list_id = "";
        Long vehicle_load_list_id = AppStateUtils.getVehicle_load_list_id(context);
        if (vehicle_load_list_id != null)
        {
            this.current_vehicle_load_list_id = Long.toString(vehicle_load_list_id);
        }
    }

    public void setRoutes(List<AntechRouteData> routes)
    {
        this.routes = routes;
        initData();
    }

    private void initData()
    {
        this.current_date = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd");

        this.current_vehicle_load_list_id = "";
        Long vehicle_load_list_id = AppStateUtils.getVehicle_load_list_id(context);
        if (vehicle_load_list_id != null)
        {
            this.current_vehicle_load_list_id = Long.toString(vehicle_load_list_id);
        }

        this.items = new ArrayList<ListItemData>();
        if (this.routes != null)
        {
            Log.d(TAG, "initData routes=" + this.routes.size());
            // Sorts by the reverse of the routes' natural order. A header is added only when
            // `load_date` differs from the previous route's, so routes sharing a date get one
            // header only if the sort leaves them adjacent.
            Collections.sort(this.routes, Collections.reverseOrder());

            if (this.routes.size() > 0)
            {
                // A date header row precedes each group of routes sharing a load date
                String last_load_date = "";
                for (AntechRouteData route: this.routes)
                {
                    // For example, load dates X, X, Y give five rows: header X, route, route,
                    // header Y, route.
                    if (!route.load_date.equalsIgnoreCase(last_load_date))
                    {
                        last_load_date = route.load_date;
                        ListItemData item = new ListItemData();
                        item.title = route.load_date;
                        item.type = RowType.DATE;
                        this.items.add(item);
                        Log.d(TAG, "initData add date=" + item.title);
                    }

                    ListItemData item = new ListItemData();
                    item.title = route.route_code;
                    item.type = RowType.ROUTE;
                    item.route = route;
                    this.items.add(item);
                }
                Log.d(TAG, "initData items=" + this.items.size());
            }
        }
    }

    private static class ViewHolder
    {
        View bg;
        TextView tvTitle;
        ImageView ivCheck;
    }

    /**
     * Chooses between the header layout colors and the route layout colors, with its check icon,
     * in `getView`.
     */
    public static enum RowType
    {
        DATE,
        ROUTE
    }

    /**
     * For a DATE row, `title` holds the load date and `route` stays null; for a ROUTE row, `title`
     * is the route code.
     */
    public static class ListItemData
    {
        public RowType type;
        public String title;
        public AntechRouteData route;
    }
}
