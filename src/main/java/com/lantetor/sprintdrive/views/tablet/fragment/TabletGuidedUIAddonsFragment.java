/*
 * Presents a finish-sprint group's add-on actions in a grid and decides, when Done is pressed,
 * whether to finish the sprints. The adapter is built in onCreate from group and onlyRequired, so
 * setGroup and setOnlyRequired must be called before the fragment is created. Tapping a grid cell
 * opens the signature, photo or identification fragment with the same group, keeping this fragment
 * on the back stack. Done analyses the delivery. When onlyRequired is set and items remain
 * unfinished, it first asks for confirmation. It then either switches to scan mode for a pickup or
 * calls saveAndExit, which goes back and asks the callback to finish the sprints.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemAnalysisModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.FinishSprintUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletAddonsFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletGuidedUIAddonsFragmentCallback;

public class TabletGuidedUIAddonsFragment extends BaseFragment {
    public static final String TAG = TabletGuidedUIAddonsFragment.class.getSimpleName();

    // Pass me through
    private FinishSprintModel group;
    /**
     * Passed to the adapter at creation and, on Done, decides whether unfinished items trigger the
     * confirmation dialog.
     */
    private boolean onlyRequired;

    private ITabletGuidedUIAddonsFragmentCallback callback;

    private TabletAddonsFragmentAdapter adapter;
    private GridView gridView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The adapter keeps the values it was given here: a later setOnlyRequired changes only
        // this field, and a later setGroup does not reach the adapter.
        adapter = new TabletAddonsFragmentAdapter(getContext(), group, onlyRequired);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_addons, null);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sanity Check
                if (!isAdded()) return;

                // The analysis is recomputed on every press, so changes made in the add-on
                // fragments are counted; unfinished and scanned drive the branches below.
                FinishSprintDeliveryGroupItemAnalysisModel analysis = FinishSprintUtils.analyseDelivery(getContext(), group);

                // For example, with onlyRequired set, unfinished 2 shows the plural message, 1
                // shows the singular one, and 0 skips the dialog and takes the else branch.
                if (onlyRequired && analysis.unfinished != 0) {
                    // Show confirm
                    DialogUtils.showConfirmationDialog(
                            getActivity(),
                            getString(R.string.dialog_title_warning),
                            (analysis.unfinished > 1) ? getString(R.string.dialog_message_submit_unfinished_sprints) : getString(R.string.dialog_message_submit_unfinished_sprint),
                            getString(R.string.button_yes),
                            getString(R.string.button_no),
                            new IConfirmDialogListener() {
                                @Override
                                public void onYesPress() {
                                    // The Yes branch calls saveAndExit even when nothing was
                                    // scanned, unlike the no-dialog path, which requires scanned >
                                    // 0.
                                    if (callback != null && callback.hasPickup()) {
                                        callback.switchScanMode();

                                        getActivity().onBackPressed();
                                    } else {
                                        saveAndExit();
                                    }
                                }

                                @Override
                                public void onNoPress() {
                                    // DO NOTHING
                                }
                            });
                } else {
                    // For a pickup, the fragment only switches to scan mode and goes back;
                    // finishSprints is not called.
                    if (callback != null && callback.hasPickup()) {
                        callback.switchScanMode();

                        getActivity().onBackPressed();
                    } else {
                        // When nothing was scanned, the fragment just navigates back without
                        // finishing any sprint.
                        if (analysis.scanned > 0) {
                            saveAndExit();
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                }
            }
        });

        // Font
        FontUtils.setTypeFaceForViews(
                new TextView[]{ },
                new TextView[]{ btnBack, btnDone },
                new TextView[]{ });

        // Grid View
        gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's type picks the screen; any type other than SIGNATURE or PHOTO falls
                // through to identification.
                TabletAddonsFragmentAdapter.ItemData itemData = (TabletAddonsFragmentAdapter.ItemData) adapter.getItem(position);

                switch (itemData.type) {
                    case SIGNATURE:
                        openSignature();
                        break;
                    case PHOTO:
                        openPhoto();
                        break;
                    default:
                        openIdentification();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator is hidden while this screen is resumed and restored in onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);

        // Set Title
        ActionBar ab = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        ab.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints_addons)));

        renderUI();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    public void setCallback(ITabletGuidedUIAddonsFragmentCallback callback) {
        this.callback = callback;
    }

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    public void setOnlyRequired(boolean onlyRequired) {
        this.onlyRequired = onlyRequired;
    }

    private void renderUI() {
        // A single item fills the full width; any other count uses two columns, so three items
        // give two rows with one empty cell.
        if (adapter.getCount() == 1) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(2);
        }

        adapter.notifyDataSetChanged();
    }

    private void openSignature() {
        TabletSignatureInputFragment fragment = new TabletSignatureInputFragment();
        // Each add-on fragment receives this fragment's group instance, which is the same object
        // analyseDelivery reads when Done is pressed.
        fragment.setGroup(group);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, TabletSignatureInputFragment.TAG, true, TAG);
    }

    private void openPhoto() {
        TabletDeliveryPhotoFragment fragment = new TabletDeliveryPhotoFragment();
        fragment.setGroup(group);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, TabletDeliveryPhotoFragment.TAG, true, TAG);
    }

    private void openIdentification() {
        TabletDriverLicenseFragment fragment = new TabletDriverLicenseFragment();
        fragment.setGroup(group);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, TabletDriverLicenseFragment.TAG, true, TAG);
    }

    private void saveAndExit() {
        Log.d(TAG, "saveAndExit");
        // Back navigation is requested first, then the optional callback is told to finish the
        // sprints.
        getActivity().onBackPressed();
        if (callback != null) {
            callback.finishSprints();
        }
    }
}
