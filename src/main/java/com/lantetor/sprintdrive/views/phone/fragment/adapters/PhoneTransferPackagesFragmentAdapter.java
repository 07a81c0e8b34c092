/*
 * Keeps its own list of scanned packages, which starts empty and grows only through addPackage,
 * and draws each row's package id using a ViewHolder cached in the row's tag. contains finds a
 * package by comparing package ids, not object identity. getPackages hands out the live list.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages scanned for a transfer, one package id per row, in scan order. A package is known
 * by its package id, since the list holds copies.
 */
public class PhoneTransferPackagesFragmentAdapter extends BaseAdapter {

    private Context context;
    private List<PackageDataModel> packages;

    private static class ViewHolder {
        TextView tvPackageId;
    }

    public PhoneTransferPackagesFragmentAdapter(Context context) {
        this.context = context;
        this.packages = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // package_id is a boxed value, so every package here and in getView needs a non-null id
        // before it is unboxed.
        return packages.get(position).package_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        // A new row is inflated and given its font only once. Recycled rows reuse the holder kept
        // in their tag.
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_phone_transfer_packages, null);
            vh = new ViewHolder();
            vh.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
            FontUtils.setTypeFaceForViews(new TextView[]{vh.tvPackageId}, new TextView[]{}, new TextView[]{});
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        // This is set on every call because a recycled row still shows the id of the row it last
        // held.
        vh.tvPackageId.setText(Long.toString(packages.get(position).package_id));
        return v;
    }

    public List<PackageDataModel> getPackages() {
        // Returns the adapter's own list, not a copy. Changes made through it show in the list
        // once it is notified.
        return packages;
    }

    public boolean contains(PackageDataModel pack) {
        for (PackageDataModel p : packages) {
            // A package whose id is null is never matched, and neither is one passed with a null
            // id.
            if (p.package_id != null && p.package_id.equals(pack.package_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends without redrawing; the caller notifies the list.
     */
    public void addPackage(PackageDataModel pack) {
        // Nothing here checks for duplicates. Callers use contains first if a package must appear
        // once.
        packages.add(pack);
    }
}
