/*
 * Shows the result of a pickup dispatch, one row per scanned barcode, from a list the caller
 * supplies and this class never changes. getView caches each row's views in a ViewHolder. A row is
 * marked valid when its item carries a package id. Otherwise the row shows the item's error
 * message next to an empty box.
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

import java.util.List;

public class PhoneFedExPickupDispatchResultFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneFedExPickupDispatchResultFragmentAdapter.class.getSimpleName();

    private Context context;
    private List<DispatchFedExPackagesItem> packages;

    public PhoneFedExPickupDispatchResultFragmentAdapter(Context context, List<DispatchFedExPackagesItem> packages) {
        this.context = context;
        this.packages = packages;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;

        View v = convertView;
        if (v == null) {
            v = View.inflate(context, R.layout.list_item_phone_dispatch_result, null);
            vh = new ViewHolder();

            vh.ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
            vh.tvBarcode = (TextView) v.findViewById(R.id.tvBarcode);
            vh.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
            vh.tvStatus = (TextView) v.findViewById(R.id.tvStatus);

            // Fonts are applied only when a row is first inflated; recycled rows keep them.
            FontUtils.setTypeFaceForViews(new TextView[] {
                    vh.tvBarcode,
                    vh.tvPackageId,
                    vh.tvStatus
            }, new TextView[] {}, new TextView[] {});

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        // With a null context nothing is bound, and a recycled row keeps its previous contents.
        if (context != null) {
            DispatchFedExPackagesItem pack = (DispatchFedExPackagesItem) getItem(position);

            if (pack != null) {
                if (pack.barcode != null) {
                    vh.tvBarcode.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_barcode), pack.barcode));
                } else {
                    vh.tvBarcode.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_barcode), context.getString(R.string.default_string)));
                }

                // A package id means the barcode was accepted: the check icon, the valid status
                // and the id are set, and the method returns early, skipping the reset below.
                if (pack.package_id != null) {
                    vh.ivStatus.setImageResource(R.drawable.check_square_60_000000);
                    vh.tvStatus.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_status), context.getString(R.string.label_dispatch_result_status_valid)));
                    vh.tvPackageId.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_package), pack.package_id));
                    return v;
                } else {
                    // An item without a package id shows its error_message as the status text.
                    vh.tvStatus.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_status), pack.error_message));
                }
            } else {
                vh.tvBarcode.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_barcode), context.getString(R.string.default_string)));
                vh.tvStatus.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_status), context.getString(R.string.default_string)));
            }

            // Both the invalid-item path and the null-item path reach this point, so every bound
            // row sets all four views and a recycled row never keeps a stale check mark or package
            // id.
            vh.ivStatus.setImageResource(R.drawable.square_60_000000);
            vh.tvPackageId.setText(String.format(context.getString(R.string.label_dispatch_result_list_item_package), context.getString(R.string.default_string)));
        }

        return v;
    }

    private static class ViewHolder {
        ImageView ivStatus;
        TextView tvBarcode;
        TextView tvPackageId;
        TextView tvStatus;
    }
}
