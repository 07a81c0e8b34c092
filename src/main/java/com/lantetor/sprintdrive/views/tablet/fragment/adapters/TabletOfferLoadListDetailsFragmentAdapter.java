/*
 * Lists the pickup and delivery addresses of offer load-list detail items, one row per item in the
 * list given at construction. Each row is inflated once, given regular fonts on its four text
 * views and cached in a ViewHolder on the view's tag, then rebound when it is reused.
 * AddressDataUtil formats each address, with the default_string resource as fallback text.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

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

public class TabletOfferLoadListDetailsFragmentAdapter extends BaseAdapter {
	private Context context;
	private List<GetOfferLoadListDetailsItem> details;
	private static class ViewHolder{
		TextView tvLabelPickup;
		TextView tvPickup;
		TextView tvLabelDelivery;
		TextView tvDelivery;
	}
	public TabletOfferLoadListDetailsFragmentAdapter(Context context, List<GetOfferLoadListDetailsItem> details){
		this.context = context;
		this.details = details;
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
		// Rows have no stable ids, so every position reports 0.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh = null;
		// Fonts are set only when a row is first inflated, because recycled rows already carry
		// them.
		if(v==null){
			AppData appData = AppData.getInstance();
			v = View.inflate(context, R.layout.list_item_tablet_offer_load_details, null);
			vh = new ViewHolder();

			vh.tvLabelPickup = (TextView) v.findViewById(R.id.tvLabelPickup);
			vh.tvLabelPickup.setTypeface(appData.getFontData().regular);
			vh.tvPickup = (TextView) v.findViewById(R.id.tvPickup);
			vh.tvPickup.setTypeface(appData.getFontData().regular);

			vh.tvLabelDelivery = (TextView) v.findViewById(R.id.tvLabelDelivery);
			vh.tvLabelDelivery.setTypeface(appData.getFontData().regular);
			vh.tvDelivery = (TextView) v.findViewById(R.id.tvDelivery);
			vh.tvDelivery.setTypeface(appData.getFontData().regular);

			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		GetOfferLoadListDetailsItem detailsItem = (GetOfferLoadListDetailsItem) getItem(position);
		// The fallback string is passed in for when the address fields give nothing to format.
		vh.tvPickup.setText(AddressDataUtil.getFormattedAddress(detailsItem.pickup_details, context.getString(R.string.default_string)));
		vh.tvDelivery.setText(AddressDataUtil.getFormattedAddress(detailsItem.delivery_details, context.getString(R.string.default_string)));

		return v;
	}
}
