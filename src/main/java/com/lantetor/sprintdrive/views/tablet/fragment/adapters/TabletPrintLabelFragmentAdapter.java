/*
 * Previews printable tracking labels, one per FinishSprintGroupItemModel. Each label shows sprint
 * and package ids, sender name, address and contact, tracking id, customer order number, time
 * windows, a QR code of the tracking identifier and a checkbox image. A packState list parallel to
 * packs holds each label's checked flag, and toggle flips one flag and redraws. Rows are inflated
 * once, given label and value fonts through FontUtils, and cached in a ViewHolder on the view tag.
 * ZXing renders the QR bitmap again on every bind.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.DimenUtils;
import com.lantetor.sprintdrive.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class TabletPrintLabelFragmentAdapter extends BaseAdapter {
	private static final String TAG = TabletPrintLabelFragmentAdapter.class.getSimpleName();
	private Context context;
	private List<FinishSprintGroupItemModel> packs;
	/**
	 * Holds one flag per pack at the same index, all false at construction; no method replaces the
	 * pack list, so the two sizes stay equal.
	 */
	private List<Boolean> packState;
	private static class ViewHolder{
		TextView tvSprintIdLabel;
		TextView tvSprintId;
		TextView tvPackageIdLabel;
		TextView tvPackageId;
		TextView tvFromLabel;
		TextView tvFrom;
		TextView tvFromAddress;
		TextView tvFromContact;
		TextView tvTrackingIDLabel;
		TextView tvTrackingIDValue;
		TextView tvCustomerOrderLabel;
		TextView tvCustomerOrderValue;
		TextView tvTimeAvailableLabel;
		TextView tvTimeAvailableValue;
		TextView tvTimeDeliveryLabel;
		TextView tvTimedeliveryValue;
		ImageView ivQrCode;
		ImageView ivCheck;
	}
	public TabletPrintLabelFragmentAdapter(Context context, List<FinishSprintGroupItemModel> packs){
		this.context = context;
		this.packs = packs;
		this.packState = new ArrayList<Boolean>();
		for(FinishSprintGroupItemModel pack : packs)
			this.packState.add(false);
	}
	@Override
	public int getCount() {
		// Treats a null pack list as zero rows.
		return packs!=null?packs.size():0;
	}
	@Override
	public Object getItem(int position) {
		return packs.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh = null;
		if(v==null){
			v = View.inflate(context, R.layout.list_item_tablet_tracking_label_preview, null);
			vh = new ViewHolder();
			vh.tvSprintIdLabel = (TextView) v.findViewById(R.id.tvSprintIdLabel);
			vh.tvSprintId = (TextView) v.findViewById(R.id.tvSprintId);
			vh.tvPackageIdLabel = (TextView) v.findViewById(R.id.tvPackageIdLabel);
			vh.tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
			vh.tvFromLabel = (TextView) v.findViewById(R.id.tvFromLabel);
			vh.tvFrom = (TextView) v.findViewById(R.id.tvFrom);
			vh.tvFromAddress = (TextView) v.findViewById(R.id.tvFromAddress);
			vh.tvFromContact = (TextView) v.findViewById(R.id.tvFromContact);
			vh.tvTrackingIDLabel = (TextView) v.findViewById(R.id.tvTrackingIDLabel);
			vh.tvTrackingIDValue = (TextView) v.findViewById(R.id.tvTrackingIDValue);
			vh.tvCustomerOrderLabel = (TextView) v.findViewById(R.id.tvCustomerOrderLabel);
			vh.tvCustomerOrderValue = (TextView) v.findViewById(R.id.tvCustomerOrderValue);
			vh.tvTimeAvailableLabel = (TextView) v.findViewById(R.id.tvTimeAvailableLabel);
			vh.tvTimeAvailableValue = (TextView) v.findViewById(R.id.tvTimeAvailableValue);
			vh.tvTimeDeliveryLabel = (TextView) v.findViewById(R.id.tvTimeDeliveryLabel);
			vh.tvTimedeliveryValue = (TextView) v.findViewById(R.id.tvTimedeliveryValue);
			vh.ivQrCode = (ImageView) v.findViewById(R.id.ivQrCode);
			vh.ivCheck  = (ImageView) v.findViewById(R.id.ivCheck);
			v.setTag(vh);

			// The first group holds the labels plus the sender address and contact, the second
			// holds the remaining values, and the third group is empty.
			FontUtils.setTypeFaceForViews(
					new TextView[]{vh.tvSprintIdLabel,vh.tvPackageIdLabel, vh.tvFromLabel,
							vh.tvFromAddress, vh.tvFromContact,
							vh.tvCustomerOrderLabel, vh.tvTimeAvailableLabel,vh.tvTimeDeliveryLabel,vh.tvTrackingIDLabel},
					new TextView[]{
							vh.tvSprintId,vh.tvPackageId,
							vh.tvFrom, vh.tvCustomerOrderValue,
							vh.tvTimeAvailableValue, vh.tvTimedeliveryValue,
							vh.tvTrackingIDValue},
					new TextView[]{});
		} else {
			vh = (ViewHolder) v.getTag();
		}
		FinishSprintGroupItemModel pack = (FinishSprintGroupItemModel)getItem(position);
		vh.tvSprintId.setText(Long.toString(pack.pack.sprint_id));
		vh.tvPackageId.setText(Long.toString(pack.pack.package_id));
		vh.tvCustomerOrderValue.setText(pack.pack.customer_order_number);
		vh.tvTrackingIDValue.setText(pack.pack.tracking_identifier);
		// Sets the default text first and replaces it below only when a non-empty phone number
		// exists, so a recycled row never keeps the previous pack's number.
		vh.tvFromContact.setText(context.getString(R.string.default_string));
		vh.tvFrom.setText(pack.pack.full_name);
		vh.tvFromAddress.setText(AddressDataUtil.getFormattedAddress(pack.pack, context.getString(R.string.default_string)));
		if(pack.pack.phone_number!=null && pack.pack.phone_number.length()>0)
			vh.tvFromContact.setText(pack.pack.phone_number);
		vh.tvTimeAvailableValue.setText(pack.pack.time_available);
		vh.tvTimedeliveryValue.setText(pack.pack.delivery_time);

		// The bitmap is rebuilt on every bind; if encoding fails, the null result clears the
		// image.
		Bitmap icon = encodeAsBitmap(pack.pack.tracking_identifier);
		vh.ivQrCode.setImageBitmap(icon);

		// Checked packs show a ticked square and the others an empty one.
		if(packState.get(position))
			vh.ivCheck.setImageResource(R.drawable.check_square_60_000000);
		else
			vh.ivCheck.setImageResource(R.drawable.square_60_000000);

		return v;
	}

	/**
	 * Flips the flag at the adapter position, which here equals the pack index, and redraws.
	 */
	public void toggle(int position){
		this.packState.set(position, !this.packState.get(position));
		this.notifyDataSetChanged();
	}

	/**
	 * Renders str as a QR code at the pixel size of the icon dimension resource, and returns null
	 * if encoding throws.
	 */
	private Bitmap encodeAsBitmap(String str) {
		BitMatrix result = null;
		int size = context.getResources().getDimensionPixelSize(R.dimen.phone_size_list_item_tracking_label_icon);
		try {
			Log.d(TAG, "encodeAsBitmap str="+str+", size="+size);
			// Passing null hints leaves ZXing on its defaults, and equal width and height request
			// a square.
			result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, size, size, null);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			return null;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		// The matrix size is read back rather than reusing size, and the pixel array is sized to
		// match it.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are laid out row by row, so with w = 100 the module at (3, 2) lands at index
			// 203.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				// Set modules become black pixels and unset ones white.
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w matches the row layout of the array.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
