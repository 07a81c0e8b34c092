/*
 * setGroup must come before onCreate. onCreate then builds the adapter and a parallel ticked list,
 * with one false per package. A tap on a row flips both the adapter's tick and the ticked list
 * together. Print calls printLabels, which renders only the ticked rows off-screen at the list's
 * width and stacks them into one bitmap; a toast reports when nothing could be printed. On
 * recreation only the group is saved, so ticks start cleared again.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletPrintLabelFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking labels of one finish-sprint group. Tapping a label ticks it, and Print hands the ticked
 * labels, stacked in one image, to Android's print framework.
 */
public class TabletPrintLabelFragment extends BaseFragment {
    public static final String TAG = TabletPrintLabelFragment.class.getSimpleName();
    /**
     * This is the bundle key under which the group is stored as JSON text.
     */
    private static final String STATE_GROUP = "group";

    private FinishSprintModel group;
    private TabletPrintLabelFragmentAdapter adapter;
    private AppData appData;
    private ListView listView;
    /**
     * Mirrors the adapter's ticks, which it keeps to itself.
     */
    private List<Boolean> ticked;

    /**
     * Must be called before onCreate, which builds the adapter from group.packs.
     */
    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        // On recreation the saved JSON replaces group, which is why onSaveInstanceState must keep
        // writing it.
        if (savedInstanceState != null) {
            // Rebuilt as plain group items; this screen reads only their packages.
            group = new Gson().fromJson(savedInstanceState.getString(STATE_GROUP), FinishSprintModel.class);
        }
        // group and group.packs must be non-null here, or this line fails.
        adapter = new TabletPrintLabelFragmentAdapter(getActivity(), group.packs);
        ticked = new ArrayList<>();
        // Index i of ticked matches row i of the adapter, because both are sized and ordered by
        // group.packs.
        for (int i = 0; i < group.packs.size(); i++) {
            ticked.add(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_GROUP, new Gson().toJson(group));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root means the container's layout params are not applied to the
        // root view.
        View v = inflater.inflate(R.layout.fragment_tablet_print_label, null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnPrint = (Button) v.findViewById(R.id.btnPrint);
        btnPrint.setTypeface(appData.getFontData().bold);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printTickedLabels();
            }
        });

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both ticks are flipped together, so printLabels prints exactly the rows the user
                // sees ticked.
                ticked.set(position, !ticked.get(position));
                adapter.toggle(position);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a BaseSprintDriveActivity. Setting the title in onResume
        // restores it each time the fragment shows again.
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_print_label_selection)));
    }

    private void printTickedLabels() {
        // The job name is TAG plus the group id. A false result, meaning nothing was drawn, shows
        // the error toast.
        if (!printLabels(getActivity(), listView, adapter, ticked, TAG + " " + group.id)) {
            showToast(getString(R.string.error_message_nothing_to_print));
        }
    }

    /**
     * Stacks the ticked labels of the list in one image and hands it to Android's print framework.
     * False when there is nothing to print.
     */
    public static boolean printLabels(Activity activity, ListView listView, TabletPrintLabelFragmentAdapter adapter,
                                      List<Boolean> ticked, String jobName) {
        // The list's width is 0 until it has been laid out, and that case makes this method return
        // false.
        int width = listView.getWidth();
        List<View> labels = new ArrayList<>();
        int height = 0;
        for (int i = 0; i < ticked.size(); i++) {
            if (!ticked.get(i)) {
                continue;
            }
            // A null convertView asks for a fresh row rather than a visible one, so hiding its
            // check view leaves the list alone.
            View label = adapter.getView(i, null, listView);
            label.findViewById(R.id.ivCheck).setVisibility(View.GONE);
            // The width is fixed and the height unspecified, so each label takes its natural
            // height. For example, labels of 400, 400 and 420 px give a page 1220 px tall.
            label.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // layout must follow measure before draw, or the row's children have no positions.
            label.layout(0, 0, width, label.getMeasuredHeight());
            height += label.getMeasuredHeight();
            labels.add(label);
        }
        if (labels.isEmpty() || width == 0 || height == 0) {
            return false;
        }

        // ARGB_8888 uses 4 bytes per pixel, so an 800 x 1220 page takes about 3.9 MB.
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        // The page is filled white first, so areas the rows leave undrawn do not print as
        // transparent.
        canvas.drawColor(Color.WHITE);
        for (View label : labels) {
            label.draw(canvas);
            // This moves the origin down past the label just drawn. getHeight equals the measured
            // height because layout set the bottom to it.
            canvas.translate(0, label.getHeight());
        }

        PrintHelper printHelper = new PrintHelper(activity);
        // SCALE_MODE_FIT shrinks a tall strip of labels to fit the page instead of cropping it.
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.printBitmap(jobName, page);
        return true;
    }
}
