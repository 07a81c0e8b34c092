/*
 * Shows the offered load lists stored in the local SprintDriveDb, one row per item, with the
 * package count, the zone, and Grab and View buttons. The items are read once in the constructor
 * through initItems, and the adapter has no public reload. Button clicks pass the row position to
 * the controller. Each button reads that position from its tag, which getView rewrites on every
 * bind, so recycled rows report their current position.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneOfferLoadListFragmentAdapterController;

import java.util.ArrayList;
import java.util.List;

public class PhoneOfferLoadListFragmentAdapter extends BaseAdapter
{

    private Context context;
    private List<OfferLoadDetailsItem> items;
    /**
     * May be null; the click handlers check it and then ignore the press.
     */
    private IPhoneOfferLoadListFragmentAdapterController controller;

    public PhoneOfferLoadListFragmentAdapter(Context context,
                                             IPhoneOfferLoadListFragmentAdapterController controller) {
        this.context = context;
        this.controller = controller;

        initItems();
    }

    @Override
    public int getCount() {
        // Counts whatever getOfferedLoadlists returned, so that result must be non-null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder vh;

        if (view == null) {

            AppData appData = AppData.getInstance();

            view = View.inflate(context, R.layout.list_item_offer_load_list, null);

            vh = new ViewHolder();

            vh.tvPackagesLabel = (TextView) view.findViewById(R.id.tvPackagesLabel);
            vh.tvPackagesLabel.setTypeface(appData.getFontData().regular);

            vh.tvPackagesValue = (TextView) view.findViewById(R.id.tvPackagesValue);
            vh.tvPackagesValue.setTypeface(appData.getFontData().regular);

            vh.tvZoneLabel = (TextView) view.findViewById(R.id.tvZoneLabel);
            vh.tvZoneLabel.setTypeface(appData.getFontData().regular);

            vh.tvZoneValue = (TextView) view.findViewById(R.id.tvZoneValue);
            vh.tvZoneValue.setTypeface(appData.getFontData().regular);

            vh.btnGrab = (Button) view.findViewById(R.id.btnGrab);
            vh.btnGrab.setTypeface(appData.getFontData().regular);
            // The listener is attached once per inflated view and reads the position from the tag
            // at click time instead of capturing it, because the same view is reused for other
            // rows.
            vh.btnGrab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    if (controller != null) controller.onPressGrab(pos);
                }
            });

            vh.btnView = (Button) view.findViewById(R.id.btnView);
            vh.btnView.setTypeface(appData.getFontData().regular);
            vh.btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    if (controller != null) controller.onPressView(pos);
                }
            });

            // Fonts and listeners are set up only on this inflation path; a recycled view keeps
            // both.
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        OfferLoadDetailsItem item = (OfferLoadDetailsItem) getItem(position);

        vh.tvPackagesValue.setText(item.total_packages);
        vh.tvZoneValue.setText(item.zone_number);
        // Re-tagged on every bind: a view first inflated for row 0 and later recycled for row 7
        // makes Grab report 7.
        vh.btnGrab.setTag(new Integer(position));
        vh.btnView.setTag(new Integer(position));

        return view;
    }

    private void initItems() {

        // This empty list is replaced at once by the database result on the next lines.
        items = new ArrayList<OfferLoadDetailsItem>();

        SprintDriveDb db = SprintDriveDb.getInstance(context);
        // The result is read once here; later database changes do not reach the adapter.
        items = db.getOfferedLoadlists();
    }

    private static class ViewHolder
    {
        TextView tvPackagesLabel;
        TextView tvPackagesValue;
        TextView tvZoneLabel;
        TextView tvZoneValue;
        Button btnGrab;
        Button btnView;
    }
}
