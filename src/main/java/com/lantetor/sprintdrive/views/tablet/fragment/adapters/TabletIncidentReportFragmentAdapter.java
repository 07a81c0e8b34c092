/*
 * Backs a photo grid whose first cell is a fixed add-photo tile, followed by one cell per image
 * file path, each with a selection flag. Adapter positions are offset by one from the indexes into
 * picFiles and the parallel picStates list: position 0 is the tile and position n is file n-1.
 * Picasso loads each file as a square thumbnail, and a check overlay marks the selected cells.
 * Callers flip selections with toggleState and read them with isSelected or hasSelected. Replacing
 * the file list through setPicFiles clears every selection.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters;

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
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TabletIncidentReportFragmentAdapter extends BaseAdapter {
    private Context context;
    private List<String> picFiles;
    /**
     * Holds one flag per entry of picFiles at the same index; initPicStates keeps the two lists
     * the same size.
     */
    private List<Boolean> picStates;
    private float item_size;
    /**
     * Sentinel that getItem returns for position 0; getView matches it to draw the add-photo
     * drawable instead of loading a file.
     */
    public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.tablet.fragment.adapters.new_photo";
    private static class ViewHolder {
        ImageView ivPhoto;
        ImageView ivCheck;
    }
    public TabletIncidentReportFragmentAdapter(Context context, List<String> picFiles) {
        this.context = context;
        this.picFiles = picFiles;

        Resources r = context.getResources();
        // Thumbnail edge in pixels for 50dp; at a density of 2.0 this is 100, and it is cast to
        // int when resizing.
        this.item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,r.getDisplayMetrics());
        initPicStates();
    }

    @Override
    public int getCount() {
        // Adds one cell for the leading add-photo tile, so an empty file list still gives a count
        // of 1.
        return picFiles.size()+1;
    }
    @Override
    public Object getItem(int position) {
        if(position==0)
            return NEW_PHOTO;
        // Shifts past the tile, so position 3 reads picFiles index 2.
        int adjustedPos = position-1;
        return picFiles.get(adjustedPos);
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
            v = View.inflate(context, R.layout.list_item_gridview_photocollection, null);
            vh = new ViewHolder();
            vh.ivPhoto = (ImageView)v.findViewById(R.id.ivPhoto);

            vh.ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
            
            v.setTag(vh);
        } else
            vh = (ViewHolder) v.getTag();

        String imagePath = (String)getItem(position);
        // Cancels any load still pending for a recycled ImageView, so an earlier row's image
        // cannot land on this row after it has been rebound.
        Picasso.with(context).cancelRequest(vh.ivPhoto);
        if(imagePath!=null){
            if(imagePath.equalsIgnoreCase(NEW_PHOTO)){
                vh.ivPhoto.setImageResource(R.drawable.addon_photo);
            } else {
                RequestCreator creator = Picasso.with(context)
                        .load(Uri.fromFile(new File(imagePath)));
                creator.resize((int)item_size,(int)item_size)
                        .centerCrop()
                        .error(R.drawable.file_image_818181)
                        .into(vh.ivPhoto);
            }
        } else
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);

        // The tile has no selection state, so its check stays hidden.
        if(position==0)
            vh.ivCheck.setVisibility(View.INVISIBLE);
        else {
            int adjustedPosition = position-1;
            if(picStates.get(adjustedPosition))
                vh.ivCheck.setVisibility(View.VISIBLE);
            else
                vh.ivCheck.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    /**
     * Returns true as soon as any file is flagged, and false for an empty list.
     */
    public boolean hasSelected(){
        for(int i=0; i<picStates.size(); i++){
            if(picStates.get(i))
                return true;
        }
        return false;
    }
    /**
     * Rebuilds the flags as all false, one per current file, and reuses the existing list object
     * when there is one.
     */
    private void initPicStates(){
        if(picStates!=null)
            picStates.clear();
        else
            picStates = new ArrayList<Boolean>();

        for(int i=0; i<picFiles.size(); i++)
            picStates.add(false);
    }
    /**
     * Replacing the files discards all previous selections before the grid redraws.
     */
    public void setPicFiles(List<String> picFiles){
        this.picFiles = picFiles;
        this.initPicStates();
        this.notifyDataSetChanged();
    }
    
    public List<String> getPicFiles() {
        return picFiles;
    }

    /**
     * Position 0 maps to -1 and is ignored, so tapping the tile never toggles anything.
     */
    public void toggleState(int position){
        int adjustedPosition = position-1;
        if(adjustedPosition>-1){
            picStates.set(adjustedPosition,!picStates.get(adjustedPosition));
            notifyDataSetChanged();
        }
    }
    public boolean isSelected(int position){
        if(position>0)
            return picStates.get(position-1);
        return false;
    }
}
