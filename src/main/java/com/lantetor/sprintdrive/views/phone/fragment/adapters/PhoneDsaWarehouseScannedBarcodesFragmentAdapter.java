/*
 * Shows a read-only list of the scanned pickup barcodes. updateItems takes the list straight from
 * DsaWarehousePickupData, and getView colours each barcode by whether PackageDataUtil accepts its
 * label length. The check icon is always hidden, so the rows only display data.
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
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;

import java.util.List;

public class PhoneDsaWarehouseScannedBarcodesFragmentAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the list exactly as returned by the data store, without copying or removing
     * duplicates.
     */
    private List<String> barcodes;

    public PhoneDsaWarehouseScannedBarcodesFragmentAdapter(Context context) {
        this.context = context;
        this.updateItems();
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_phone_dsa_finish, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            holder.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);

            v.setTag(holder);
            FontUtils.setTypeFaceForViews(new TextView[]{
                    holder.tvTitle
            }, new TextView[]{}, new TextView[]{});
        } else {
            holder = (ViewHolder) v.getTag();
        }

        String barcode = (String) this.getItem(position);
        holder.tvTitle.setText(barcode);

        // Labels that fail the length check are drawn in the invalid colour. Labels that pass use
        // the plain black colour.
        if (PackageDataUtil.isValidDsaLabelLength(barcode)) {
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.font_common_black));
        } else {
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.font_barcode_invalid));
        }

        // The row layout includes a check icon, but this list always hides it.
        holder.ivCheck.setVisibility(View.INVISIBLE);

        return v;
    }

    /**
     * Only replaces the list reference. The caller must call notifyDataSetChanged before the rows
     * change.
     */
    public void updateItems() {
        this.barcodes = DsaWarehousePickupData.getScannedBarcodes(this.context);
    }

    private static class ViewHolder {
        TextView tvTitle;
        ImageView ivCheck;
    }
}
