/*
 * Menu for finishing a package's multi-stage sprint. It works out from addon settings which of
 * signature, photo and ID steps are required, and hides the rows that are not. Each row opens a
 * sub-fragment that receives the same MultiStageDataModel, so flags those screens set are visible
 * here on return. Done either warns about unfinished steps, or saves attachments, advances the
 * sprint stage, resets the last-sync value and notifies the callback. setPack must be called
 * before the fragment is created, because onCreate reads the package's addons.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonCodes;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.MultiStageDataModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneMultiStageMainMenuFragmentCallback;

import java.util.HashMap;
import java.util.List;

public class PhoneMultiStageMainMenuFragment
        extends BaseFragment {
    public static final String TAG = PhoneMultiStageMainMenuFragment.class.getSimpleName();

    /**
     * Computed once in onCreate by initializeData; renderMenu reads them on every resume.
     */
    private boolean requireSignature;
    private boolean requirePhoto;
    private boolean requireId;

    /**
     * Created fresh in onCreate and handed to each sub-fragment, so they all write to this one
     * instance.
     */
    private MultiStageDataModel multiStageData;
    private IPhoneMultiStageMainMenuFragmentCallback callback;
    private PackageDataModel pack;

    private View llSignature;
    private View llPhoto;
    private View llIdentification;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before initializeData, which sets its done flags.
        multiStageData = new MultiStageDataModel();
        initializeData();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_phone_multistage_main_menu, null);

        AppData appData = AppData.getInstance();

        TextView tvSignatureLabel = (TextView) v.findViewById(R.id.tvSignatureLabel);
        tvSignatureLabel.setTypeface(appData.getFontData().regular);
        TextView tvPhotoLabel = (TextView) v.findViewById(R.id.tvPhotoLabel);
        tvPhotoLabel.setTypeface(appData.getFontData().regular);
        TextView tvIdLabel = (TextView) v.findViewById(R.id.tvIdLabel);
        tvIdLabel.setTypeface(appData.getFontData().regular);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setTypeface(appData.getFontData().bold);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setTypeface(appData.getFontData().bold);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressDone();
            }
        });

        llSignature = v.findViewById(R.id.llSignature);
        llSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressSignature();
            }
        });

        llPhoto = v.findViewById(R.id.llPhoto);
        llPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressPhoto();
            }
        });

        llIdentification = v.findViewById(R.id.llIdentification);
        llIdentification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressId();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppData.getInstance().setFinishingSprint( true );
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_multi_stage)));
        renderMenu();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint( false );

        super.onStop();
    }

    public void setCallback(IPhoneMultiStageMainMenuFragmentCallback callback) {
        this.callback = callback;
    }

    public void setPack(PackageDataModel pack) {
        this.pack = pack;
    }

    private void initializeData() {
        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());

        // Addons for the user's operating location, keyed by addon id; an empty map leaves all
        // three requirements false.
        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);

        requireSignature = false;
        requirePhoto = false;
        requireId = false;

        if (addonMap.size() > 0) {
            List<PackageAddonModel> addons = pack.addons;
            if (addons.size() > 0) {
                for (PackageAddonModel addon : addons) {
                    AddonModel addonModel = addonMap.get(addon.addon_id);
                    if (addonModel != null) {
                        // Only addons whose code matches the ADDRESS value, case-insensitively,
                        // contribute. Flags from several matching addons are OR-ed together.
                        if ( addonModel.addon_code.equalsIgnoreCase(AddonCodes.ADDRESS.getValue()) ) {

                            Log.d(TAG, "signature_required=" + addonModel.signature_required + ", id_required=" + addonModel.id_required);
                            if (addonModel.signature_required > 0) {
                                requireSignature = true;
                            }
                            if (addonModel.photo_required > 0) {
                                requirePhoto = true;
                            }
                            if (addonModel.id_required > 0) {
                                requireId = true;
                            }

                            // Stops early once all three are required, since no later addon can
                            // change anything.
                            if (requireSignature && requirePhoto && requireId) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A step that is not required counts as already done. For example, one matching addon with
        // signature_required=1 and the others 0 gives signature_done=false, photo_done=true and
        // id_done=true.
        multiStageData.signature_done = !requireSignature;
        multiStageData.photo_done = !requirePhoto;
        multiStageData.id_done = !requireId;
    }

    private void renderMenu() {
        // Rows are only ever hidden, never re-shown, which is consistent because the requirements
        // do not change after onCreate.
        if ( !requireSignature ) {
            llSignature.setVisibility(View.GONE);
        }
        if ( !requirePhoto ) {
            llPhoto.setVisibility(View.GONE);
        }
        if ( !requireId ) {
            llIdentification.setVisibility(View.GONE);
        }
    }

    private void onPressDone() {
        // Counts unfinished steps. For example, with signature and ID not done, count is 2 and the
        // plural warning message is chosen; a count of 1 picks the singular one.
        boolean[] requirementsDone = new boolean[]{multiStageData.signature_done, multiStageData.photo_done, multiStageData.id_done};
        int count = 0;
        Log.d(TAG, "signature_done="+multiStageData.signature_done+", photo_done="+multiStageData.photo_done+", id_done="+multiStageData.id_done );
        for (int i = 0; i < requirementsDone.length; i++ ) {
            if ( !requirementsDone[i] ) {
                count++;
            }
        }
        if ( count > 0 ) {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString( (count > 1 ? R.string.dialog_message_submit_unfinished_sprints : R.string.dialog_message_submit_unfinished_sprint) ),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            // Confirming leaves the screen without saving attachments or advancing
                            // the stage.
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void onNoPress() {
                            // do nothing
                        }
                    }
            );
        }
        else {
            // set sprint item as finished
            SprintDriveDb db = SprintDriveDb.getInstance(getContext());
            if( multiStageData != null ) {
                if( multiStageData.photos_path != null ) {
                    for( String photo_path : multiStageData.photos_path  ){
                        // Each captured photo path is stored as an attachment of this package.
                        db.savePackagePhotoAttachment( pack.package_id, photo_path );
                    }
                }
                // An empty signature path is treated the same as none, so nothing is saved for it.
                if( multiStageData.signature_path != null && multiStageData.signature_path.length() > 0 ) {
                    db.savePackageSignatureAttachment( pack.package_id, multiStageData.signature_path );
                }
            }
            // Advances the package's sprint stage only after its attachments have been saved.
            db.toggleSprintStage( pack, 1 );

            // Resets the stored last-sync value to 0 after the database changes.
            AppSettingsUtils.setLastSync( getContext(), 0L );

            // The callback is optional; when it is not set, the screen still closes.
            if( callback != null ) {
                callback.onStageFinished();
            }

            getActivity().onBackPressed();
        }
    }

    private void onPressSignature() {
        // Passing the shared data object lets the signature screen's progress show up here when
        // the user returns.
        PhoneMultiStageSignatureFragment frag = new PhoneMultiStageSignatureFragment();
        frag.setMultiStageData( multiStageData );
        ((BaseSprintDriveActivity) getActivity()).openFragment(
                frag,
                R.id.mainContent,
                PhoneMultiStageSignatureFragment.TAG,
                true,
                TAG
        );
    }

    private void onPressPhoto() {
        // The photo screen writes into the same shared data object that onPressDone reads photo
        // paths from.
        PhoneMultiStagePhotoViewerFragment frag = new PhoneMultiStagePhotoViewerFragment();
        frag.setMultiStageData( multiStageData );
        ((BaseSprintDriveActivity) getActivity()).openFragment(
                frag,
                R.id.mainContent,
                PhoneMultiStagePhotoViewerFragment.TAG,
                true,
                TAG
        );
    }

    private void onPressId() {
        // The ID screen sets id_done on this shared object once processing succeeds.
        PhoneMultiStageIdFragment frag = new PhoneMultiStageIdFragment();
        frag.setMultiStageData( multiStageData );
        ((BaseSprintDriveActivity) getActivity()).openFragment(
                frag,
                R.id.mainContent,
                PhoneMultiStageIdFragment.TAG,
                true,
                TAG
        );
    }
}
