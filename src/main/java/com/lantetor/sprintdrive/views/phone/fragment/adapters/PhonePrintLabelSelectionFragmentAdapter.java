/*
 * Drives a checklist of packs for label printing: each row shows the pack's package_id beside a
 * checked or empty square. The square comes from packState, a flag list parallel to packs. toggle
 * flips one flag and redraws the list, and getSelectedPacks collects the checked packs in list
 * order. All flags start false, and the flag list is sized once at construction.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;

import java.util.ArrayList;
import java.util.List;

public class PhonePrintLabelSelectionFragmentAdapter extends BaseAdapter
{

    private Context context;
    private AppData appData;

    private List<FinishSprintGroupItemModel> packs;
    /**
     * One flag per pack at the same index, sized at construction. The constructor calls
     * packs.size(), so packs must be non-null there even though getCount allows null.
     */
    private List<Boolean> packState;

    public PhonePrintLabelSelectionFragmentAdapter(Context context,
                                                   List<FinishSprintGroupItemModel> packs) {
        this.context = context;
        this.appData = AppData.getInstance();

        this.packs = packs;
        packState = new ArrayList<Boolean>();
        for (int i = 0; i < packs.size(); i++) {
            packState.add(false);
        }
    }

    @Override
    public int getCount()
    {
        // A null pack list gives zero rows.
        return (packs != null) ? packs.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return packs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        if (view == null) {

            view = View.inflate(context, R.layout.list_item_checklist, null);
            vh = new ViewHolder();

            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);

            vh.tvTitle= (TextView) view.findViewById(R.id.tvTitle);
            vh.tvTitle.setTypeface(appData.getFontData().regular);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        FinishSprintGroupItemModel pack = (FinishSprintGroupItemModel) getItem(position);

        // The numeric package_id is shown as decimal text.
        vh.tvTitle.setText(Long.toString(pack.pack.package_id));

        // Choosing the image on every bind keeps recycled rows from showing the previous row's
        // state.
        if (packState.get(position)) {
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return view;
    }

    /**
     * The position is the packs index directly, with no offset; for example toggle(1) twice
     * returns row 1 to unchecked.
     */
    public void toggle(int position) {
        packState.set(position, !packState.get(position));
        notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        ImageView ivCheck;
        TextView tvTitle;
    }

    /**
     * Returns a new list each call: flags [true, false, true] give packs 0 and 2.
     */
    public List<FinishSprintGroupItemModel> getSelectedPacks() {
        List<FinishSprintGroupItemModel> items = new ArrayList<FinishSprintGroupItemModel>();

        for (int i = 0; i < packState.size(); i++) {
            if (packState.get(i)) {
                items.add(packs.get(i));
            }
        }

        return items;
    }
}
