/*
 * Lists a given set of barcodes. Each barcode is colored by whether PackageDataUtil accepts its
 * label length and checked when it appears in the scanned barcodes from DsaTransferPackagesData.
 * updateItems replaces the list and reloads the scanned list. That is the only place the scanned
 * list is refreshed, so getView and isScanned show the scan state as of the last updateItems call.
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
import com.lantetor.sprintdrive.models.DsaTransferPackagesData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PhoneDsaTransferPackagesDetailsFragmentAdapter extends BaseAdapter {
    private Context context;
    private List<String> barcodes;
    private List<String> scanned;

    public PhoneDsaTransferPackagesDetailsFragmentAdapter(Context context, List<String> barcodes) {
        this.context = context;
        // The constructor uses updateItems, so a null list becomes an empty one and the scanned
        // list is loaded before the first getView.
        updateItems(barcodes);
    }

    @Override
    public int getCount() {
        return this.barcodes.size();
    }

    @Override
    public Object getItem(int i) {
        return this.barcodes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            view = View.inflate(this.context, R.layout.list_item_phone_dsa_finish, null);
            vh = new ViewHolder();
            vh.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
            view.setTag(vh);

            FontUtils.setTypeFaceForViews(new TextView[]{vh.tvTitle},
                    new TextView[]{}, new TextView[]{});
        } else {
            vh = (ViewHolder) view.getTag();
        }

        String barcode = (String) getItem(position);
        vh.tvTitle.setText(barcode);
        // Barcodes whose length fails the check are drawn in the invalid color but stay in the
        // list.
        if (PackageDataUtil.isValidDsaLabelLength(barcode)) {
            vh.tvTitle.setTextColor(ContextCompat.getColor(this.context, R.color.font_common_black));
        } else {
            vh.tvTitle.setTextColor(ContextCompat.getColor(this.context, R.color.font_barcode_invalid));
        }

        // Matching uses List.contains, so a barcode counts as scanned only on an exact,
        // case-sensitive match.
        if (this.scanned.contains(barcode)) {
            vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            vh.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return view;
    }

    public void updateItems(List<String> barcodes) {
        if (barcodes == null) {
            this.barcodes = new ArrayList<>();
        } else {
            // The caller's list is kept, not copied, so later changes the caller makes to it show
            // up here.
            this.barcodes = barcodes;
        }

        this.scanned = DsaTransferPackagesData.getScannedBarcodes(this.context);
    }

    public boolean isScanned(int pos) {
        // Positions outside the list return false instead of throwing.
        if (pos > -1 && pos < this.barcodes.size()) {
            String barcode = (String) getItem(pos);
            return this.scanned.contains(barcode);
        } else {
            return false;
        }
    }

    private static class ViewHolder {
        TextView tvTitle;
        ImageView ivCheck;
    }
}
