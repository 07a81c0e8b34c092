/*
 * Entry screen of the pickup flow at a clinic. On creation it loads the shared flag data and item
 * map, and when started it records the arrival time once per pickup in a background task. Each of
 * the two option rows sets a combination of flags and then opens the knock-and-tag screen, passing
 * it the package, flags, item map and proof file path. While this screen is resumed the drawer
 * indicator is off and the app is marked as finishing a sprint; onStop undoes both.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;

import java.util.HashMap;

public class PhoneDsaAntechPickupMainFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAntechPickupMainFragment.class.getSimpleName();

    /**
     * Members
     */
    private String filePod = null;
    /**
     * Must be set through setPack before the view is built and the fragment starts; while it is
     * null the notes view is not filled and no arrival time is saved.
     */
    private PackageDataModel pack;
    /**
     * Loaded in onCreate and handed to each screen opened from here, so the flags set by the
     * option rows travel on with it.
     */
    private DsaAntechPickupData.FlagData flagData;
    /**
     * Loaded in onCreate and passed on with the flags to each screen opened from here.
     */
    private HashMap<String,DsaAntechPickupItemData> items;

    /**
     * Lifecycle
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flagData = DsaAntechPickupData.getFlagData();
        items = DsaAntechPickupData.getItems(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_antech_pickup_main_2, null);

        // Item entry options
        v.findViewById(R.id.rlAssisted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdded())
                    return;

                // Assisted pickup turns all three box flags off and the contact prompt on, and
                // clears any contact person stored for an earlier pickup. Knock-and-tag then opens
                // without requiring a lock box.
                flagData.kt = false;
                flagData.nlb = false;
                flagData.lb = false;

                flagData.prompt_contact = true;
                DsaAntechPickupData.clearContactPerson(getContext());

                showKnockAndTag(false);
            }
        });
        v.findViewById(R.id.rlKnT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdded())
                    return;

                // Knock-and-tag turns kt and nlb on and lb off, with no contact prompt, and tells
                // the next screen that a lock box is required.
                flagData.kt = true;
                flagData.nlb = true;
                flagData.lb = false;

                flagData.prompt_contact = false;

                showKnockAndTag(true);
            }
        });

        // Clinic notes
        TextView tvClinicNotesHint = v.findViewById(R.id.tvClinicNotesHint);
        TextView tvClinicNotes = v.findViewById(R.id.tvClinicNotes);
        // The notes come from the package only if setPack ran before this point; otherwise the
        // view keeps its layout text.
        if(pack != null)
            tvClinicNotes.setText(pack.sprint_notes);

        TextView tvAssisted = v.findViewById(R.id.tvAssisted);
        TextView tvKnockAndTag = v.findViewById(R.id.tvKnockAndTag);
        TextView[] regular = new TextView[]{
                tvAssisted,
                tvKnockAndTag,
                tvClinicNotesHint
        };
        // The three labels go in the first font group and the notes in the second; the third group
        // is empty.
        FontUtils.setTypeFaceForViews(regular, new TextView[]{tvClinicNotes}, new TextView[0]);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer indicator is turned off here and turned back on in onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_antech_pickup)));

        // Cleared again in onStop, so the flag is true only between this screen's resume and its
        // stop.
        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Timestamp on arrival
        saveArrived();
    }

    @Override
    public void onStop() {
        super.onStop();
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);
    }

    /**
     * Accessors / Mutators
     */
    public void setPack(PackageDataModel pack) { this.pack = pack; }

    /**
     * Methods
     */

    /**
     * Open the fragment for entering the pickup items.
     */
    private void openPickupItemsEntry() {
        // Reached from the contact prompt after a non-empty name has been stored.
        PhoneDsaAntechPickupFragment f = new PhoneDsaAntechPickupFragment();
        f.setPack(pack);
        f.setFlagData(flagData);
        f.setItems(items);
        f.setFilePod(filePod);
        ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaAntechPickupFragment.TAG, true, TAG);
    }

    /**
     * Open the fragment for the lock box flags.
     */
    private void openBoxFlag(boolean require_lock_box) {
        PhoneDsaAntechNLockFragment f = new PhoneDsaAntechNLockFragment();
        f.setPack(pack);
        f.setFlagData(flagData);
        f.setItems(items);
        f.setFilePod(filePod);
        // The flag is passed to the lock box screen unchanged.
        f.setRequire_lock_box(require_lock_box);
        ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaAntechNLockFragment.TAG, true, TAG);
    }

    /**
     * Prompt the user for the name of the person
     * that will assist with pickup.
     */
    private void promptContactPerson() {
        if(!isAdded())
            return;

        // The value is submitted only through onSubmit; cancel does nothing and leaves the user on
        // this screen.
        DialogUtils.showTextInputDialog(getActivity(), getString(R.string.label_set_contact_person), false, getString(R.string.button_all_caps_submit), getString(R.string.button_all_caps_cancel), new ITextInputDialogListener() {
            @Override
            public void onSubmit(String value) {
                // An empty name shows an error toast and stores nothing; only a non-empty name is
                // saved before item entry opens.
                if(value.length() > 0) {
                    DsaAntechPickupData.setContactPerson(getContext(), value);

                    openPickupItemsEntry();
                }
                else
                    showToast(getString(R.string.error_message_antech_set_contact_person));
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Open the knock and tag fragment.
     */
    private void showKnockAndTag(boolean require_lock_box) {
        if(!isAdded())
            return;

        PhoneDsaAntechKTFragment f = new PhoneDsaAntechKTFragment();
        f.setPack(pack);
        f.setFilePod(filePod);
        f.setFlagData(flagData);
        f.setItems(items);
        f.setRequire_lock_box(require_lock_box);
        ((BaseSprintDriveActivity)getActivity()).openFragment(f, R.id.mainContent, PhoneDsaAntechKTFragment.TAG, true, TAG);
    }

    /**
     * Timestamp arrival time to the Antech pickup clinic
     */
    private void saveArrived() {
        // Skips the save when no package is set or arrival was already recorded for this pickup,
        // so a later restart of the fragment does not stamp arrival again.
        if(pack == null)
            return;

        if(DsaAntechPickupData.hasSavedArrived(getContext()))
            return;

        SaveArrivedTask task = new SaveArrivedTask();
        task.execute();
    }

    /**
     * Async Classes
     */
    private class SaveArrivedTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. The saved flag is set only in onPostExecute, after this
            // save has returned.
            Context context = getContext();
            PackageDataUtil.saveArrivedAtDestination(context, pack);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            DsaAntechPickupData.setSavedArrived(getContext(), true);
        }
    }
}
