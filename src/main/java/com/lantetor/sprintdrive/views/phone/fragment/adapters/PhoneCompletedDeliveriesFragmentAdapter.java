/*
 * List adapter over an in-memory list of PackageDataModel that starts empty and is replaced
 * wholesale by setPacks. Rows use the sprint list item layout. A new row is inflated, its views
 * are looked up and given fonts once, and the holder is kept in its tag. A recycled row has its
 * menu panel cleared before reuse.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneCompletedDeliveriesFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneCompletedDeliveriesFragmentAdapter.class.getSimpleName();

    private Context context;
    private List<PackageDataModel> packs;

    /**
     * Starts with an empty list, so getCount returns 0 until setPacks is called.
     */
    public PhoneCompletedDeliveriesFragmentAdapter(Context context) {
        this.context = context;
        packs = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return packs.size();
    }

    @Override
    public Object getItem(int i) {
        return packs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not identify packages.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;

        ViewHolder vh;

        if (v == null) {
            v = View.inflate(context, R.layout.list_item_sprint_list, null);

            vh = new ViewHolder();
            vh.llSideLine = (LinearLayout) v.findViewById(R.id.llSideLine);
            vh.llMenuPanel = (LinearLayout) v.findViewById(R.id.llMenuPanel);
            vh.rlIconPanel = (RelativeLayout) v.findViewById(R.id.rlIconPanel);
            vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            vh.tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
            vh.tvPackId = (TextView) v.findViewById(R.id.tvPackId);
            vh.tvBinLocation = (TextView) v.findViewById(R.id.tvBinLocation);

            // All four text views are passed in the first of FontUtils' three groups.
            FontUtils.setTypeFaceForViews(new TextView[]{
                    vh.tvTitle,
                    vh.tvSubtitle,
                    vh.tvPackId,
                    vh.tvBinLocation,
            }, new TextView[]{
            }, new TextView[]{
            });

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
            // A recycled row may still hold child views added to its menu panel for an earlier
            // position, so they are removed before it is shown again.
            vh.llMenuPanel.removeAllViews();
        }

        PackageDataModel pack = (PackageDataModel) getItem(position);

        return v;
    }

    /**
     * Null becomes a new empty list, so getCount and getItem always have a list to read. The given
     * list is stored as passed, and no notifyDataSetChanged call is made here.
     */
    public void setPacks(List<PackageDataModel> packs) {
        if (packs != null) {
            this.packs = packs;
        } else {
            this.packs = new ArrayList<>();
        }
    }

    private static class ViewHolder {
        LinearLayout llSideLine;
        LinearLayout llMenuPanel;
        RelativeLayout rlIconPanel;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvPackId;
        TextView tvBinLocation;
    }
}
