/*
 * Lists a stop's delivery packs for scanning, showing each pack's id and an icon that reflects
 * `is_scanned`. The list must contain only `FinishSprintDeliveryGroupItemModel` items, because
 * `getView`, `getBarcode` and `isScanned` each cast to that type. Views are recycled through a
 * holder.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;

import java.util.List;

public class PhoneFinishSprintScanDeliveryFragmentAdapter extends BaseAdapter {

    private Context context;
    private AppData appData;

    private List<FinishSprintGroupItemModel> packs;

    public PhoneFinishSprintScanDeliveryFragmentAdapter(Context context, List<FinishSprintGroupItemModel> packs) {
        this.context = context;
        this.appData = AppData.getInstance();
        this.packs = packs;
    }

    @Override
    public int getCount() {
        return packs.size();
    }

    @Override
    public Object getItem(int position) {
        return packs.get(position);
    }

    /**
     * The row id is the pack model's own `id`.
     */
    @Override
    public long getItemId(int position) {
        FinishSprintGroupItemModel item = (FinishSprintGroupItemModel) getItem(position);
        return item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        // The lookup and font setup run only when a row is first inflated, and a recycled row
        // reuses the holder from its tag.
        if(v == null) {
            v = View.inflate(this.context, R.layout.list_item_finish_sprint_delivery_scan, null);
            vh = new ViewHolder();
            vh.ivPackStatus = (ImageView)v.findViewById(R.id.ivPackStatus);
            vh.tvPackId = (TextView)v.findViewById(R.id.tvPackId);
            vh.tvPackId.setTypeface(this.appData.getFontData().regular);
            v.setTag(vh);
        } else {
            vh = (ViewHolder)v.getTag();
        }

        FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel)getItem(position);
        vh.tvPackId.setText(Long.toString(deliveryItem.id));

        // The icon is set in both branches, because a recycled row may still show the last pack's
        // state.
        if(deliveryItem.is_scanned) {
            vh.ivPackStatus.setImageResource(R.drawable.icon_pack_scanned);
        } else {
            vh.ivPackStatus.setImageResource(R.drawable.icon_pack_unscanned);
        }

        return v;
    }

    /**
     * Returns the pack's `package_id`, not the row's `id`, as a decimal string; for a `package_id`
     * of 1234 this gives "1234".
     */
    public String getBarcode(int position){
        FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel)getItem(position);
        return Long.toString(deliveryItem.pack.package_id);
    }

    /**
     * Reads the same `is_scanned` flag that chooses the row icon.
     */
    public boolean isScanned(int position) {
        FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel)getItem(position);
        return deliveryItem.is_scanned;
    }

    private static class ViewHolder {
        ImageView ivPackStatus;
        TextView tvPackId;
    }
}
