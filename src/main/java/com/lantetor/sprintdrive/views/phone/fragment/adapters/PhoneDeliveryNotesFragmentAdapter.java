/*
 * Single-choice list of delivery-note titles read from SprintDriveDb for the user's operating
 * location, with a final "other" entry appended. A parallel boolean array marks the chosen title;
 * the first row starts selected. toggleItem moves the selection to a tapped row, and isSelected
 * lets the caller read it back.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;

import java.util.List;

public class PhoneDeliveryNotesFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneDeliveryNotesFragmentAdapter.class.getSimpleName();

    private Context context;

    private List<String> titles;
    private boolean[] checked;

    public PhoneDeliveryNotesFragmentAdapter(Context context) {
        this.context = context;

        initData();
    }

    private void initData() {
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        // Notes are filtered by the operating location id in AppData's user data. The returned
        // list is appended to directly, so it must be mutable.
        titles =  db.getDeliveryNotes(AppData.getInstance().getUserData().operating_location_id);
        // The "other" label always comes last, after every database note.
        titles.add(context.getString(R.string.label_delivery_notes_other));

        // One flag per title with only index 0 set; e.g. 3 notes plus "other" give [true, false,
        // false, false].
        checked = new boolean[titles.size()];
        for (int i = 0; i < titles.size(); i++) {
            if (i == 0) {
                checked[i] = true;
            } else {
                checked[i] = false;
            }
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder vh;

        if (v == null) {
            // AppData is fetched here only for the regular font given to the title.
            AppData appData = AppData.getInstance();

            v = View.inflate(context, R.layout.list_item_checklist, null);

            vh = new ViewHolder();
            vh.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
            vh.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            vh.tvTitle.setTypeface(appData.getFontData().regular);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        String title = (String) getItem(position);
        vh.tvTitle.setText(title);

        // The checked box image follows the flag for this position.
        if (checked[position]) {
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return v;
    }

    public void toggleItem(int position) {
        Log.d(TAG, "toggleItem=" + position);

        // Tapping the row that is already selected does nothing, so exactly one row stays
        // selected. Tapping any other row sets only that flag and clears all the rest.
        if (!checked[position]) {
            for (int i = 0; i < checked.length; i++) {
                if (i == position) {
                    checked[i] = true;
                } else {
                    checked[i] = false;
                }
            }
            notifyDataSetChanged();
        }
    }

    public boolean isSelected(int position) {
        // Callers can scan positions with this method to find the single chosen title.
        return checked[position];
    }

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvTitle;
    }
}
