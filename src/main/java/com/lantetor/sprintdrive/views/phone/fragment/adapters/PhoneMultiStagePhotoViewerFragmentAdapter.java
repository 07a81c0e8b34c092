/*
 * Backs a photo grid built from the photos_path list of a MultiStageDataModel, with the add-photo
 * sentinel stored as the first list entry instead of being handled by an index offset. initItems
 * rebuilds picFiles from the model, so getCount, getItem and getView use grid positions directly
 * as list indices. Thumbnails load through Picasso as 50dp center-cropped squares. The check
 * overlay is always hidden because this adapter keeps no selection state.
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
import com.lantetor.sprintdrive.models.MultiStageDataModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneMultiStagePhotoViewerFragmentAdapter extends BaseAdapter
{

        /**
         * Sentinel stored at index 0 of picFiles and matched case-insensitively in getView. Its
         * value differs from the constants in the other adapters here, so an item must be tested
         * against this adapter's own constant.
         */
        public static final String NEW_PHOTO = "com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDeliveryPhotoViewerFragmentAdapter.new_photo";

        private Context context;
        private List<String> picFiles;
        /**
         * Source of photo paths; when it is null the grid holds only the sentinel.
         */
        private MultiStageDataModel multiStageData;

        private float item_size;

        private static class ViewHolder {
                ImageView ivPhoto;
                ImageView ivCheck;
        }

        public PhoneMultiStagePhotoViewerFragmentAdapter(Context context, MultiStageDataModel data) {

                this.context = context;
                this.multiStageData = data;

                Resources r = context.getResources();
                // 50dp converted to pixels, e.g. 150.0 at density 3.0.
                item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        r.getDisplayMetrics());

                initItems();
        }

        @Override
        public int getCount()
        {
                // At least 1 once initItems has run, because the sentinel is always added first.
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
                        // A null path shows the placeholder instead of reaching Picasso.
                        vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
                }

                // Set on every bind so that a recycled view never keeps a visible check.
                vh.ivCheck.setVisibility(View.INVISIBLE);

                return view;
        }

        /**
         * Rebuilds the list but does not call notifyDataSetChanged, so a caller that re-runs it
         * after the model changes must notify the adapter itself.
         */
        public void initItems() {
                // A new list replaces the old one instead of clearing it.
                picFiles = new CopyOnWriteArrayList<String>();
                picFiles.add(NEW_PHOTO);

                if (multiStageData != null) {
                        List<String> photos = multiStageData.photos_path;
                        if (photos != null && photos.size() > 0) {
                                for (String photo : photos) {
                                        // Linear duplicate check that keeps first-seen order:
                                        // photos [a, b, a] give [NEW_PHOTO, a, b]. A path equal to
                                        // the sentinel is skipped as well.
                                        if (!picFiles.contains(photo)) {
                                                picFiles.add(photo);
                                        }
                                }
                        }
                }
        }
}
