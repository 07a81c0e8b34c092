/*
 * Feeds a grid of attachment thumbnails for a DSA Antech item. initItems copies each attachment's
 * path in order and then appends the NEW_PHOTO marker, so the add-attachment tile is always the
 * last position. getView draws the marker as an add-attachment icon, loads non-empty paths through
 * Picasso as 50 dp square thumbnails, and shows a grey placeholder for null or empty paths. After
 * the attachment list changes, initItems must be called again, followed by notifyDataSetChanged,
 * because picFiles is a copy of the paths.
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
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneDsaAntechItemDetailsFragmentAdapter extends BaseAdapter {

    /**
     * Marker for the trailing add tile; compared case-insensitively against each entry in getView.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechItemDetailsFragmentAdapter.new_photo";
    private Context context;
    private List<String> picFiles;
    /**
     * 50 dp converted to pixels for the current display density; getView truncates it to an int.
     */
    private float item_size;
    private List<DsaAntechPickupItemAttachment> attachments;

    public PhoneDsaAntechItemDetailsFragmentAdapter(Context context, List<DsaAntechPickupItemAttachment> attachments){
        this.context = context;
        this.attachments = attachments;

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
    public Object getItem(int position) {
        return picFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if (view == null){
            view = View.inflate(context, R.layout.list_item_gridview_photocollection, null);

            vh = new ViewHolder();

            vh.ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Hidden unconditionally, because the shared photo layout's check mark has no role in this
        // grid.
        vh.ivCheck.setVisibility(View.INVISIBLE);

        // Drops any pending load on the recycled ImageView before the new image is chosen, so a
        // late result for the old position cannot overwrite it.
        Picasso.with(context).cancelRequest(vh.ivPhoto);
        String picItem = (String) getItem(position);
        if(picItem != null){
            if(picItem.equalsIgnoreCase(NEW_PHOTO)){
                vh.ivPhoto.setImageResource(R.drawable.add_attachment_818181);
            } else {
                // An empty path gets the placeholder directly, without starting a Picasso load.
                if(picItem != null && picItem.length() > 0){
                    RequestCreator creator = Picasso.with(context)
                            .load(Uri.fromFile(new File(picItem)));

                    creator.resize((int) item_size, (int) item_size).centerCrop()
                            .error(R.drawable.file_image_818181).into(vh.ivPhoto);
                } else {
                    vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
                }

            }
        } else {
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        return view;
    }

    public void initItems(){
        // A new list on each call keeps entries from accumulating when initItems is rerun.
        picFiles = new ArrayList<String>();

        if(attachments != null){
            for(DsaAntechPickupItemAttachment attachment : attachments){
                // Paths are copied as they are, including null, which getView then draws as the
                // placeholder.
                picFiles.add(attachment.path);
            }
        }

        // Appended after the attachments, so with two attachments the positions are path, path,
        // add tile.
        picFiles.add(NEW_PHOTO);
    }

    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }
}
