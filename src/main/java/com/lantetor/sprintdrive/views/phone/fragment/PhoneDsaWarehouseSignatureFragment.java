/*
 * Collects a drawn signature and a signee name, saves the signature as an image and then sends the
 * warehouse pickups to dispatch. Submit checks both inputs. If the signature view is minimized,
 * submit hides the keyboard and waits, through the saving flag, for the view's layout callback
 * before saving. SaveSignatureTask renders and stores the image and the name in
 * DsaWarehousePickupData, then starts the dispatch request that dispatchCb answers. A successful
 * answer marks the packages as picked up and may start a load-list assignment. It then clears all
 * pickup data, refreshes the optional root adapter, and either opens the assigned-packages screen
 * or returns to the start of the back stack.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.DispatchFedExPackagesResponse;
import com.lantetor.sprintdrive.api.syncmanagers.AssignLoadSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IAssignLoadSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.ISignatureViewLayoutChange;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehouseFragmentAdapter;

import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaWarehouseSignatureFragment extends BaseFragment {
    public static final String TAG = PhoneDsaWarehouseSignatureFragment.class.getSimpleName();

    /**
     * Optional, since every use checks for null; it is refreshed after pickup data is cleared so
     * the parent list shows the new state.
     */
    private PhoneDsaWarehouseFragmentAdapter rootAdapter;
    private SignatureView signatureView;
    private EditText etSignee;
    /**
     * Set when submit finds the signature view minimized; the next layout change uses it up
     * exactly once.
     */
    private boolean saving;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_finish_sprint_signature, null);

        signatureView = (SignatureView)v.findViewById(R.id.signatureView);
        signatureView.setCallback(new ISignatureViewLayoutChange() {
            @Override
            public void onUpdate(boolean changed, int left, int top, int right, int bottom) {

                Log.d(TAG, "signatureView ISignatureViewLayoutChange");

                // The flag is cleared whether or not the save ran, so if the view is still
                // minimized after this layout pass the submit is dropped and the user must press
                // submit again.
                if (saving) {
                    if (!signatureView.isMinimized()) {
                        SaveSignatureTask task = new SaveSignatureTask();
                        task.execute();
                    }

                    saving = false;
                }
            }
        });

        etSignee = (EditText)v.findViewById(R.id.etSignee);
        etSignee.setHint(R.string.hint_express_pickup);

        Button btnClear = (Button) v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
                etSignee.setText("");
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setText(R.string.button_all_caps_submit);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        TextView tvHint = (TextView) v.findViewById(R.id.tvHint);

        FontUtils.setTypeFaceForViews(new TextView[]{etSignee, tvHint}, new TextView[]{btnClear, btnSave}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppData.getInstance().setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setRootAdapter(PhoneDsaWarehouseFragmentAdapter rootAdapter) {
        this.rootAdapter = rootAdapter;
    }

    private boolean signatureHasName() {
        return etSignee.getText().length() > 0;
    }

    /**
     * Checks the signature first and then the name, and shows one error toast for the first
     * missing input; only when both are present is the image saved, either at once or later
     * through saving.
     */
    private void submit() {
        if (signatureView.hasSignature()) {
            if (signatureHasName()) {
                boolean minimized = signatureView.isMinimized();
                Log.d(TAG, "submit minimized="+minimized);
                if (signatureView.isMinimized()) {
                    ((BaseSprintDriveActivity)getActivity()).hideKeyboard();
                    saving = true;
                } else {
                    SaveSignatureTask task = new SaveSignatureTask();
                    task.execute();
                }
            } else {
                showToast(getString(R.string.error_message_enter_name));
            }
        } else {
            showToast(getString(R.string.error_message_empty_signature));
        }
    }

    /**
     * Every exit hides the progress shown in SaveSignatureTask except the load-list path, which
     * leaves that to assignLoadSyncCb; a missing response, body or result falls through to the
     * default error toast.
     */
    private Callback<DispatchFedExPackagesResponse> dispatchCb = new Callback<DispatchFedExPackagesResponse>() {
        @Override
        public void onResponse(Call<DispatchFedExPackagesResponse> call, Response<DispatchFedExPackagesResponse> response) {
            if (!isAdded()) {
                return;
            }

            if (response != null) {
                DispatchFedExPackagesResponse body = response.body();
                if (body != null) {
                    String result = body.result;
                    if (result != null) {
                        // The result is compared case-insensitively with the success value; any
                        // other result shows the server's error_message instead.
                        if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            List<DispatchFedExPackagesItem> packages = body.packages;
                            if (packages != null) {
                                // Marks all returned packages as picked up; the rest of the flow
                                // continues only in the completion callback.
                                DsaWarehousePickupData.pickupAllPackages(getContext(), body.packages, new DsaWarehousePickupData.IPickupPackagesCallback() {
                                    @Override
                                    public void onFinishedPickup(List<DispatchFedExPackagesItem> packs) {
                                        // Assigned packages are saved here, and nextScreen reads
                                        // them back later to choose the next screen.
                                        List<DispatchFedExPackagesItem> assigned = DsaWarehousePickupData.filterAssigned(packs);
                                        DsaWarehousePickupData.saveAssigned(getContext(), assigned);

                                        // Only the first package with a non-empty
                                        // vehicle_load_list_id matters, and only while no load
                                        // list id is stored (null or 0); that case starts the
                                        // assignment and returns, leaving clearing and navigation
                                        // to assignLoadSyncCb. For example, packs with ids "",
                                        // "12" and "15" and no stored id start the assignment of
                                        // "12".
                                        for (DispatchFedExPackagesItem pack : packs) {
                                            if (pack.vehicle_load_list_id != null && pack.vehicle_load_list_id.length() > 0) {
                                                AppData.getInstance();
                                                if (AppStateUtils.getVehicle_load_list_id(getContext()) == null
                                                        || AppStateUtils.getVehicle_load_list_id(getContext()) == 0) {

                                                    assignLoadList(pack.vehicle_load_list_id);
                                                    return;
                                                }
                                            }
                                        }

                                        DsaWarehousePickupData.clearAllPickupData(getContext());

                                        if (rootAdapter != null) {
                                            rootAdapter.updateData();
                                        }

                                        hideProgress();
                                        nextScreen();
                                    }
                                });
                            } else {
                                // With no package list the pickup data is still cleared, and the
                                // screen goes straight back to the start of the back stack instead
                                // of the assigned-packages screen.
                                DsaWarehousePickupData.clearAllPickupData(getContext());

                                if (rootAdapter != null) {
                                    rootAdapter.updateData();
                                }

                                hideProgress();

                                if (isAdded()) {
                                    ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                                    ((PhoneMainActivity) getActivity()).clearBackStack();
                                }
                            }
                        } else {
                            hideProgress();
                            showToast(body.error_message);
                        }
                        return;
                    }
                }
            }
            hideProgress();
            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            hideProgress();

            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * AssignLoadSyncManager runs the assignment and reports through assignLoadSyncCb.
     */
    private void assignLoadList(String vehicle_load_list_id) {
        AssignLoadSyncManager assignLoadSyncManager = new AssignLoadSyncManager(getContext(), vehicle_load_list_id, assignLoadSyncCb);
        assignLoadSyncManager.start();
        return;
    }

    /**
     * Ends the load-list path: on success it clears pickup data and always returns to the start of
     * the back stack, so this path never shows the assigned-packages screen; on failure it shows
     * the error message.
     */
    private IAssignLoadSyncManagerCallback assignLoadSyncCb = new IAssignLoadSyncManagerCallback() {
        @Override
        public void showMessage(String message) {
        }

        @Override
        public void onAssignLoadFinished() {
            if (!isAdded()) {
                return;
            }

            DsaWarehousePickupData.clearAllPickupData(getContext());

            // The UI updates are posted with runOnUiThread so they run on the UI thread whatever
            // thread calls this method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rootAdapter != null) {
                        rootAdapter.updateData();
                    }

                    hideProgress();

                    if (isAdded()) {
                        ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                        ((PhoneMainActivity) getActivity()).clearBackStack();
                    }
                }
            });
        }

        @Override
        public void onAssignLoadFailed(String error_message) {
            hideProgress();
            showToast(error_message);
        }
    };

    /**
     * Ignores the response body, so any answer, success or not, clears pickup data and moves on
     * through nextScreen; only a failure to get an answer keeps the data and shows an error.
     */
    private Callback<AssignLoadListResponse> assignLoadListCb = new Callback<AssignLoadListResponse>() {
        @Override
        public void onResponse(Call<AssignLoadListResponse> call, final Response<AssignLoadListResponse> response) {
            if (!isAdded()) {
                return;
            }

            DsaWarehousePickupData.clearAllPickupData(getContext());

            if (rootAdapter != null) {
                rootAdapter.updateData();
            }

            hideProgress();
            nextScreen();
        }

        @Override
        public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            hideProgress();

            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    private void openAssignedPacksMenu() {
        PhoneDsaWarehouseAssignedFragment fragment = new PhoneDsaWarehouseAssignedFragment();
        ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneDsaWarehouseAssignedFragment.TAG);
    }

    /**
     * Chooses by the saved assigned packages: one or more opens the assigned list, while none or
     * null hides the keyboard and clears the back stack; nothing happens once the fragment is
     * detached.
     */
    private void nextScreen() {
        if (isAdded()) {
            List<DispatchFedExPackagesItem> assignedPacks = DsaWarehousePickupData.getAssigned(getContext());
            if (assignedPacks != null && assignedPacks.size() > 0) {
                openAssignedPacksMenu();
            } else {
                ((BaseSprintDriveActivity) getActivity()).hideKeyboard();
                ((PhoneMainActivity) getActivity()).clearBackStack();
            }
        }
    }

    /**
     * onPreExecute draws the view into a bitmap on the UI thread, doInBackground scales and writes
     * it, and onPostExecute starts the dispatch.
     */
    private class SaveSignatureTask extends AsyncTask<Void, Void, Void> {
        private Bitmap signatureBmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            signatureBmp = signatureView.convertToBitmap();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d(TAG, "SaveSignatureTask");

            // Halves each side with integer division, so 801x400 becomes 400x200 and the file
            // holds about a quarter of the pixels.
            signatureBmp = Bitmap.createScaledBitmap(signatureBmp, signatureBmp.getWidth() / 2, signatureBmp.getHeight() / 2, true);

            // The file name is the current time in milliseconds plus ".jpg"; the returned path and
            // the typed name are then stored in DsaWarehousePickupData.
            String path = ImageUtils.saveBmpToFile(getActivity(), signatureBmp, System.currentTimeMillis() + ".jpg");
            String signature_name = etSignee.getText().toString();

            DsaWarehousePickupData.saveSignatureFile(getContext(), path);
            DsaWarehousePickupData.saveSignatureName(getContext(), signature_name);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!isAdded()) {
                return;
            }

            // Dispatch starts only if the fragment is still added and the signature was not
            // cleared in the meantime; dispatchCb or the load-list callbacks hide the progress
            // indicator started here.
            if (signatureView.hasSignature()) {
                showProgress(getString(R.string.label_loader_dispatch_packages), 180000L);
                DsaWarehousePickupData.sendPickupsToDispatch(getContext(), dispatchCb);
            }
        }
    }
}
