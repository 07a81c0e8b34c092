/*
 * Lists FedEx package barcodes for finishing a sprint, marks each as scanned or unscanned, and
 * highlights one selected row. updateData turns the packages into a list of distinct barcodes,
 * then appends scanned labels from DsaFedExFinishSprintData that are not already present, so
 * labels scanned without a matching package also get rows. getView reads the scanned labels again
 * on every bind, so the status icons follow the stored state at bind time. setScannedPosition
 * chooses the one row whose panel is visible, and updateData resets that choice to -1, meaning no
 * row.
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
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PhoneDsaFedExFinishSprintFragmentAdapter extends BaseAdapter {

    private static class ViewHolder {
        RelativeLayout rlPackagePanel;
        TextView tvBarcode;
        ImageView ivPackStatus;
    }

    private Context context;
    private List<String> barcodes;
    /**
     * Index of the row whose panel is shown; -1 matches no row.
     */
    private int scannedPosition = -1;

    public PhoneDsaFedExFinishSprintFragmentAdapter(Context context, List<PackageDataModel> packs) {
        this.context = context;
        this.updateData(packs);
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
    public View getView(int index, View row, ViewGroup viewGroup) {
        PhoneDsaFedExFinishSprintFragmentAdapter.ViewHolder holder;
        if (row == null) {
            row = View.inflate(context, R.layout.list_item_dsa_fedex_finish_sprint, null);
            holder = new PhoneDsaFedExFinishSprintFragmentAdapter.ViewHolder();
            holder.rlPackagePanel = (RelativeLayout)row.findViewById(R.id.rlPackagePanel);
            holder.tvBarcode = (TextView)row.findViewById(R.id.tvBarcode);
            holder.ivPackStatus = (ImageView)row.findViewById(R.id.ivPackStatus);
            FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{holder.tvBarcode}, new TextView[]{});
            row.setTag(holder);
        } else {
            holder = (PhoneDsaFedExFinishSprintFragmentAdapter.ViewHolder) row.getTag();
        }
        String barcode = (String) getItem(index);
        holder.tvBarcode.setText(barcode);
        // Barcodes that fail the label length check are drawn in the invalid color.
        if (PackageDataUtil.isValidDsaLabelLength(barcode)) {
            holder.tvBarcode.setTextColor(ContextCompat.getColor(context, R.color.font_finish_sprint_item_labels));
        } else {
            holder.tvBarcode.setTextColor(ContextCompat.getColor(context, R.color.font_barcode_invalid));
        }
        // Read on each row bind, so icons reflect labels stored since the last updateData without
        // a rebuild.
        List<String> packs = DsaFedExFinishSprintData.getScannedLabels(context);
        if (packs.contains(barcode)) {
            holder.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
        } else {
            holder.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
        }
        // Visibility is set in both branches so that a recycled row does not keep the panel from
        // another position.
        if (index == scannedPosition) {
            holder.rlPackagePanel.setVisibility(View.VISIBLE);
        } else {
            holder.rlPackagePanel.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * Returns the internal list itself, so changes made through it change the rows shown.
     */
    public List<String> getBarcodes() {
        return this.barcodes;
    }

    /**
     * Returns false when no list exists; otherwise it searches the same list the rows are built
     * from.
     */
    public boolean containsBarcode(String needle) {
        return this.barcodes == null ? false :
            this.barcodes.contains(needle);
    }

    /**
     * Returns a row position suitable for setScannedPosition, or -1 when the barcode is absent or
     * no list exists.
     */
    public int indexOf(String needle) {
        return this.barcodes == null ? -1 :
                this.barcodes.indexOf(needle);
    }

    public void setScannedPosition(int position) {
        this.scannedPosition = position;
    }

    /**
     * Rebuilds the barcode list from scratch and clears the selected row.
     */
    public void updateData(List<PackageDataModel> packs) {
        this.scannedPosition = -1;
        this.barcodes = new ArrayList<>();
        if (packs != null) {
            for (PackageDataModel pack : packs) {
                // Null fields are treated as empty strings so that the length comparison below
                // always has two strings.
                String customerNumber = "";
                if (pack.customer_order_number != null) {
                    customerNumber = pack.customer_order_number;
                }

                String packageDescription = "";
                if (pack.package_description != null) {
                    packageDescription = pack.package_description;
                }

                // The longer of the two strings becomes the barcode, with ties going to the order
                // number; order "123456" and description "ABC" gives "123456".
                String barcode = customerNumber;
                if (packageDescription.length() > customerNumber.length()) {
                    barcode = packageDescription;
                }

                // Duplicate barcodes are dropped, and first-seen order is kept.
                if (!barcodes.contains(barcode)) {
                    barcodes.add(barcode);
                }
            }
        }

        List<String> scannedLabels = DsaFedExFinishSprintData.getScannedLabels(context);
        // Scanned labels not already in the list are appended after the package barcodes.
        if (scannedLabels != null && scannedLabels.size() > 0) {
            for (String label : scannedLabels) {
                if (!this.barcodes.contains(label)) {
                    this.barcodes.add(label);
                }
            }
        }
    }


}
