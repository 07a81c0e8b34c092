/*
 * Shows the photo attachments of a set of barcodes as a grid of square thumbnails. `update` looks
 * up the stored attachment paths for each barcode and flattens them into one list of barcode/path
 * pairs. `getView` loads each path as a local file through Picasso, center-cropped to a 50dp
 * square. A placeholder drawable is shown when the entry or its path is missing, empty, or fails
 * to load. The constructor runs `update`, so the list exists before the first `getCount` call.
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
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneDsaFinishSprintSummaryFragmentAdapter extends BaseAdapter
{
    private final static String TAG = PhoneDsaFinishSprintSummaryFragmentAdapter.class.getSimpleName();

    private Context context;
    /**
     * Pixel size of 50dp on this device's display, used as both width and height of each
     * thumbnail; for example, a display density of 2.0 gives 100px.
     */
    private float item_size;
    /**
     * One entry per attachment, not per barcode: a barcode with no attachments adds no rows, and a
     * barcode with several adds several.
     */
    private List<BarcodeAttachment> picFiles;

    public PhoneDsaFinishSprintSummaryFragmentAdapter(Context context, List<String> barcodes)
    {
        this.context = context;

        Resources r = context.getResources();
        this.item_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, r.getDisplayMetrics());

        update(barcodes);
    }

    @Override
    public int getCount()
    {
        Log.d(TAG, "getCount=" + picFiles.size());
        return picFiles.size();
    }

    @Override
    public Object getItem(int position)
    {
        return picFiles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;

        // A recycled row keeps its `ViewHolder` in the view tag, so `findViewById` runs only once
        // per inflated row.
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.list_item_gridview_dsa_attachments, null);

            vh = new ViewHolder();
            vh.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }

        BarcodeAttachment attachment = (BarcodeAttachment) getItem(position);
        Log.d(TAG, "position=" + position + ", attachment=" + attachment);

        // A null entry or null path skips Picasso and shows only the placeholder image.
        if (attachment != null && attachment.attachment != null)
        {
            if (attachment.attachment.length() > 0)
            {
                RequestCreator creator = Picasso.with(context)
                        .load(Uri.fromFile(new File(attachment.attachment)));
                creator.resize((int) item_size, (int) item_size)
                        .centerCrop()
                        .error(R.drawable.file_image_818181)
                        .into(vh.ivPhoto);
            }
            else
            {
                // A recycled row may still have a load pending from an earlier position;
                // cancelling it stops that late image from replacing the placeholder set here.
                Picasso.with(context).cancelRequest(vh.ivPhoto);
                vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
            }
        }
        else
        {
            vh.ivPhoto.setImageResource(R.drawable.file_image_818181);
        }

        return convertView;
    }

    public void update(List<String> barcodes)
    {
        // The old list is replaced rather than cleared, and a null barcode list leaves it empty;
        // this method does not notify the view itself.
        picFiles = new ArrayList<BarcodeAttachment>();
        if (barcodes != null)
        {
            for (String barcode: barcodes)
            {
                // For example, barcodes A with two files, B with none and C with one give three
                // entries in the order A, A, C.
                List<String> attachments = DsaFedExFinishSprintData.getBarcodeAttachments(context, barcode);
                Log.d(TAG, "barcode=" + barcode + ", attachments=" + (attachments == null ? 0 : attachments.size()));
                if (attachments != null && attachments.size() > 0)
                {
                    for (String attachment: attachments)
                    {
                        BarcodeAttachment barcodeAttachment = new BarcodeAttachment();
                        barcodeAttachment.barcode = barcode;
                        barcodeAttachment.attachment = attachment;
                        Log.d(TAG, "barcode=" + barcode + ", attachment=" + attachment);
                        picFiles.add(barcodeAttachment);
                    }
                }
            }
        }

        Log.d(TAG, "picFiles=" + picFiles.size());
    }

    public BarcodeAttachment getAttachment(int position)
    {
        // Unlike `getItem`, an out-of-range position returns null instead of throwing.
        if (position > -1 && position < picFiles.size())
        {
            return (BarcodeAttachment) getItem(position);
        }
        return null;
    }

    /**
     * Pairs an attachment file path with the barcode it was looked up for.
     */
    public class BarcodeAttachment
    {
        public String barcode;
        public String attachment;
    }

    private static class ViewHolder
    {
        ImageView ivPhoto;
    }
}
