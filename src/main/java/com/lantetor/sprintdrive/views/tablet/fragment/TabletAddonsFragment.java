/*
 * Presents a grid of extras for a finished sprint group and opens the matching input screen
 * (signature, photo or identification) for the tapped item, passing each the same group. The grid
 * adapter is built in onCreate from group and onlyRequired, so setGroup and setOnlyRequired must
 * be called before the fragment is created. Later calls change what Done checks but not what the
 * grid shows. Done analyses the deliveries; when onlyRequired is set and some remain unfinished,
 * it asks for confirmation before going back, and otherwise it goes back at once.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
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

public class TabletAddonsFragment extends BaseFragment {

    public static final String TAG = TabletAddonsFragment.class.getSimpleName();

    /**
     * Created once per fragment instance in onCreate and reattached to the grid each time the view
     * is rebuilt.
     */
    private TabletAddonsFragmentAdapter adapter;

    private FinishSprintModel group;
    /**
     * When true, Done warns about unfinished items before leaving; when false, the unfinished
     * count is ignored.
     */
    private boolean onlyRequired;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captures the current group and onlyRequired values; setter calls after this point do not
        // reach the adapter.
        adapter = new TabletAddonsFragmentAdapter(getContext(), group, onlyRequired);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_addons, null);

        final Button btnBack = v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's back handling, the same path as the system back key.
                getActivity().onBackPressed();
            }
        });

        final Button btnDone = v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap after the fragment is detached returns here, before getContext or
                // getActivity would be used without a host.
                if(!isAdded()) {
                    return;
                }

                // Analysed on every tap, so the result reflects the group as it stands after the
                // screens opened from this grid.
                FinishSprintDeliveryGroupItemAnalysisModel analysis = FinishSprintUtils.analyseDelivery(getContext(), group);

                if(onlyRequired && analysis.unfinished != 0) {
                    DialogUtils.showConfirmationDialog(getActivity(),
                            getString(R.string.dialog_title_warning),
                            analysis.unfinished > 1 ? getString(R.string.dialog_message_submit_unfinished_sprints) : getString(R.string.dialog_message_submit_unfinished_sprint),
                            getString(R.string.button_yes),
                            getString(R.string.button_no),
                            new IConfirmDialogListener() {
                                @Override
                                public void onYesPress() {
                                    getActivity().onBackPressed();
                                }

                                @Override
                                public void onNoPress() {

                                }
                            });
                }
                else {
                    getActivity().onBackPressed();
                }
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[] {},
                new TextView[] {btnBack, btnDone},
                new TextView[] {}
        );

        GridView gridView = v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns Object, so the item is cast back to the adapter's ItemData to
                // read its type.
                TabletAddonsFragmentAdapter.ItemData itemData = (TabletAddonsFragmentAdapter.ItemData) adapter.getItem(position);

                switch(itemData.type) {
                    case SIGNATURE:
                        openSignature();
                        break;
                    case PHOTO:
                        openPhoto();
                        break;
                    // Any type other than SIGNATURE or PHOTO opens the identification screen.
                    default:
                        openIdentification();
                        break;
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer toggle indicator is hidden while this screen is shown. onStop turns it back
        // on, so the screens after this one get it back.
        setActionBarDrawerToggleIndicatorEnabled(false);

        // Show the title bar
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints_addons)));
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    // ------------------------------------------------------------------------------------------//
    // PUBLIC METHODS

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    public void setOnlyRequired(boolean onlyRequired) {
        this.onlyRequired = onlyRequired;
    }

    // ------------------------------------------------------------------------------------------//
    // PRIVATE METHODS

    private void openSignature() {
        // Each open method creates a new screen, gives it this same group object, and opens it in
        // the main content area, passing this fragment's TAG along.
        TabletSignatureInputFragment fragment = new TabletSignatureInputFragment();
        fragment.setGroup(group);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
                TabletSignatureInputFragment.TAG, true, TAG);
    }

    private void openPhoto() {
        TabletDeliveryPhotoFragment fragment = new TabletDeliveryPhotoFragment();
        fragment.setGroup(group);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
                TabletDeliveryPhotoFragment.TAG, true, TAG);
    }

    private void openIdentification() {
        TabletDriverLicenseFragment fragment = new TabletDriverLicenseFragment();
        fragment.setGroup(group);

        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent,
                TabletDriverLicenseFragment.TAG, true, TAG);
    }
}
