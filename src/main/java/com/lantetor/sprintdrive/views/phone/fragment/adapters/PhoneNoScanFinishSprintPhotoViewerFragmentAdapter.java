/*
 * Supplies the thumbnail grid for a NoScanFinishSprintFragmentDataModel's photos_path list, with
 * the add-photo sentinel placed as the list's first element. initItems fills picFiles from the
 * model, and getCount, getItem and getView then read that list by direct index. Each photo is
 * drawn by Picasso as a 50dp square with a center crop. No row is ever shown as checked.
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
import com.lantetor.sprintdrive.models.NoScanFinishSprintFragmentDataModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneNoScanFinishSprintPhotoViewerFragmentAdapter extends BaseAdapter
{

    /**
     * Stored at index 0 and compared case-insensitively when binding, so that slot shows the
     * add-photo icon.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneNoScanFinishSprintPhotoViewerFragmentAdapter.new_photo";

    private Context context;
    private List<String> picFiles;

    /**
     * Model whose photos_path feeds the grid; null leaves only the sentinel.
     */
    private NoScanFinishSprintFragmentDataModel data;

    private float item_size;

    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }

    public PhoneNoScanFinishSprintPhotoViewerFragmentAdapter(Context context,
                                                             NoScanFinishSprintFragmentDataModel data) {

        this.context = context;
        this.data = data;

        Resources r = context.getResources();
        // Pixel size of a 50dp cell, e.g. 75.0 at density 1.5.
        item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                r.getDisplayMetrics());

        initItems();
    }

    @Override
    public int getCount()
    {
        // Never below 1 after initItems, since the sentinel goes in before any photo.
        return picFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return picFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        if (view == null) {
            view = View.inflate(context, R.layout.list_item_gridview_photocollection, null);
            vh = new ViewHolder();

            vh.ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();

        }

        String str = (String) getItem(position);

        if (str != null) {
            if (str.equalsIgnoreCase(NEW_PHOTO)) {
                vh.ivPhoto.setImageResource(R.drawable.addon_photo);
            } else {
                Picasso.with(context)
                        .load(Uri.fromFile(new File(str)))
                        .resize((int) item_size, (int) item_size)
                        .centerCrop()
                        .error(R.drawable.file_image_818181)
                        .into(vh.ivPhoto);
            }
        } else {
            // Null entries get the placeholder drawable directly.
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        // Reset on each bind, so reused cells never show a check.
        vh.ivCheck.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Public rebuild that leaves redrawing to the caller through notifyDataSetChanged.
     */
    public void initItems() {
        picFiles = new CopyOnWriteArrayList<String>();
        picFiles.add(NEW_PHOTO);

        if (data != null) {
            List<String> photos = data.photos_path;
            if (photos != null && photos.size() > 0) {
                for (String photo : photos) {
                    // Drops repeated paths while keeping first-seen order, e.g. [x, x, y] becomes
                    // [NEW_PHOTO, x, y].
                    if (!picFiles.contains(photo)) {
                        picFiles.add(photo);
                    }
                }
            }
        }
    }
}
