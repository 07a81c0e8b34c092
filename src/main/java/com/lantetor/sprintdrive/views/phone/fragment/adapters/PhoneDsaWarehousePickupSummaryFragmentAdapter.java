/*
 * Shows a grid of photo thumbnails for all files attached to a set of scanned barcodes. update
 * asks DsaWarehousePickupData for the attachment paths of each barcode and flattens them into one
 * list of barcode/path pairs. getView loads each path as a local file with Picasso, scaled to a
 * 50dp square. getAttachment lets callers look up the pair behind a tapped cell.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneDsaWarehousePickupSummaryFragmentAdapter extends BaseAdapter {
    private static final String TAG = PhoneDsaWarehousePickupSummaryFragmentAdapter.class.getSimpleName();

    private Context context;

    /**
     * Thumbnail edge in pixels, converted from 50dp with the screen density. At density 2.0 it is
     * 100f, and getView truncates it to an int.
     */
    private float item_size;

    /**
     * One entry per attachment, not per barcode, so a barcode with three photos fills three cells.
     */
    private List<BarcodeAttachment> picFiles;

    public PhoneDsaWarehousePickupSummaryFragmentAdapter(Context context, List<String> barcodes) {
        this.context = context;

        Resources r = context.getResources();
        this.item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, r.getDisplayMetrics());

        this.update(barcodes);
    }

    @Override
    public int getCount() {
        return picFiles.size();
    }

    @Override
    public Object getItem(int i) {
        return picFiles.get(i);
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
            v = View.inflate(context, R.layout.list_item_gridview_dsa_attachments, null);
            holder = new ViewHolder();
            holder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        BarcodeAttachment attachment = (BarcodeAttachment) getItem(position);
        Log.d(TAG, "position=" + position + ", attachment=" + attachment);

        // A cell whose pair or path is null gets the placeholder icon straight away, without
        // starting a load.
        if (attachment != null && attachment.attachment != null) {
            if (attachment.attachment.length() > 0) {
                // The stored path is loaded as a file URI from local storage.
                RequestCreator creator = Picasso
                    .with(context)
                    .load(Uri.fromFile(new File(attachment.attachment)));
                // Resizing to the cell size before centerCrop keeps decoded bitmaps small and
                // fills the square without distortion; a file that fails to load shows the
                // placeholder.
                creator
                    .resize((int) this.item_size, (int) this.item_size)
                    .centerCrop()
                    .error(R.drawable.file_image_818181)
                    .into(holder.ivPhoto);
            } else {
                // An empty path cancels any load still pending on this recycled ImageView, so an
                // older image cannot land on top of the placeholder.
                Picasso.with(context).cancelRequest(holder.ivPhoto);
                holder.ivPhoto.setImageResource(R.drawable.file_image_818181);
            }
        } else {
            holder.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        return v;
    }

    public BarcodeAttachment getAttachment(int position) {
        // Returns null for any index outside the list, including -1, instead of throwing.
        if (position > -1 && position < this.picFiles.size()) {
            return (BarcodeAttachment) this.getItem(position);
        }
        return null;
    }

    /**
     * Rebuilds the list from scratch without notifying. The caller must call notifyDataSetChanged
     * to refresh the grid.
     */
    public void update(List<String> barcodes) {
        picFiles = new ArrayList<BarcodeAttachment>();

        if (barcodes != null) {
            for (String barcode : barcodes) {
                List<String> attachments = DsaWarehousePickupData.getBarcodeAttachments(context, barcode);
                Log.d(TAG, "barcode=" + barcode + ", attachments=" + (attachments == null ? 0 : attachments.size()));
                // Barcodes with a null or empty attachment list add no cells. For example, A with
                // two files and B with none give two cells, both for A.
                if (attachments != null && attachments.size() > 0) {
                    for (String attachment : attachments) {
                        BarcodeAttachment bAttachment = new BarcodeAttachment();
                        bAttachment.barcode = barcode;
                        bAttachment.attachment = attachment;
                        Log.d(TAG, "barcode=" + barcode + ", attachment=" + attachment);
                        this.picFiles.add(bAttachment);
                    }
                }
            }
        }
        Log.d(TAG, "picFiles=" + this.picFiles.size());
    }

    private static class ViewHolder {
        ImageView ivPhoto;
    }

    /**
     * An inner class, not static, so instances are tied to an adapter instance.
     */
    public class BarcodeAttachment {
        public String barcode;
        public String attachment;
    }
}
