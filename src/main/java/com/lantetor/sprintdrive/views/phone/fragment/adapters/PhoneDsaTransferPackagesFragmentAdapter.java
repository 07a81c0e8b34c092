/*
 * Builds the barcode list for the transfer screen. It starts with the package_description of each
 * package in SprintListViewData and then appends scanned barcodes from DsaTransferPackagesData
 * that are not already listed. getView reads the scanned list again for every row, so status icons
 * follow the current scans even without updateData. The one row whose position equals
 * scannedPosition shows its package panel. Callers can locate a barcode with indexOf or
 * containsBarcode and then mark that row with setScannedPosition.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaTransferPackagesData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone DSA Fedex Transfer Packages fragment adapter
 */
public class PhoneDsaTransferPackagesFragmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * -1 matches no row, so every package panel stays invisible until a position is set.
     * updateData resets it to this value.
     */
    private int scannedPosition = -1;
    private List<String> barcodes;

    public PhoneDsaTransferPackagesFragmentAdapter(Context context) {
        this.context = context;
        // Builds the list at construction, so getCount works before any other call.
        updateData();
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
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            view = View.inflate(this.context, R.layout.list_item_dsa_fedex_finish_sprint, null);
            vh = new ViewHolder();
            vh.rlPackagePanel = (RelativeLayout) view.findViewById(R.id.rlPackagePanel);
            vh.tvBarcode = (TextView) view.findViewById(R.id.tvBarcode);
            vh.ivPackStatus = (ImageView) view.findViewById(R.id.ivPackStatus);
            FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{vh.tvBarcode}, new TextView[]{});

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        String barcode = (String) getItem(position);
        vh.tvBarcode.setText(barcode);
        if (PackageDataUtil.isValidDsaLabelLength(barcode)) {
            vh.tvBarcode.setTextColor(ContextCompat.getColor(context, R.color.font_finish_sprint_item_labels));
        } else {
            vh.tvBarcode.setTextColor(ContextCompat.getColor(context, R.color.font_barcode_invalid));
        }

        // Read fresh on each call, unlike the snapshot approach of a stored field. A scan recorded
        // elsewhere shows on the next redraw.
        List<String> scanned = DsaTransferPackagesData.getScannedBarcodes(this.context);

        if (scanned.contains(barcode)) {
            vh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
        } else {
            vh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
        }

        // INVISIBLE rather than GONE keeps the panel's space, so row height stays the same whether
        // or not the row is marked.
        if (position == scannedPosition) {
            vh.rlPackagePanel.setVisibility(View.VISIBLE);
        } else {
            vh.rlPackagePanel.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public List<String> getBarcodes() {
        return this.barcodes;
    }

    public boolean containsBarcode(String barcode) {
        // Both lookups guard a null list even though updateData always assigns one. They return
        // false or -1 in that case.
        if (this.barcodes == null) return false;
        return this.barcodes.contains(barcode);
    }

    public int indexOf(String barcode) {
        if (this.barcodes == null) return -1;
        return this.barcodes.indexOf(barcode);
    }

    public void setScannedPosition(int scannedPosition) {
        this.scannedPosition = scannedPosition;
    }

    public void updateData() {
        // Rebuilding the list invalidates old positions, so the marked row is cleared as well.
        this.scannedPosition = -1;
        this.barcodes = new ArrayList<>();
        SprintListViewData sprintListViewData = SprintListViewData.getInstance(context);
        List<PackageDataModel> packs = sprintListViewData.getPackages();
        if (packs != null) {
            for (PackageDataModel pack : packs) {
                // Package descriptions are added as they are, including duplicates and null
                // values. Only the appended scanned barcodes are checked against the list. For
                // example, packages A and B with scans B and C give A, B, C.
                barcodes.add(pack.package_description);
            }
        }

        // append scanned barcodes that are not part of the sprint packages
        List<String> scanned = DsaTransferPackagesData.getScannedBarcodes(this.context);
        // An empty or null scanned list just leaves the list with the package descriptions alone.
        if (scanned != null && scanned.size() > 0) {
            for (String barcode : scanned) {
                if (!barcodes.contains(barcode)) {
                    barcodes.add(barcode);
                }
            }
        }
    }

    /**
     * Holds the views of one row so getView does not look them up again on reuse.
     */
    private static class ViewHolder {
        RelativeLayout rlPackagePanel;
        TextView tvBarcode;
        ImageView ivPackStatus;
    }
}
