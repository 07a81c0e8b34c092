/*
 * Shows a checklist of barcodes, drawing a checked box for each one found among the stored scanned
 * labels and an empty box for the rest. updateItems sets the list and takes a snapshot of the
 * scanned labels from DsaFedExFinishSprintData. getView and isScanned both use that snapshot, so
 * they reflect newly stored labels only after updateItems is called again.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PhoneDsaFinishScannedLabelsFragmentAdapter
        extends BaseAdapter {
    private static final String TAG = PhoneDsaFinishScannedLabelsFragmentAdapter.class.getSimpleName();

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvTitle;
    }

    private Context context;
    private List<String> barcodes;
    /**
     * Scanned labels as read during the last updateItems call.
     */
    private List<String> scanned;

    public PhoneDsaFinishScannedLabelsFragmentAdapter(Context context, List<String> barcodes) {
        this.context = context;
        updateItems(barcodes);
    }

    @Override
    public int getCount() {
        return barcodes.size();
    }

    @Override
    public Object getItem(int index) {
        return barcodes.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View row, ViewGroup viewGroup) {
        PhoneDsaFinishScannedLabelsFragmentAdapter.ViewHolder holder;
        if (row == null) {
            row = View.inflate(context, R.layout.list_item_phone_dsa_finish, null);
            holder = new PhoneDsaFinishScannedLabelsFragmentAdapter.ViewHolder();
            holder.tvTitle = (TextView)row.findViewById(R.id.tvTitle);
            holder.ivCheck = (ImageView)row.findViewById(R.id.ivCheck);
            row.setTag(holder);
            FontUtils.setTypeFaceForViews(new TextView[]{holder.tvTitle}, new TextView[]{}, new TextView[]{});
        } else {
            holder = (PhoneDsaFinishScannedLabelsFragmentAdapter.ViewHolder) row.getTag();
        }
        String barcode = (String) getItem(index);
        holder.tvTitle.setText(barcode);
        // Barcodes with an invalid length get the invalid text color, and all others are drawn in
        // black.
        if (PackageDataUtil.isValidDsaLabelLength(barcode)) {
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.font_common_black));
        } else {
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.font_barcode_invalid));
        }
        if (this.scanned.contains(barcode)) {
            holder.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            holder.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return row;
    }

    public void updateItems(List<String> barcodes) {
        // A null list becomes an empty one so that getCount returns 0; a non-null list is kept by
        // reference, so later changes the caller makes to it show up in the rows.
        if (barcodes == null) {
            this.barcodes = new ArrayList<>();
        } else {
            this.barcodes = barcodes;
        }
        this.scanned = DsaFedExFinishSprintData.getScannedLabels(context);
    }

    /**
     * Positions out of range, including -1, return false instead of throwing.
     */
    public boolean isScanned(int position) {
        if (position > -1 && position < this.barcodes.size()) {
            String barcode = (String) getItem(position);
            return this.scanned.contains(barcode);
        } else {
            return false;
        }
    }
}
