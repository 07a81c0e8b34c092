/*
 * Backs a list of late-departure reasons in which each row shows a check or an empty square,
 * depending on whether its position equals the one selected index. Rows are inflated once and
 * reused through a view holder. The caller sets the index and reads the chosen text back.
 */
package com.lantetor.sprintdrive.views.dialogs.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reason codes as check rows, at most one checked. Nothing is selected until a row is set.
 */
public class DsaLateDepartureReasonsDialogAdapter extends BaseAdapter {

    private Context context;
    private List<String> reasons;
    /**
     * -1 means no row. getSelectedReason treats any index outside the list the same way.
     */
    private int selected = -1;

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvTitle;
    }

    public DsaLateDepartureReasonsDialogAdapter(Context context, List<String> reasons) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.reasons = reasons != null ? reasons : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        // A new row is inflated and its views are cached in the tag once. Recycled rows reuse that
        // cache, so the font is applied only at inflation.
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_checklist, null);
            vh = new ViewHolder();
            vh.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
            vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle}, new TextView[]{}, new TextView[]{});
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        vh.tvTitle.setText(reasons.get(position));
        // The image is set on every call because a recycled row may still show the check of the
        // row it held before.
        vh.ivCheck.setImageResource(position == selected
                ? R.drawable.check_square_60_000000 : R.drawable.square_60_000000);
        return v;
    }

    public void setSelected(int selected) {
        // Only stores the index. The rows change their check when the list next redraws them, such
        // as after notifyDataSetChanged.
        this.selected = selected;
    }

    /**
     * The checked reason, or "" when no row is checked.
     */
    public String getSelectedReason() {
        // Example: with three reasons, index 3 and index -1 both give "".
        if (selected < 0 || selected >= reasons.size()) {
            return "";
        }
        return reasons.get(selected);
    }
}
