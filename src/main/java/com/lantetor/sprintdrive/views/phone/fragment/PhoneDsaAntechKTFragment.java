/*
 * Shows a pickup package's clinic name and formatted address with a checkbox row for the Knock and
 * Tell flag, then opens PhoneDsaAntechNLockFragment with the package, flag data, items, filePod
 * and lock box requirement. The flag lives in a FlagData object: each tap flips the local knt and
 * writes it into flagData.kt, and that same object is handed to the next screen. The AppData
 * finishing-sprint flag is set on each resume and cleared in onStop. The setters must be called
 * before onCreate reads flagData and before onCreateView reads pack.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.util.HashMap;

/**
 * A phone fragment for the driver to select "Knock and Tell" for the destination in an antech pickup flow.
 *
 */

public class PhoneDsaAntechKTFragment extends BaseFragment {

    /**
     * Passed to openFragment as the tag of the screen the next one was opened from.
     */
    public static final String TAG = PhoneDsaAntechKTFragment.class.getSimpleName();

    /**
     * Gives the clinic name and the address shown on this screen.
     */
    private PackageDataModel pack;
    private String filePod;
    /**
     * Its kt field is read in onCreate and written on each tap; the object goes on to the next
     * screen.
     */
    private DsaAntechPickupData.FlagData flagData;
    private HashMap<String, DsaAntechPickupItemData> items;
    /**
     * Forwarded unchanged to the next screen when Next is pressed.
     */
    private boolean require_lock_box;

    private ImageView ivKnT;
    /**
     * Local copy of flagData.kt that drives the checkbox image; the click handler keeps the two
     * equal.
     */
    private boolean knt;

    // ==================================================================================================
    // Variables and Getters/Setters
    //___________________________________________________________________________________________________

    public void setPack(PackageDataModel pack) {
        this.pack = pack;
    }

    public void setFilePod(String filePod) {
        this.filePod = filePod;
    }

    public void setFlagData(DsaAntechPickupData.FlagData flagData) {
        this.flagData = flagData;
    }

    public void setItems(HashMap<String, DsaAntechPickupItemData> items) {
        this.items = items;
    }

    public void setRequire_lock_box(boolean require_lock_box) {
        this.require_lock_box = require_lock_box;
    }

    // ==================================================================================================
    // Overrides
    //___________________________________________________________________________________________________

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // flagData must be set before the fragment is created, or this read fails.
        knt = flagData.kt;
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_kt, null);

        // Clinic Section
        TextView tvClinicHint = (TextView) v.findViewById(R.id.tvClinicHint);
        TextView tvClinicValue = (TextView) v.findViewById(R.id.tvClinicValue);
        tvClinicValue.setText(pack.company_name);

        // Address Section
        TextView tvAddressHint = (TextView) v.findViewById(R.id.tvAddressHint);
        TextView tvAddressValue = (TextView) v.findViewById(R.id.tvAddressValue);
        tvAddressValue.setText(AddressDataUtil.getFormattedAddress(pack, ""));

        // Knock and Tell Section
        TextView tvKnT = (TextView) v.findViewById(R.id.tvKnT);
        ivKnT = (ImageView) v.findViewById(R.id.ivKnT);
        View rlKnT = v.findViewById(R.id.rlKnT);
        rlKnT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap writes through to flagData at once, so the choice stays there even if
                // the driver goes back without pressing Next.
                knt = !knt;
                flagData.kt = knt;
                renderKnT();
            }
        });

        // Buttons
        Button btnBack  = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isAdded()) return;
                    getActivity().onBackPressed();

                }
            });

        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next always goes to the lock box screen with the require_lock_box value set
                    // by the caller.
                    openBoxFlag(require_lock_box);
                }
            });

        FontUtils.setTypeFaceForViews(new TextView[]{
                tvAddressHint,
                tvAddressValue,
                tvKnT,
                tvClinicHint,
                tvClinicValue
            }, new TextView[]{
                btnBack,
                btnNext
            }, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_antech_pickup)));

        // True from each resume until onStop clears it below.
        AppData.getInstance().setFinishingSprint(true);

        renderKnT();
    }

    @Override
    public void onStop() {
        // Restores the drawer indicator that onResume turned off.
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    // ==================================================================================================
    // Interaction and Logic
    //___________________________________________________________________________________________________

    private void renderKnT() {
        // Picks the checked or the empty square image from knt; called on resume and after each
        // tap.
        if (knt) ivKnT.setImageResource(R.drawable.check_square_60_000000);
        else ivKnT.setImageResource(R.drawable.square_60_000000);
    }

    private void openNextScreen() {
        if (!isAdded()) return;

        PhoneDsaAntechNLockFragment fragment = new PhoneDsaAntechNLockFragment();
        fragment.setPack(pack);
        fragment.setFlagData(flagData);
        fragment.setItems(items);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaAntechNLockFragment.TAG, true, TAG);
    }
    /**
     * Builds the lock box screen with this screen's pack, flagData, items and filePod plus the
     * given lock box requirement, and opens it in mainContent with this fragment's TAG.
     */
    private void openBoxFlag(boolean require_lock_box) {
        PhoneDsaAntechNLockFragment fragment = new PhoneDsaAntechNLockFragment();
        fragment.setPack(pack);
        fragment.setFlagData(flagData);
        fragment.setItems(items);
        fragment.setFilePod(filePod);
        fragment.setRequire_lock_box(require_lock_box);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaAntechNLockFragment.TAG, true, TAG);
    }

}
