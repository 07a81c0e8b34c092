/*
 * Holds the package id strings entered for a pickup, in entry order and without duplicates, and
 * shows one per row. Callers add ids through addPackageId, read them back through getPackageIds
 * and reset them with clear.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneFedExPickupMainFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneFedExPickupMainFragmentAdapter.class.getSimpleName();

    private Context context;
    private List<String> packageIds;

    public PhoneFedExPickupMainFragmentAdapter(Context context) {
        this.context = context;
        packageIds = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return packageIds.size();
    }

    @Override
    public Object getItem(int position) {
        return packageIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;

        View v = convertView;
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_phone_transfer_packages, null);
            vh = new ViewHolder();

            vh.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);

            FontUtils.setTypeFaceForViews(new TextView[] {
                    vh.tvPackageId
            }, new TextView[] {}, new TextView[] {});

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        String item = (String) getItem(position);
        vh.tvPackageId.setText(item);

        return v;
    }

    /**
     * Duplicates are found with equals, so a string entered twice is kept once. Neither this
     * method nor clear calls notifyDataSetChanged, so a visible list redraws only after the caller
     * does.
     */
    public void addPackageId(String packageId) {
        if (!packageIds.contains(packageId)) {
            packageIds.add(packageId);
        }
    }

    public void clear() {
        if (packageIds != null) {
            packageIds.clear();
        } else {
            packageIds = new ArrayList<>();
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes the caller makes also change
     * what the list shows.
     */
    public List<String> getPackageIds() {
        return packageIds;
    }

    private static class ViewHolder {
        TextView tvPackageId;
    }
}
