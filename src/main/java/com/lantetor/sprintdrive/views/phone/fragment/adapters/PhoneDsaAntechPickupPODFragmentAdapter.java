/*
 * Feeds a grid of proof-of-delivery photos for a DSA Antech pickup. initItems copies each
 * attachment's path in order and then appends the NEW_PHOTO marker, so the add-attachment tile is
 * always last. getView draws the marker as an add-attachment icon, loads non-empty paths through
 * Picasso as 50 dp square thumbnails, and shows a grey placeholder for null entries. Because
 * picFiles is a copy of the paths, a changed attachment list is only shown after initItems is
 * rerun and notifyDataSetChanged is called.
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

public class PhoneDsaAntechPickupPODFragmentAdapter extends BaseAdapter {

    /**
     * Marker for the trailing add tile; getView matches it case-insensitively.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechPickupPODFragmentAdapter.new_photo";
    private Context context;
    private List<String> picFiles;
    /**
     * 50 dp in pixels; for example, density 3.0 gives 150, which getView truncates to an int.
     */
    private float item_size;
    private List<DsaAntechPickupItemAttachment> attachments;

    public PhoneDsaAntechPickupPODFragmentAdapter(Context context, List<DsaAntechPickupItemAttachment> attachments){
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
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        ViewHolder vh = null;
        if (view == null) {
            view = View.inflate(context, R.layout.list_item_gridview_photocollection, null);

            vh = new ViewHolder();

            vh.ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            vh.ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // The shared layout's check overlay stays hidden in this grid.
        vh.ivCheck.setVisibility(View.INVISIBLE);

        String picItem = (String) getItem(position);
        if(picItem != null){
            // The marker never reaches Picasso; it shows the fixed add-attachment icon.
            if(picItem.equalsIgnoreCase(NEW_PHOTO)){
                vh.ivPhoto.setImageResource(R.drawable.add_attachment_818181);
            } else {
                // Only non-empty paths start a load; the thumbnail is a center-cropped square, and
                // decoding failures show the grey image.
                if(picItem != null && picItem.length() > 0){
                    RequestCreator creator = Picasso.with(context)
                            .load(Uri.fromFile(new File(picItem)));

                    creator.resize((int) item_size, (int) item_size).centerCrop()
                            .error(R.drawable.file_image_818181).into(vh.ivPhoto);
                }
            }
        } else {
            // Null paths, which can come from attachments without a path, show the placeholder.
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        return view;
    }

    public void initItems(){
        // A fresh list on each call prevents duplicate entries when initItems is rerun.
        picFiles = new ArrayList<String>();

        if(attachments != null){
            for(DsaAntechPickupItemAttachment attachment : attachments){
                picFiles.add(attachment.path);
            }
        }

        // Added after the attachments, so the add tile always sits at position picFiles.size() -
        // 1.
        picFiles.add(NEW_PHOTO);
    }


    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }
}
