/*
 * Feeds a photo grid with the photos attached to the packs of a finished sprint. The constructor
 * converts 50 dp to pixels for the thumbnail size and then calls initItems, which builds picFiles;
 * getCount, getItem and getView all read that list. Position 0 always holds the NEW_PHOTO marker,
 * drawn as an add-photo tile, and every later entry is a file path that Picasso loads as a square
 * thumbnail. A later call to initItems rebuilds the list, and the grid only redraws after
 * notifyDataSetChanged.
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
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneDeliveryPhotoViewerFragmentAdapter extends BaseAdapter {

    /**
     * Marker kept in picFiles in place of a path; getView compares each entry to it, ignoring
     * case, to choose the add-photo icon instead of loading a file.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDeliveryPhotoViewerFragmentAdapter.new_photo";
    private FinishSprintModel group;
    private Context context;
    private List<String> picFiles;
    /**
     * Thumbnail edge in pixels; for example, at display density 2.0, 50 dp gives 100.0, which
     * getView truncates to an int for resize.
     */
    private float item_size;

    public PhoneDeliveryPhotoViewerFragmentAdapter(Context context, FinishSprintModel model){
        this.context = context;
        this.group = model;

        Resources r = context.getResources();
        item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50,
                r.getDisplayMetrics());

        initItems();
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder vh = null;
        // A new row view is inflated only when there is no recycled one; its ImageViews are cached
        // in the tag so recycled rows skip findViewById.
        if (view == null){
            view = View.inflate(context, R.layout.list_item_gridview_photocollection, null);

            vh = new ViewHolder();

            vh.ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        String picItem = (String) getItem(i);
        // Cancels any Picasso load still bound to this recycled ImageView, so an image for the
        // row's previous position cannot land over the new one.
        Picasso.with(context).cancelRequest(vh.ivPhoto);
        if(picItem != null){
            if(picItem.equalsIgnoreCase(NEW_PHOTO)){
                vh.ivPhoto.setImageResource(R.drawable.addon_photo);
            } else {
                RequestCreator creator = Picasso.with(context)
                                .load(Uri.fromFile(new File(picItem)));

                // Resizes to an item_size square and center-crops, so images of any aspect fill
                // the tile; files that fail to load show the grey image drawable.
                creator.resize((int) item_size, (int) item_size).centerCrop()
                        .error(R.drawable.file_image_818181).into(vh.ivPhoto);
            }
        } else {
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        // The shared grid layout has a check overlay that this viewer never shows.
        vh.ivCheck.setVisibility(View.INVISIBLE);

        return view;
    }

    public void initItems(){
        // A fresh list replaces the old one on each call, so entries never accumulate across
        // rebuilds.
        picFiles = new CopyOnWriteArrayList<>();
        picFiles.add(NEW_PHOTO);

        if (group != null) {

            for(FinishSprintGroupItemModel _item : group.packs){
                // Assumes every pack is a delivery group item; any other subtype makes this cast
                // throw ClassCastException.
                FinishSprintDeliveryGroupItemModel item = (FinishSprintDeliveryGroupItemModel) _item;
                if(item.photos != null && item.photos.size() > 0){
                    for (String photo : item.photos) {
                        // Removes duplicates across packs; for example, two packs that both list
                        // a.jpg give a single tile.
                        if(!picFiles.contains(photo)){
                            picFiles.add(photo);
                        }
                    }
                }
            }
        }
    }

    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }
}
