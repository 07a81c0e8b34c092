/*
 * Lists the detail items of an offered load, one row per GetOfferLoadListDetailsItem in the list
 * given at construction, showing delivery date, zone, and formatted pickup and delivery addresses.
 * The list is kept by reference, so changes to it appear only after notifyDataSetChanged.
 * Typefaces from AppData are applied once when a row view is inflated, and each bind then only
 * sets text.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetOfferLoadListDetailsItem;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.AddressDataUtil;

import java.util.List;

public class PhoneOfferLoadListDetailsAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Must be non-null, since getCount calls size() on it directly.
     */
    private List<GetOfferLoadListDetailsItem> details;

    public PhoneOfferLoadListDetailsAdapter(Context context,
                                            List<GetOfferLoadListDetailsItem> items) {
        this.context = context;
        this.details = items;
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        // Fonts are set only for freshly inflated rows; recycled rows keep the typefaces they
        // already have.
        if (view == null) {

            AppData appData = AppData.getInstance();

            view = View.inflate(context, R.layout.list_item_offer_load_details, null);

            vh = new ViewHolder();
            vh.tvDetailDate = (TextView) view.findViewById(R.id.tvDetailDate);
            vh.tvDetailDate.setTypeface(appData.getFontData().regular);

            vh.tvLabelZone = (TextView) view.findViewById(R.id.tvLabelZone);
            vh.tvLabelZone.setTypeface(appData.getFontData().regular);

            vh.tvZone = (TextView) view.findViewById(R.id.tvZone);
            vh.tvZone.setTypeface(appData.getFontData().regular);

            vh.tvLabelPickup = (TextView) view.findViewById(R.id.tvLabelPickup);
            vh.tvLabelPickup.setTypeface(appData.getFontData().regular);

            vh.tvPickup = (TextView) view.findViewById(R.id.tvPickup);
            vh.tvPickup.setTypeface(appData.getFontData().regular);

            vh.tvLabelDelivery = (TextView) view.findViewById(R.id.tvLabelDelivery);
            vh.tvLabelDelivery.setTypeface(appData.getFontData().regular);

            vh.tvDelivery = (TextView) view.findViewById(R.id.tvDelivery);
            vh.tvDelivery.setTypeface(appData.getFontData().regular);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        GetOfferLoadListDetailsItem item = (GetOfferLoadListDetailsItem) getItem(position);

        // Only the value fields are bound here; the label views keep the text they have from the
        // layout.
        vh.tvDetailDate.setText(item.delivery_date);
        // Both address fields are built by AddressDataUtil.getFormattedAddress, with the
        // default_string resource as its second argument.
        vh.tvPickup.setText(AddressDataUtil.getFormattedAddress(item.pickup_details,
                context.getString(R.string.default_string)));
        vh.tvDelivery.setText(AddressDataUtil.getFormattedAddress(item.delivery_details,
                context.getString(R.string.default_string)));
        vh.tvZone.setText(item.zone_number);

        return view;
    }

    /**
     * Caches the seven text views of a row so that binding skips findViewById.
     */
    private static class ViewHolder {
        TextView tvDetailDate;
        TextView tvLabelZone;
        TextView tvZone;
        TextView tvLabelPickup;
        TextView tvPickup;
        TextView tvLabelDelivery;
        TextView tvDelivery;
    }
}
