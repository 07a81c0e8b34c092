/*
 * Lists the loads offered to the driver and lets one be grabbed, with a child details panel that
 * shows the selected load. The selection lives in the adapter. When a tap changes it, or one
 * second after the adapter is refreshed, a local SELECT_UPDATE broadcast is sent. The child
 * TabletOfferLoadListDetailsFragment answers it by calling getCurrentItem here and fetching
 * details. Grabbing runs a GetOfferedLoadListSyncManager for the item; on success it broadcasts
 * LOAD_LIST_ASSIGNED, records the grab in AppStateModel and leaves the screen. The callback set
 * through setCallback is told each time the fragment stops.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.GetOfferedLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGetOfferedLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletOfferLoadListFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletOfferLoadListFragmentAdapterController;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletOfferLoadListFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletOfferLoadListFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.parent.ITabletOfferLoadListDetailsFragmentParent;

public class TabletOfferLoadListFragment extends BaseFragment
   implements ITabletOfferLoadListFragmentAdapterController,
   ITabletOfferLoadListDetailsFragmentParent {
   public static final String TAG = TabletOfferLoadListFragment.class.getSimpleName();
   private ITabletOfferLoadListFragmentCallback callback;
   private TabletOfferLoadListFragmentAdapter adapter;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The adapter is created once in onCreate and reused when the view is rebuilt, so its
      // selection outlives the view; passing this lets it call onPressGrab and onAdapterRefreshed.
      adapter = new TabletOfferLoadListFragmentAdapter(getContext(), this);
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_tablet_offer_load_list, null);

      Button btnCancel=(Button)v.findViewById(R.id.btnCancel);
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Cancel behaves like the back key.
            getActivity().onBackPressed();
         }
      });

      ListView list=(ListView)v.findViewById(R.id.listView);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the row that is already selected does nothing, so no duplicate detail
            // request is sent.
            if( position != adapter.getSelected() ) {
               adapter.setSelected(position);
               notifyUpdateSelected();
            }
         }
      });
      list.setAdapter(adapter);

      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      TabletOfferLoadListDetailsFragment fragment = new TabletOfferLoadListDetailsFragment();
      // The parent is set on the instance before commit, so the details fragment can read the
      // selection through getCurrentItem when it fetches.
      fragment.setParent(this);      ft.replace(R.id.llDetailsPanel, fragment, TabletOfferLoadListDetailsFragment.TAG);
      ft.commit();

      FontUtils.setTypeFaceForViews(new TextView[]{},
         new TextView[]{btnCancel},
         new TextView[]{});

      return v;
   }

   @Override
   public void onResume() {
      super.onResume();
      setActionBarDrawerToggleIndicatorEnabled(false);
      ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
      actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_offer_load)));

      AppStateModel appState = AppStateModel.getInstance(getContext());
      // The flag is cleared on each resume and set only after a successful grab, so it is true
      // only when a grab has succeeded since the last resume.
      appState.setDidGrabLoadList(false);
   }

   @Override
   public void onStop() {
      setActionBarDrawerToggleIndicatorEnabled(true);
      if( callback != null ) {
         // Called on every stop, whether the user grabbed a load, cancelled or moved away.
         callback.onStopTabletOfferLoadListFragment();
      }
      super.onStop();
   }

   public void setCallback(ITabletOfferLoadListFragmentCallback callback) {
      this.callback=callback; 
   }

   @Override
   public void onPressGrab(int position) {
      // The position comes from the adapter's grab action; the progress stays up until one of the
      // sync callbacks hides it.
      OfferLoadDetailsItem item = (OfferLoadDetailsItem)adapter.getItem(position);
      showProgress(getString(R.string.label_loader_assigning_load));
      GetOfferedLoadListSyncManager syncManager = new GetOfferedLoadListSyncManager(getContext(), 
         item.vehicle_load_list_id,
         getOfferedLoadListSyncManagerCb);
      syncManager.start();
   }

   private IGetOfferedLoadListSyncManagerCallback getOfferedLoadListSyncManagerCb = new IGetOfferedLoadListSyncManagerCallback() {
      @Override
      public void onGetOfferedLoadListSyncManagerOk() {
         hideProgress();
         // If paused, the progress is hidden and the rest of the result dropped.
         if(isPaused) return;
         // The assignment is announced and recorded before the screen closes, so listeners and the
         // flag are updated while this fragment can still reach its context.
         LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(TabletOfferLoadListFragmentBroadcast.LOAD_LIST_ASSIGNED.getValue()));
         AppStateModel.getInstance(getContext()).setDidGrabLoadList(true);
         getActivity().onBackPressed();
      }

      @Override
      public void onGetOfferedLoadListSyncManagerFailed(String error_message) {
         hideProgress();
         if (isPaused) return;
         showMessage(error_message);
      }

      @Override
      public void showMessage(String message) {
         showToast(message);
      }
   };

   /**
    * Posted after an adapter refresh to announce the selection once the list has been filled.
    */
   private Runnable detailsLoader = new Runnable() {
      @Override
      public void run() {
         notifyUpdateSelected();
      }
   };

   @Override
   public void onAdapterRefreshed() {
      // A new Handler uses the looper of the calling thread; each refresh queues another run, so
      // two refreshes within one second send two broadcasts.
      Handler h = new Handler();
      h.postDelayed(detailsLoader, 1000);
   }

   @Override
   public OfferLoadDetailsItem getCurrentItem() {
      // Reads the selection kept by the adapter; the cast expects every item to be an
      // OfferLoadDetailsItem.
      int position = adapter.getSelected();
      return (OfferLoadDetailsItem)adapter.getItem(position);
   }

   private void notifyUpdateSelected() {
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(TabletOfferLoadListFragmentBroadcast.SELECT_UPDATE.getValue()));
   }
}
