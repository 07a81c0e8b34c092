/*
 * Lists the barcodes scanned during a warehouse pickup and can highlight one scanned row.
 * updateData reads the stored scanned barcodes through DsaWarehousePickupData and keeps each
 * barcode once, in first-seen order; it also clears the highlight. getView colours each barcode by
 * whether PackageDataUtil accepts its label length, and shows the highlight panel only on the row
 * at scannedPosition. Callers use containsBarcode and indexOf to find a row, then
 * setScannedPosition to mark it.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PhoneDsaWarehouseFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneDsaWarehouseFragmentAdapter.class.getSimpleName();

    private Context context;

    private List<String> barcodes;
    /**
     * -1 matches no row, so nothing is highlighted until setScannedPosition sets a real index.
     */
    private int scannedPosition = -1;

    public PhoneDsaWarehouseFragmentAdapter(Context context) {
        this.context = context;
        this.updateData();
    }

    @Override
    public int getCount() {
        return barcodes.size();
    }

    @Override
    public Object getItem(int i) {
        return barcodes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_dsa_fedex_finish_sprint, null);
            holder = new ViewHolder();
            holder.rlPackagePanel = (RelativeLayout) v.findViewById(R.id.rlPackagePanel);
            holder.tvBarcode = (TextView) v.findViewById(R.id.tvBarcode);
            holder.ivPackStatus = (ImageView) v.findViewById(R.id.ivPackStatus);

            FontUtils.setTypeFaceForViews(new TextView[]{
            }, new TextView[]{
                    holder.tvBarcode
            }, new TextView[]{
            });

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        String barcode = (String) getItem(position);
        holder.tvBarcode.setText(barcode);

        // Labels that fail the length check stay in the list but are drawn in the invalid colour,
        // so the user can see them.
        if (PackageDataUtil.isValidDsaLabelLength(barcode)) {
            holder.tvBarcode.setTextColor(ContextCompat.getColor(context, R.color.font_finish_sprint_item_labels));
        } else {
            holder.tvBarcode.setTextColor(ContextCompat.getColor(context, R.color.font_barcode_invalid));
        }

        // The status icon is hidden on every row, including recycled rows.
        holder.ivPackStatus.setVisibility(View.GONE);

        // INVISIBLE keeps the panel's space in the layout, so rows keep the same height whether or
        // not they are highlighted.
        if (position == this.scannedPosition) {
            holder.rlPackagePanel.setVisibility(View.VISIBLE);
        } else {
            holder.rlPackagePanel.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Returns the adapter's own list, so any change a caller makes shows up in the rows.
     */
    public List<String> getBarcodes() {
        return this.barcodes;
    }

    public boolean containsBarcode(String barcode) {
        if (this.barcodes == null) {
            return false;
        }
        return this.barcodes.contains(barcode);
    }

    public int indexOf(String barcode) {
        // Returns -1 when the list is unset, matching List.indexOf for a barcode that is not
        // found.
        if (this.barcodes == null) {
            return -1;
        }
        return this.barcodes.indexOf(barcode);
    }

    /**
     * Does not call notifyDataSetChanged, so the highlight moves only after the caller refreshes
     * the list.
     */
    public void setScannedPosition(int position) {
        this.scannedPosition = position;
    }

    /**
     * Clears the highlight because positions may shift after a reload. The caller still has to
     * notify the list.
     */
    public void updateData() {
        this.scannedPosition = -1;
        this.barcodes = new ArrayList<String>();

        List<String> scannedBarcodes = DsaWarehousePickupData.getScannedBarcodes(context);
        if (scannedBarcodes != null && scannedBarcodes.size() > 0) {
            for (String scannedBarcode : scannedBarcodes) {
                // Keeps the first occurrence only. For example, stored "A", "B", "A" become rows
                // "A", "B".
                if (!this.barcodes.contains(scannedBarcode)) {
                    this.barcodes.add(scannedBarcode);
                }
            }
        }
        Log.d(TAG, "updateData " + this.barcodes.size());
    }

    private static class ViewHolder {
        RelativeLayout rlPackagePanel;
        TextView tvBarcode;
        ImageView ivPackStatus;
    }

}
