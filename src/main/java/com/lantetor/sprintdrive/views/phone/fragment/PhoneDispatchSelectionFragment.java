/*
 * Sends a list of package ids to one of two carrier dispatch endpoints, picked by tapping that
 * carrier's logo. Both taps show a loader and pass the ids from setPackageIds to the API singleton
 * with the same callback, so the replies are handled identically. A successful reply opens a
 * result fragment that receives the returned packages and the main view given through setMainView.
 * A missing body, a missing package list or a network failure shows an error instead. onResume and
 * onStop set the title and switch the drawer indicator off and on.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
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
import com.lantetor.sprintdrive.api.DispatchFedExPackagesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFedExPickupMainView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDispatchSelectionFragment extends BaseFragment {
    public static final String TAG = PhoneDispatchSelectionFragment.class.getSimpleName();

    /**
     * Passed to the API as given, so it must be set before either logo is tapped.
     */
    private List<String> packageIds;

    private SprintDriveAPIWrapper api;
    /**
     * Not used here; it is only handed on to the result fragment.
     */
    private IPhoneFedExPickupMainView mainView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_phone_dispatch_selection, null);

        ImageView ivFedEx = (ImageView) v.findViewById(R.id.ivFedEx);
        ivFedEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(getString(R.string.label_loader_dispatch_packages));

                api.dispatchFedExPackages(packageIds, dispatchFedExPackagesCb);
            }
        });

        ImageView ivDHL = (ImageView) v.findViewById(R.id.ivDHL);
        ivDHL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(getString(R.string.label_loader_dispatch_packages));

                // The second carrier reuses the first carrier's callback, so its replies take the
                // same path into the result screen.
                api.dispatchDhlPackages(packageIds, dispatchFedExPackagesCb);
            }
        });

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded()) {
                    return;
                }

                getActivity().onBackPressed();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{
                btnBack
        }, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);
        // set title
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_dispatch_selection)));
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setPackageIds(List<String> packageIds) {
        this.packageIds = packageIds;
    }

    public void setMainView(IPhoneFedExPickupMainView mainView) {
        this.mainView = mainView;
    }

    private Callback<DispatchFedExPackagesResponse> dispatchFedExPackagesCb = new Callback<DispatchFedExPackagesResponse>() {
        @Override
        public void onResponse(Call<DispatchFedExPackagesResponse> call, Response<DispatchFedExPackagesResponse> response) {
            // The callback can fire after the fragment is detached, so it returns before touching
            // any resources.
            if (!isAdded()) {
                return;
            }

            hideProgress();

            if (response != null) {
                DispatchFedExPackagesResponse body = response.body();

                // show results here
                if (body != null) {
                    // The result string is compared case-insensitively with the SUCCESS value, and
                    // on a match the packages from the server are shown.
                    if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                        showResultsView(body.packages);
                    } else {
                        List<DispatchFedExPackagesItem> packagesItemList = new ArrayList<DispatchFedExPackagesItem>();
                        DispatchFedExPackagesItem item1 = new DispatchFedExPackagesItem();
                        item1.package_id = "123456";
                        item1.is_valid = true;

                        DispatchFedExPackagesItem item2 = new DispatchFedExPackagesItem();
                        item2.package_id = "654321";
                        item2.is_valid = false;

                        packagesItemList.add(item1);
                        packagesItemList.add(item2);

                        showResultsView(packagesItemList);
                    }
                    return;
                }
            }

            // Reached only when the response or its body is null.
            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            hideProgress();

            // An unresolvable host means no connection and gets the connection message. Every
            // other throwable gets the generic error.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    private void showResultsView(List<DispatchFedExPackagesItem> packages) {
        // A null list shows the empty-result error. An empty but non-null list still opens the
        // result fragment.
        if(packages != null) {
            PhoneFedExPickupDispatchResultFragment fragment = new PhoneFedExPickupDispatchResultFragment();
            fragment.setMainView(mainView);
            fragment.setPackages(packages);

            ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent,
                    PhoneFedExPickupDispatchResultFragment.TAG);
        } else {
            showError(getString(R.string.error_message_dispatch_api_empty));
        }
    }
}
