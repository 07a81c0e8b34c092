/*
 * Lists the packages of a single clinic group, one row per PackageDataModel in the ClinicData
 * built by PhoneDsaAntechRouteSummaryFragmentAdapter, showing each package's quantity and
 * description. It reuses the route summary row layout but hides the subtitle. The adapter holds
 * the ClinicData reference, so that object's packs list sets the row count and contents at each
 * call.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;

public class PhoneDsaAntechRouteItemEditFragmentAdapter extends BaseAdapter {
    private static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;
    }

    private Context context;
    private PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData clinicData;

    public PhoneDsaAntechRouteItemEditFragmentAdapter(Context context, PhoneDsaAntechRouteSummaryFragmentAdapter.ClinicData clinicData) {
        this.context = context;
        this.clinicData = clinicData;
    }

    @Override
    public int getCount() {
        return this.clinicData.packs.size();
    }

    @Override
    public Object getItem(int index) {
        return this.clinicData.packs.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View row, ViewGroup viewGroup) {
        PhoneDsaAntechRouteItemEditFragmentAdapter.ViewHolder holder;
        if (row == null) {
            row = View.inflate(context, R.layout.list_item_antech_route_summary, null);
            holder = new PhoneDsaAntechRouteItemEditFragmentAdapter.ViewHolder();
            holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
            holder.tvSubtitle = (TextView) row.findViewById(R.id.tvSubtitle);
            // The subtitle is hidden once at inflation and cleared on every bind, so only the
            // title line shows.
            holder.tvSubtitle.setVisibility(View.GONE);
            row.setTag(holder);
            FontUtils.setTypeFaceForViews(new TextView[]{holder.tvSubtitle}, new TextView[]{holder.tvTitle}, new TextView[]{});
        } else {
            holder = (PhoneDsaAntechRouteItemEditFragmentAdapter.ViewHolder) row.getTag();
        }
        PackageDataModel pack = (PackageDataModel) getItem(index);
        // The title joins the quantity and the description with a space, so 2 and "Box" gives "2
        // Box".
        holder.tvTitle.setText(pack.quantity + " " + pack.package_description);
        holder.tvSubtitle.setText("");

        return row;
    }

}
