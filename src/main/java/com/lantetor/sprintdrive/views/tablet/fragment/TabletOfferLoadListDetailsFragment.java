/*
 * Shows the line items of the offered load list that is currently selected in the parent list
 * fragment, fetched from the server on demand. A fetch is started only by a local SELECT_UPDATE
 * broadcast, which the receiver turns into getDetailsFromApi. That call asks the parent for its
 * current item, requests details for its vehicle_load_list_id and, on a success result, stores
 * them in details and rebinds the list through loadDetails. The receiver is registered in onResume
 * and removed in onStop, so updates are heard from resume until stop. setParent must be called
 * before a broadcast arrives, or the fetch is skipped.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetOfferLoadListDetailsItem;
import com.lantetor.sprintdrive.api.GetOfferLoadListDetailsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletOfferLoadListDetailsFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletOfferLoadListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.parent.ITabletOfferLoadListDetailsFragmentParent;

import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabletOfferLoadListDetailsFragment extends BaseFragment {
   public static final String TAG = TabletOfferLoadListDetailsFragment.class.getSimpleName();
   /**
    * Set through setParent; while it is null, select broadcasts start no request.
    */
   private ITabletOfferLoadListDetailsFragmentParent parent;
   private ListView listView;
   private TabletOfferLoadListDetailsFragmentAdapter adapter;
   /**
    * Last successful server result; onResume rebinds it from here without sending a new request.
    */
   private List<GetOfferLoadListDetailsItem> details;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_tablet_offer_load_list_details, null);

      listView=(ListView)v.findViewById(R.id.listView);
      
      return v;
   }

   @Override
   public void onResume() {
      super.onResume();
      setActionBarDrawerToggleIndicatorEnabled(false);
      ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
      actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_load_details)));

      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
      // Unregistering first means a second onResume without an onStop in between does not register
      // the same receiver twice; LocalBroadcastManager ignores a receiver it does not hold.
      broadcastManager.unregisterReceiver(selectUpdateBr);
      broadcastManager.registerReceiver(selectUpdateBr, new IntentFilter(TabletOfferLoadListFragmentBroadcast.SELECT_UPDATE.getValue()));

      // This only rebinds details that were already fetched; the first fetch waits for a
      // SELECT_UPDATE broadcast.
      loadDetails();
   }

   @Override
   public void onStop() {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
      broadcastManager.unregisterReceiver(selectUpdateBr);
      // Restores the drawer indicator that onResume turned off.
      setActionBarDrawerToggleIndicatorEnabled(true);
      super.onStop();
   }

   public void setParent(ITabletOfferLoadListDetailsFragmentParent parent) {
      this.parent = parent; 
   }

   private BroadcastReceiver selectUpdateBr = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Each broadcast sends a new request, and each response replaces details when it arrives,
         // so the last response to arrive is the one shown.
         getDetailsFromApi();
      }
   };

   private void loadDetails() {
      if (details != null) {
         // A fresh adapter is built on each call rather than updating the old one; while details
         // is null the list keeps whatever adapter it already had.
         adapter = new TabletOfferLoadListDetailsFragmentAdapter(getContext(), details);
         listView.setAdapter(adapter);
      }
   }

   private void getDetailsFromApi() {
      if (parent != null) {
         OfferLoadDetailsItem item = parent.getCurrentItem();
         // The progress shown here is hidden again in both onResponse and onFailure.
         showProgress(getString(R.string.label_loader_offer_load_details));

         SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getContext());
         api.getOfferLoadListDetails(item.vehicle_load_list_id, getOfferLoadListDetailsCb);
      }
   }
   private Callback<GetOfferLoadListDetailsResponse> getOfferLoadListDetailsCb = new Callback<GetOfferLoadListDetailsResponse>() {
      @Override
      public void onResponse(Call<GetOfferLoadListDetailsResponse> call, Response<GetOfferLoadListDetailsResponse> response) {
         // Responses that arrive after detach are dropped before touching views or resources.
         // While paused the progress is still hidden and the details kept and bound.
         if (!isAdded()) return;

         hideProgress();
         GetOfferLoadListDetailsResponse body = response.body();
         if( body != null ) {
            String result = body.result;
            if( result.equalsIgnoreCase(ResultType.SUCCESS.getValue()) ) {
               details = body.details;
               loadDetails();
            } else {
               // Any other result shows the server's error_message and leaves the previously bound
               // details on screen.
               showToast(body.error_message);
            }
         } else {
            // Retrofit returns a null body for non-2xx HTTP statuses, and such responses get the
            // default error text.
            showToast(getString(R.string.error_message_default));
         }
      }

      @Override
      public void onFailure(Call<GetOfferLoadListDetailsResponse> call, Throwable t) {
         if (!isAdded()) return;

         hideProgress();
         // An unresolvable host is treated as having no connection and gets the connection
         // message; every other failure gets the default one.
         if( t instanceof UnknownHostException ) {
            showToast(getString(R.string.error_message_connection_default));
         } else {
            showToast(getString(R.string.error_message_default));
         }
      }
   };
}
