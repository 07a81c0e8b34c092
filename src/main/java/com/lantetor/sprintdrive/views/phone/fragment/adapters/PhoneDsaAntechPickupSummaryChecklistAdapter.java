/*
 * Shows a three-row read-only checklist of knock-and-tag, no lock box and lock box, with states
 * taken from flagData.kt, nlb and lb when the adapter is built. initData fills titles and states
 * in matching order, and getView draws a checked or empty square for each row. No method here
 * changes states, so later changes to flagData appear only in a newly created adapter.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneDsaAntechPickupSummaryChecklistAdapter extends BaseAdapter{

    private Context context;
    private String[] titles;
    private List<Boolean> states;
    private DsaAntechPickupData.FlagData flagData;

    public PhoneDsaAntechPickupSummaryChecklistAdapter(Context context, DsaAntechPickupData.FlagData flagData){
        this.context = context;
        this.flagData = flagData;

        initData();
    }

    @Override
    public int getCount() {
        // Always three rows.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder vh = null;

        if(view == null){
            view = View.inflate(context, R.layout.list_item_checklist, null);

            vh = new ViewHolder();
            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
            vh.tvTitle = (TextView) view.findViewById(R.id.tvTitle);

            view.setTag(vh);

            // Only the title text is bold; the other font groups are empty.
            TextView[] tfBold = new TextView[] {
                    vh.tvTitle,
            };

            TextView[] tfMedium = new TextView[] {
            };

            TextView[] tfNormal = new TextView[] {
            };

            FontUtils.setTypeFaceForViews(tfBold, tfMedium, tfNormal);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        String item = (String) getItem(position);
        vh.tvTitle.setText(item);

        // Checks each row from the state captured at construction, at the same index as its title.
        if(states.get(position)){
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return view;
    }

    private void initData(){
        Resources res = context.getResources();
        // Row order is knock and tag, then no lock box, then lock box; states below must follow
        // the same order.
        titles = new String[] {
                res.getString(R.string.label_knock_and_tag),
                res.getString(R.string.label_antech_no_lock_box),
                res.getString(R.string.label_antech_lock_box)
        };

        // A snapshot of the flags, so getView never reads flagData directly.
        states = new ArrayList<Boolean>();
        states.add(flagData.kt);
        states.add(flagData.nlb);
        states.add(flagData.lb);
    }

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvTitle;
    }
}
