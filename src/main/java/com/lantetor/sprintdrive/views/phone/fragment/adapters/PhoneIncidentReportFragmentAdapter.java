/*
 * Feeds a photo grid whose position 0 is a fixed "add photo" tile and whose positions 1..n show
 * picFiles entries 0..n-1 as thumbnails. Each file has a selection flag in picStates at the same
 * index, and getView, toggleState and isSelected all convert grid positions to list indices by
 * subtracting one. setPicFiles swaps in a new path list and resets every flag to unselected.
 * picStates is resized only by initPicStates, so the path list should change only through
 * setPicFiles.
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
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneIncidentReportFragmentAdapter extends BaseAdapter
{
    /**
     * getItem returns this sentinel for position 0, and getView compares against it
     * case-insensitively to draw the add-photo icon instead of loading a file.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.new_photo";

    private List<String> picFiles;
    /**
     * One flag per picFiles entry at the same index; true means the photo's check mark is shown.
     */
    private List<Boolean> picStates;
    private Context context;

    private float item_size;

    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }

    public PhoneIncidentReportFragmentAdapter(Context context,
                                              List<String> picFiles) {
        this.context = context;
        this.picFiles = picFiles;

        Resources r = context.getResources();
        // Thumbnail edge of 50dp in pixels for the current screen, e.g. 100.0 at density 2.0; it
        // is cast to int when passed to Picasso.
        item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                r.getDisplayMetrics());

        initPicStates();
    }

    @Override
    public int getCount() {
        // One extra slot for the leading add-photo tile, so an empty path list still gives a count
        // of 1.
        return picFiles.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) return NEW_PHOTO;
        // Shift past the tile: position 3 returns picFiles.get(2).
        position--;
        return picFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        // Inflate only when the grid offers no recycled view; recycled views carry their
        // ViewHolder in the tag, which avoids repeated findViewById calls.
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

        // A null path draws the placeholder image without calling Picasso.
        if (str != null) {
            if (str.equalsIgnoreCase(NEW_PHOTO)) {
                vh.ivPhoto.setImageResource(R.drawable.addon_photo);
            } else {
                // Picasso scales the file to an item_size square with a center crop, and shows the
                // placeholder if the file cannot be loaded.
                Picasso.with(context)
                        .load(Uri.fromFile(new File(str)))
                        .resize((int) item_size, (int) item_size)
                        .centerCrop()
                        .error(R.drawable.file_image_818181)
                        .into(vh.ivPhoto);
            }
        } else {
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        // The tile has no flag, so its check stays hidden; the other rows read picStates at
        // position - 1.
        if (position == 0) {
            vh.ivCheck.setVisibility(View.INVISIBLE);

        } else {
            if (picStates.get(position - 1))
                vh.ivCheck.setVisibility(View.VISIBLE);
            else
                vh.ivCheck.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Linear scan that returns false when there are no photos.
     */
    public boolean hasSelected() {
        for (int i = 0; i < picStates.size(); i++) {
            if (picStates.get(i)) return true;
        }
        return false;
    }

    private void initPicStates() {

        if (picStates != null) picStates.clear();
        else picStates = new ArrayList<Boolean>();

        for (int i = 0; i < picFiles.size(); i++) {
            picStates.add(false);
        }
    }

    public void setPicFiles(List<String> paths) {
        picFiles = paths;
        initPicStates();
        notifyDataSetChanged();
    }

    public List<String> getPicFiles() {
        return this.picFiles;
    }

    /**
     * Takes a grid position, not a list index: position 0 (the tile) becomes -1 and is ignored,
     * and position 2 flips picStates[1] and redraws the grid.
     */
    public void toggleState(int idx) {

        idx--;

        if (idx > -1) {
            picStates.set(idx, !picStates.get(idx));
            notifyDataSetChanged();
        }
    }

    /**
     * Position 0, the tile, and negative positions always report unselected.
     */
    public boolean isSelected(int position) {
        if (position > 0)
            return picStates.get(position - 1);
        return false;
    }
}
