/*
 * Shows a checklist of package barcodes and lets the user tick rows to pick some of them. The
 * constructor fills two parallel lists from the packs: one with each distinct non-empty barcode
 * and one with a matching tick flag that starts false. getView reads both lists at the same index.
 * toggleItemState flips one flag and redraws the list. getSelectedPackageIds maps the ticked
 * barcodes back onto the original packs.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneDsaWarehouseAssignedFragmentAdapter extends BaseAdapter {

    private Context context;

    /**
     * One entry per distinct barcode, in first-seen pack order; index i here matches index i in
     * itemStates.
     */
    private List<String> barcodes;
    /**
     * Tick flags that run parallel to barcodes; init adds to both lists together so their sizes
     * stay equal.
     */
    private List<Boolean> itemStates;

    /**
     * Kept after init because getSelectedPackageIds walks it again; it may be null.
     */
    private List<DispatchFedExPackagesItem> packs;

    public PhoneDsaWarehouseAssignedFragmentAdapter(Context context, List<DispatchFedExPackagesItem> packs) {
        this.context = context;
        this.packs = packs;

        init();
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
        // A recycled row already holds its ViewHolder and fonts, so views are looked up and
        // typefaces set only when a row is first inflated.
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_checklist, null);
            holder = new ViewHolder();
            holder.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
            holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);

            v.setTag(holder);
            FontUtils.setTypeFaceForViews(new TextView[]{
                    holder.tvTitle
            }, new TextView[]{}, new TextView[]{});
        } else {
            holder = (ViewHolder) v.getTag();
        }

        String barcode = (String) getItem(position);
        holder.tvTitle.setText(barcode);

        // Index-aligned with barcodes, so the flag belongs to the barcode shown in this row.
        Boolean itemState = itemStates.get(position);
        if (itemState) {
            holder.ivCheck.setImageResource(R.drawable.check_square_60_000000);
        } else {
            holder.ivCheck.setImageResource(R.drawable.square_60_000000);
        }

        return v;
    }

    private void init() {
        barcodes = new ArrayList<String>();
        itemStates = new ArrayList<Boolean>();

        if (this.packs != null) {
            // One unchecked entry per distinct non-empty barcode
            for (DispatchFedExPackagesItem pack : this.packs) {
                // The contains check drops repeats. For example, packs with barcodes "A", "", "A",
                // "B" give rows "A" and "B", both unticked.
                if (pack.barcode != null && pack.barcode.length() > 0 && !this.barcodes.contains(pack.barcode)) {
                    this.barcodes.add(pack.barcode);
                    this.itemStates.add(Boolean.valueOf(false));
                }
            }
        }
    }

    /**
     * Position must be a valid row index. notifyDataSetChanged makes getView redraw the check icon
     * with the new state.
     */
    public void toggleItemState(int position) {
        this.itemStates.set(position, !this.itemStates.get(position));
        notifyDataSetChanged();
    }

    public List<String> getSelectedPackageIds() {
        List<String> package_ids = new ArrayList<String>();
        List<String> selected_barcodes = new ArrayList<String>();
        // Collects the ticked barcodes first, so the pack walk below only has to test membership.
        for (int i = 0; i < this.barcodes.size(); i++) {
            if (this.itemStates.get(i)) {
                String barcode = this.barcodes.get(i);
                if (!selected_barcodes.contains(barcode)) {
                    selected_barcodes.add(barcode);
                }
            }
        }

        // Walks all packs, not the distinct rows, so a ticked barcode shared by two packs gives
        // two entries; packs with a null package_id or an empty barcode are skipped.
        if (this.packs != null) {
            for (DispatchFedExPackagesItem pack : this.packs) {
                if (pack.package_id != null && pack.barcode != null && pack.barcode.length() > 0) {
                    if (selected_barcodes.contains(pack.barcode)) {
                        package_ids.add(pack.barcode);
                    }
                }
            }
        }

        return package_ids;
    }

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvTitle;
    }
}
