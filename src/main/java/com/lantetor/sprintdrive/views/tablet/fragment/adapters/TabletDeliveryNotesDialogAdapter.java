/*
 * Shows a single-choice list of delivery notes for the user's operating location, with an "other"
 * entry appended at the end. Each row is drawn with a checked or unchecked square. The checked
 * array runs parallel to titles, and exactly one entry is marked at any time, the first one
 * initially. toggleItem moves the mark and redraws the list, and isSelected lets the caller read
 * the choice back.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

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

public class TabletDeliveryNotesDialogAdapter extends BaseAdapter {
    private static final String TAG = TabletDeliveryNotesDialogAdapter.class.getSimpleName();
    private Context context;
    private List<String> titles;
    private boolean[] checked;

    public TabletDeliveryNotesDialogAdapter(Context context) {
        this.context = context;
        initData();
    }

    private void initData() {
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        titles = db.getDeliveryNotes(AppData.getInstance().getUserData().operating_location_id);
        // The "other" entry is appended to the list returned by the database, so there is always
        // at least one row and checked[0] always exists.
        titles.add(context.getString(R.string.label_delivery_notes_other));
        checked = new boolean[titles.size()];
        // Example: three stored notes plus "other" give four rows, and checked starts as [true,
        // false, false, false].
        for (int i = 0; i < titles.size(); i ++) {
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
        ViewHolder vh = null;

        if (v == null) {
            AppData appData = AppData.getInstance();

            v = View.inflate(context, R.layout.list_item_checklist, null);

            vh = new ViewHolder();
            vh.ivCheck = (ImageView)v.findViewById(R.id.ivCheck);
            vh.tvTitle = (TextView)v.findViewById(R.id.tvTitle);

            // The regular typeface is set once per inflated row.
            vh.tvTitle.setTypeface(appData.getFontData().regular);

            v.setTag(vh);
        } else {
            vh = (ViewHolder)v.getTag();
        }

        String title = (String) this.getItem(position);
        vh.tvTitle.setText(title);

        if (checked[position]) {
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }
        return v;
    }

    public void toggleItem(int position) {
        Log.d(TAG, "toggleItem=" + position);

        // Tapping the selected row does nothing, so the selection can never be cleared, only
        // moved.
        if (checked[position] == true) {
            return;     // Already selected
        }

        // Example: with checked [true, false, false] and position 2, the result is [false, false,
        // true]. Exactly one true value remains.
        for (int i = 0; i < checked.length; i++) {
            if (i == position) {
                checked[i] = true;
            } else {
                checked[i] = false;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return checked[position];
    }

    private static class ViewHolder {
        TextView tvTitle;
        ImageView ivCheck;
    }
}
