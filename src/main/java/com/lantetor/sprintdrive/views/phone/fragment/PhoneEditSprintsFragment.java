/*
 * Shows the vehicle's load list as a drag-to-reorder list where the driver can reset, auto-sort or
 * save the stop order and remove a sprint. When a drag starts, the dragged package is recorded.
 * Each drop position is then checked against the index of the matching pickup or delivery, and a
 * refused move is reported when the drag ends. Sort runs GeocodeManager first; its callback sorts
 * by a distance/time blend from the seek bar and sends the result with UpdateLoadListSyncManager,
 * as Save does with the current order. A successful update triggers a LoadListSyncManager refresh,
 * after which the adapter reloads from the database.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.GeocodeManager;
import com.lantetor.sprintdrive.api.syncmanagers.LoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.RemoveFromLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.UpdateLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGeocodeManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IRemoveFromLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IUpdateLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.LineDividerItemDecoration;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneEditSprintsDraggableAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneEditSprintsDraggableAdapterController;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

public class PhoneEditSprintsFragment extends BaseFragment implements IPhoneEditSprintsDraggableAdapterController {

    /**
     * Used as the log tag and as the argument passed to the tracking log service after a removal.
     */
    public static final String TAG = PhoneEditSprintsFragment.class.getSimpleName();

    private AppData appData;
    /**
     * Created in onCreate, before any view exists; the reload runnables still null-check it before
     * use.
     */
    private PhoneEditSprintsDraggableAdapter adapter;
    /**
     * Created lazily on the first successful update and reused for every later refresh.
     */
    private LoadListSyncManager loadListSyncManager;
    // Held here: the chained LoadListSyncManager holds the manager's callback only weakly.
    private RemoveFromLoadListSyncManager removeFromLoadListSyncManager;
    /**
     * Package being dragged, set in onItemDragStarted and cleared in onItemDragEnded; null means
     * no drag is in progress.
     */
    private PackageDataModel currentPackage;

    private SeekBar sbSortBias;
    private LinearLayout llEmptyPanel;
    private DragListView listView;
    /**
     * Verdict of the latest drop check, read when the drag ends to decide whether to show a
     * refusal toast.
     */
    private boolean dragOk;

    /**
     * Shows the empty-list panel only when the adapter holds no items; posted to the UI thread
     * through renderHint.
     */
    private Runnable renderHintRunnable = new Runnable() {
        @Override
        public void run() {

            if (adapter.getItemCount() > 0) {

                llEmptyPanel.setVisibility(View.GONE);
            } else {

                llEmptyPanel.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Posted through updateAdapter once a load list refresh succeeds, so the list shows the order
     * just stored.
     */
    private Runnable updateAdapterRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "updateAdapter");

            if (adapter != null) {

                adapter.loadItemsFromDb();
            }
        }
    };

    /**
     * Posted by the Reset button and after a successful removal to reload the adapter's items from
     * the database.
     */
    private Runnable loadDbItemsRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {

                adapter.loadItemsFromDb();
            }
        }
    };

    /**
     * One instance serves both Save and auto-sort, and also acts as the LoadListSyncManager
     * callback for the refresh that follows an update.
     */
    private UpdateLoadListSyncManagerCallback updateLoadListSyncManagerCb = new UpdateLoadListSyncManagerCallback();

    private IRemoveFromLoadListSyncManagerCallback removeFromLoadListSyncManagerCb = new IRemoveFromLoadListSyncManagerCallback() {
        @Override
        public void showMessage(String message) {

        }

        @Override
        public void onRemoveFromLoadListSyncManagerOk() {
            if (isPaused) {
                return;
            }

            hideProgress();
            updateTitleBar();
            renderHint();

            // The tracking log runs after a removal whether it succeeded or failed.
            TrackingLogService.getInstance(getActivity()).execute(TAG);

            // Reload so the removed sprint no longer appears in the list.
            loadDbItems();
        }

        @Override
        public void onRemoveFromLoadListSyncManagerFailed(String error_message) {
            if (isPaused) {
                return;
            }

            hideProgress();
            updateTitleBar();
            renderHint();

            showToast(error_message);

            TrackingLogService.getInstance(getActivity()).execute(TAG);
        }
    };

    /**
     * Success and failure both continue to the auto-sort, so sorting proceeds with whatever
     * coordinates the packages hold after geocoding.
     */
    private IGeocodeManagerCallback geocodeManagerCb = new IGeocodeManagerCallback() {

        @Override
        public void onGeocodeManagerOk() {
            if (!isAdded()) {
                return;
            }

            hideProgress();

            autoSortLoadList();
        }

        @Override
        public void onGeocodeManagerFailed(String error_message) {
            if (!isAdded()) {
                return;
            }

            hideProgress();

            autoSortLoadList();
        }

        @Override
        public void showMessage(String message) {

            if (!isAdded()) {
                return;
            }

            // Geocoding progress messages are shown in the progress indicator.
            showProgress(message);
        }
    };

    /**
     * Position of the dragged item, or -1 when no drag is in progress; used only for logging.
     */
    private int currentItemIndex = -1;
    private String prevMessage = "";
    /**
     * Skips a message equal (ignoring case) to the previous one, so a callback that repeats the
     * same values logs them once until a different message intervenes.
     */
    private void writeLog(String tag, String message) {
        if (message.equalsIgnoreCase(prevMessage)) {
            return;
        }

        Log.d(tag, message);
        prevMessage = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();
        // The boolean flag is false only when the stored client name is ANTECH, ignoring case; the
        // fragment also implements the adapter controller interface that supplies onPressRemove.
        adapter = new PhoneEditSprintsDraggableAdapter(this, !AppStateUtils.getClients_name(getContext()).equalsIgnoreCase("ANTECH"), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_edit_sprints, null);

        llEmptyPanel = (LinearLayout) v.findViewById(R.id.llEmptyPanel);

        TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        tvDistance.setTypeface(appData.getFontData().regular);

        TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
        tvTime.setTypeface(appData.getFontData().regular);

        Button btnSort = (Button) v.findViewById(R.id.btnSort);
        btnSort.setTypeface(appData.getFontData().bold);
        btnSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sort only starts geocoding; the actual sort and upload happen in
                // geocodeManagerCb.
                prepareGeocodes();
            }
        });

        Button btnReset = (Button) v.findViewById(R.id.btnReset);
        btnReset.setTypeface(appData.getFontData().bold);
        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset replaces the on-screen order with the one stored in the database.
                loadDbItems();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setTypeface(appData.getFontData().bold);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With autoDismiss set, the screen switches to the sprint list tab once the
                // post-save refresh succeeds.
                updateLoadListSyncManagerCb.setAutoDismiss(true);
                updateLoadList();
            }
        });

        sbSortBias = (SeekBar) v.findViewById(R.id.sbSortBias);

        listView = (DragListView) v.findViewById(R.id.listView);
        listView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

                writeLog(TAG, "onItemDragStarted=" + position);
                // Record the dragged item so canDropItemAtPosition can look up its partner pickup
                // or delivery; dragOk starts true so a drag with no drop check shows no error.
                currentItemIndex = position;
                currentPackage = adapter.getPackAtPosition(currentItemIndex);
                dragOk = true;
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                writeLog(TAG, "onItemDragEnded fromPosition=" + fromPosition + ", " +toPosition);
                // dragOk holds the verdict of the last canDropItemAtPosition call, which tells the
                // user why the move was refused. The message depends on whether the dragged item
                // is a delivery or a pickup.
                if (!dragOk && currentPackage != null) {

                    PackageDataModel pack = currentPackage;
                    if (pack.action_type.equalsIgnoreCase("delivery")) {
                        showToast(getString(R.string.error_message_move_delivery));
                    } else {

                        showToast(getString(R.string.error_message_move_pickup));
                    }
                }

                // Clear the drag state until the next drag starts.
                // canDropItemAtPosition returns false while currentPackage is null.
                currentItemIndex = -1;
                currentPackage = null;
                dragOk = false;
            }
        });

        listView.setDragListCallback(new DragListView.DragListCallback() {
            @Override
            public boolean canDragItemAtPosition(int dragPosition) {

                writeLog(TAG, "canDragItemAtPosition dragPosition=" + dragPosition);
                // Every item may be picked up; the ordering rules are enforced only at drop time.
                return true;
            }

            @Override
            public boolean canDropItemAtPosition(int dropPosition) {

                // Refuse by default, so a drop with no recorded drag package is rejected.
                dragOk = false;

                if (currentPackage != null) {
                    dragOk = true;

                    if (currentPackage.action_type.equalsIgnoreCase("delivery")) {

                        // A delivery must stay below its pickup: with the pickup at index 2, drops
                        // at 0 to 2 are refused and 3 or later allowed; a missing pickup (-1)
                        // allows any position.
                        int pickup_position = adapter.getIndexForPickup(currentPackage.package_id);
                        writeLog(TAG, "canDropItemAtPosition dropPosition=" + dropPosition + " pickup_position=" + pickup_position + " currentItemIndex="+ currentItemIndex + " currentItemType=" + currentPackage.action_type);
                        if (pickup_position > -1 && dropPosition <= pickup_position) {

                            dragOk = false;
                        }
                    } else {

                        // A pickup must stay above its delivery: with the delivery at index 5,
                        // drops at 5 or later are refused and 0 to 4 allowed; a missing delivery
                        // (-1) allows any position.
                        int delivery_position = adapter.getIndexForDelivery(currentPackage.package_id);
                        writeLog(TAG, "canDropItemAtPosition dropPosition=" + dropPosition + " delivery_position=" + delivery_position + " currentItemIndex="+ currentItemIndex + " currentItemType=" + currentPackage.action_type);
                        if (delivery_position > -1 && dropPosition >= delivery_position) {

                            dragOk = false;
                        }
                    }
                }

                writeLog(TAG, "dragOk=" + dragOk);
                return dragOk;
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.getRecyclerView().addItemDecoration(new LineDividerItemDecoration(getActivity()));
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter, true);
        listView.setCanDragHorizontally(false);

        TextView tvHintSprintsEmpty = (TextView)v.findViewById(R.id.tvHintSprintsEmpty);

        FontUtils.setTypeFaceForViews(new TextView[]{tvHintSprintsEmpty}, new TextView[]{},  new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sync callbacks skip UI updates while paused, so the title and empty hint are refreshed
        // on every resume.
        updateTitleBar();
        renderHint();
    }

    /**
     * Builds the title from the label plus ": id" when a positive load list id is stored, e.g. id
     * 42 gives "label: 42"; posted to the UI thread because sync callbacks call it.
     */
    private void updateTitleBar() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();

                String formattedTitle = getString(R.string.label_fragment_title_edit_sprints);

                if (AppStateUtils.getVehicle_load_list_id(getContext()) != null) {

                    long load_id = AppStateUtils.getVehicle_load_list_id(getContext());
                    if (load_id > 0) {

                        formattedTitle += ": " + load_id;
                    }
                }

                actionBar.setTitle(getTitleWithCustomFont(formattedTitle));
            }
        });
    }

    private void renderHint() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderHintRunnable);
    }

    /**
     * Sends the adapter's current package order under the stored load list id; with no id stored,
     * it shows the empty-sprints toast instead.
     */
    private void updateLoadList() {
        if (AppStateUtils.getVehicle_load_list_id(getContext()) != null) {

            UpdateLoadListSyncManager updateLoadListSyncManager = new UpdateLoadListSyncManager(
                    getActivity(),
                    Long.toString(AppStateUtils.getVehicle_load_list_id(getContext())), adapter.getPackages(), updateLoadListSyncManagerCb);
            updateLoadListSyncManager.start();
            return;
        }

        showToast(getString(R.string.error_message_sprints_empty));
    }

    private void updateAdapter() {

        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(updateAdapterRunnable);
    }

    private void loadDbItems() {

        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(loadDbItemsRunnable);
    }

    private void prepareGeocodes() {

        // Geocodes the adapter's current packages; the result arrives in geocodeManagerCb.
        GeocodeManager geocodeManager = new GeocodeManager<>(
                getContext(), adapter.getPackages(), geocodeManagerCb);
        geocodeManager.start();
    }

    private void autoSortLoadList() {

        // Without a stored load list id nothing is sorted or sent, and no message is shown.
        Long load_id = AppStateUtils.getVehicle_load_list_id(getContext());

        if (load_id != null) {

            int position = sbSortBias.getProgress();

            // The two weights always sum to 1; seek bar progress 30 gives 0.70 for distance and
            // 0.30 for time.
            double sortBiasForDistance = (double) (100 - position) / 100;
            double sortBiasForTime = (double) position / 100;

            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());

            // The sorted list is not put into the adapter here; it appears only after the update
            // and refresh, when the adapter reloads from the database.
            List<PackageDataModel> packets = PackageDataUtil.sortPackages(adapter.getPackages(),
                    appData.getCurrentLocation(),
                    sortBiasForDistance, sortBiasForTime, appSettings.getTimezone());

            Log.d(TAG, "autoSortLoadList UpdateLoadListSyncManager");
            UpdateLoadListSyncManager updateLoadListSyncManager = new UpdateLoadListSyncManager(
                    getActivity(),
                    Long.toString(load_id), packets, updateLoadListSyncManagerCb);
            updateLoadListSyncManager.start();
        }
    }

    @Override
    public void onPressRemove(int position) {

        final PackageDataModel pack = adapter.getPackAtPosition(position);

        // The confirmation text includes the sprint id of the package at the pressed position.
        DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning),
                String.format(getString(R.string.dialog_message_remove_sprint), pack.sprint_id),
                getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {

                    // The listener keeps its own reference to the package, passed in through
                    // setPack when the listener is built.
                    private PackageDataModel pack;

                    public IConfirmDialogListener setPack(PackageDataModel pack) {
                        this.pack = pack;
                        return this;
                    }

                    @Override
                    public void onYesPress() {

                        showProgress(getString(R.string.label_loader_remove_sprint));

                        AppData appData = AppData.getInstance();
                        // Driver and vehicle ids come from AppData; the stored load list id is
                        // unboxed here, so this path relies on one being stored.
                        removeFromLoadListSyncManager = new RemoveFromLoadListSyncManager(
                                getContext(), Long.toString(appData.getUserData().driver_id),
                                Long.toString(appData.getVehicle_id()),
                                Long.toString(AppStateUtils.getVehicle_load_list_id(getContext())),
                                Long.toString(pack.sprint_id), removeFromLoadListSyncManagerCb);
                        removeFromLoadListSyncManager.start();
                    }

                    @Override
                    public void onNoPress() {

                        // nothing
                    }
                }.setPack(pack));
    }

    /**
     * Handles a load list update and the refresh that follows it. The progress indicator stays up
     * from the update until the refresh ends, since only the refresh and failure callbacks hide
     * it.
     */
    private class UpdateLoadListSyncManagerCallback implements IUpdateLoadListSyncManagerCallback, ILoadListSyncManagerCallback {

        /**
         * Set to true by Save; the shown code never clears it.
         */
        private boolean autoDismiss;
        public void setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
        }

        @Override
        public void showMessage(String message) {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {

                return;
            }

            showProgress(message);
        }

        @Override
        public void onUpdateLoadListSyncOk() {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {

                return;
            }

            updateTitleBar();
            renderHint();

            if (loadListSyncManager == null) {

                // Passes this object as the refresh callback, so the result arrives in
                // onLoadListSyncOk or onLoadListSyncFailed below.
                loadListSyncManager = new LoadListSyncManager(getContext(), this);
            }
            loadListSyncManager.start();
        }

        @Override
        public void onUpdateLoadListSyncFailed(String error_message) {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {

                return;
            }

            hideProgress();

            showToast(error_message);
        }

        @Override
        public void onLoadListSyncOk() {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {

                return;
            }

            hideProgress();

            updateTitleBar();
            renderHint();
            // Reload the adapter from the database so it shows the order the server just accepted.
            updateAdapter();

            if (autoDismiss) {

                // go to sprint list screen

                ((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.SPRINT_LIST);
            }

        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {

                return;
            }

            hideProgress();

            // A failed refresh leaves the list showing its current order and only reports the
            // error.
            showToast(error_message);
        }
    }
}
