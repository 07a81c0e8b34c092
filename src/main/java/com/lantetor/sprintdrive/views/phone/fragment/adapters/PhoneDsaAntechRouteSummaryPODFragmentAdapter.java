/*
 * Feeds a photo grid with one cell per attachment file path, followed by a final cell holding the
 * NEW_PHOTO marker, which shows an add icon. initItems builds picFiles from the attachment list
 * and always appends the marker, so the count is at least one even when there are no attachments.
 * getView loads each path through Picasso as a thumbnail sized to 50dp. Before each load it
 * cancels any pending request on the recycled image view.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneDsaAntechRouteSummaryPODFragmentAdapter extends BaseAdapter {
    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }

    /**
     * Marker string stored as the last entry of picFiles; getView compares each item with it,
     * ignoring case, to decide which cell draws the add tile.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechRouteSummaryPODFragmentAdapter.new_photo";

    private Context context;

    /**
     * Thumbnail edge in pixels, converted from 50dp using the screen density; at a density of 2.0
     * this is 100 px.
     */
    private float item_size;

    private List<DsaAntechPickupItemAttachment> attachments;
    private List<String> picFiles;

    public PhoneDsaAntechRouteSummaryPODFragmentAdapter(Context context, List<DsaAntechPickupItemAttachment> attachments) {
        this.context = context;
        this.attachments = attachments;

        Resources r = this.context.getResources();
        this.item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());

        this.initItems();
    }

    @Override
    public int getCount() {
        return this.picFiles.size();
    }

    @Override
    public Object getItem(int index) {
        return this.picFiles.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int index, View row, ViewGroup viewGroup) {
        PhoneDsaAntechRouteSummaryPODFragmentAdapter.ViewHolder holder;
        if (row == null) {
            row = View.inflate(this.context, R.layout.list_item_gridview_photocollection, null);
            holder = new PhoneDsaAntechRouteSummaryPODFragmentAdapter.ViewHolder();
            holder.ivPhoto = (ImageView)row.findViewById(R.id.ivPhoto);
            holder.ivCheck = (ImageView)row.findViewById(R.id.ivCheck);
            row.setTag(holder);
        } else {
            holder = (PhoneDsaAntechRouteSummaryPODFragmentAdapter.ViewHolder) row.getTag();
        }
        // The check mark is hidden on every cell of this grid.
        holder.ivCheck.setVisibility(View.INVISIBLE);

        // Cancelling first prevents an earlier load, started while this view showed another cell,
        // from finishing into the reused view.
        Picasso.with(this.context).cancelRequest(holder.ivPhoto);
        String item = (String) getItem(index);
        if (item != null) {
            if (item.equalsIgnoreCase(NEW_PHOTO)) {
                holder.ivPhoto.setImageResource(R.drawable.add_attachment_818181);
            } else if (item != null) {
                if (item.length() > 0) {
                    String path = item;
                    // The thumbnail is resized to a square of item_size and center-cropped, and a
                    // failed load shows the generic file image.
                    Picasso.with(this.context).load(Uri.fromFile(new File(path)))
                        .resize((int)this.item_size, (int)this.item_size).centerCrop()
                        .error(R.drawable.file_image_818181).into(holder.ivPhoto);
                } else {
                    // An empty path shows the generic file image without attempting a load.
                    holder.ivPhoto.setImageResource(R.drawable.file_image_818181);
                }
            } else {
                holder.ivPhoto.setImageResource(R.drawable.file_image_818181);
            }
        } else {
            holder.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        return row;
    }

    /**
     * Reads the same attachment list reference that was given to the constructor, and always ends
     * the list with the add marker.
     */
    public void initItems() {
        this.picFiles = new ArrayList<>();
        if (this.attachments != null) {
            for (DsaAntechPickupItemAttachment a : this.attachments) {
                picFiles.add(a.path);
            }
        }
        picFiles.add(NEW_PHOTO);
    }

}
