/*
 * Lists pickup items held in a map keyed by position strings "0", "1" and so on, followed by one
 * extra "add item" row. getItem converts the position to its string key, and getView shows the
 * hint layout for the last row and the item info layout for every other row. refreshItems swaps in
 * a new map, but the list redraws only after the caller calls notifyDataSetChanged. The map is
 * held by reference, so the caller's later edits to it show up after a redraw.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.HashMap;

public class PhoneDsaAntechPickupFragmentAdapter extends BaseAdapter {

    private static final String TAG = PhoneDsaAntechPickupFragmentAdapter.class.getSimpleName();
    private Context context;
    private HashMap<String, DsaAntechPickupItemData> items;
    private Resources res;

    /**
     * Localized labels for the samples, jars and x-ray item types, resolved once from resources.
     */
    private String[] types;
    public PhoneDsaAntechPickupFragmentAdapter(Context context, HashMap<String, DsaAntechPickupItemData> items){
        this.context = context;
        this.items = items;

        res = context.getResources();
        types = new String[] {
            res.getString(R.string.label_antech_item_type_samples),
            res.getString(R.string.label_antech_item_type_jars),
            res.getString(R.string.label_antech_item_type_x_ray),
        };

        // Sets items to the same map the constructor just stored.
        refreshItems(items);
    }

    @Override
    public int getCount() {
        // One more than the item count for the trailing add row; for example, 3 items give 4 rows,
        // and position 3 is the hint.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        if(items != null){
            // Keys must be the decimal positions "0" through "n-1"; a missing key returns null,
            // and getView then leaves the row text unset.
            return items.get(Integer.toString(i));
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder vh = null;
        if (view == null) {
            view = View.inflate(context, R.layout.list_item_dsa_antech_pickup, null);

            vh = new ViewHolder();
            vh.llHintAddItem = (RelativeLayout) view.findViewById(R.id.llHintAddItem);
            vh.rlItemInfo = (RelativeLayout) view.findViewById(R.id.rlItemInfo);

            vh.tvItemType = (TextView) view.findViewById(R.id.tvItemType);

            view.setTag(vh);

            // The add-item label is not kept in the holder, because it is only styled once here
            // and never changed.
            TextView tvAddItem = (TextView) view.findViewById(R.id.tvAddItem);
            TextView[] tfBold = new TextView[] {
                    tvAddItem,
                    vh.tvItemType,
            };

            TextView[] tfMedium = new TextView[] {
            };

            TextView[] tfNormal = new TextView[] {
            };

            FontUtils.setTypeFaceForViews(tfBold, tfMedium, tfNormal);

        } else {
            vh = (ViewHolder) view.getTag();
        }

        // The last position is always the add-item hint, whatever the map holds.
        if(i == getCount() - 1){
            vh.llHintAddItem.setVisibility(View.VISIBLE);
            vh.rlItemInfo.setVisibility(View.GONE);
        } else {
            DsaAntechPickupItemData item = (DsaAntechPickupItemData) getItem(i);
            if(item != null){
                Log.d(TAG, "item.index=" + item.index + " item.type=" + item.type + ", item.count=" + item.count);
                // The type is appended after a "%s " placeholder that the count then fills; for
                // example, count 3 and type "Jars" give "3 Jars".
                String format = "%s " + item.type;
                vh.tvItemType.setText(String.format(format, item.count));
            }

            vh.llHintAddItem.setVisibility(View.GONE);
            vh.rlItemInfo.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Replaces the map without notifying, so the caller must trigger the redraw.
     */
    public void refreshItems(HashMap<String, DsaAntechPickupItemData> items){
        this.items = items;
    }

    public static class ViewHolder {
        RelativeLayout llHintAddItem;
        RelativeLayout rlItemInfo;
        TextView tvItemType;
    }
}
