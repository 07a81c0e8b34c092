/*
 * Shows a two-row choice between "no lock box" and "lock box" that mirrors flagData.nlb and
 * flagData.lb. initData fills titles and states in matching order, and getView draws each row with
 * a checked or empty square. selectActive keeps at most one row checked, copies both states back
 * into the FlagData object passed to the constructor, and redraws, so the caller's FlagData holds
 * the current choice.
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

public class PhoneDsaAntechNLockFragmentAdapter extends BaseAdapter {

    private Context context;
    private String[] titles;
    private List<Boolean> states;
    private DsaAntechPickupData.FlagData flagData;

    public PhoneDsaAntechNLockFragmentAdapter(Context context, DsaAntechPickupData.FlagData flagData){
        this.context = context;
        this.flagData = flagData;

        initData();
    }

    @Override
    public int getCount() {
        // Always two rows, one per title.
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

            // Only the title is set bold; the medium and normal groups are empty.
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

        // states is indexed by the same position as titles, so each row's icon matches its label.
        if(states.get(position)){
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return view;
    }

    /**
     * Row 0 is no lock box and row 1 is lock box; selectActive depends on this order when it
     * writes states back.
     */
    private void initData(){
        Resources res = context.getResources();
        titles = new String[] {
                res.getString(R.string.label_antech_no_lock_box),
                res.getString(R.string.label_antech_lock_box)
        };

        states = new ArrayList<Boolean>();
        states.add(flagData.nlb);
        states.add(flagData.lb);
    }

    public void selectActive(int position){
        // Tapping a row that is already checked changes nothing, so a row cannot be unchecked by
        // tapping it again.
        if(!states.get(position)){
            // Makes the chosen row the only checked one; for example, states [true, false] with
            // position 1 becomes [false, true].
            for(int i = 0; i < states.size(); i++){
                if(i == position){
                    states.set(i, true);
                } else {
                    states.set(i, false);
                }
            }
        }

        // Writes back even when nothing changed, so FlagData always matches the displayed states.
        flagData.nlb = states.get(0);
        flagData.lb = states.get(1);

        // Redraws both rows so the old check mark clears.
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvTitle;
    }
}
