/*
 * Shows the vehicle's load list in a drag-and-drop dialog where packages can be reordered,
 * removed, auto-sorted and saved through sync managers. The adapter holds the working order. Drag
 * callbacks keep each delivery below its pickup, Reset reloads the adapter, Save and Sort send the
 * list through UpdateLoadListSyncManager, and removal goes through RemoveFromLoadListSyncManager
 * after a confirmation. One shared update callback reports both Save and Sort, and its autoDismiss
 * flag tells them apart. Sync results that arrive while the dialog is paused are dropped, and
 * every dismissal, however caused, notifies the host through ITabletEditSprintDialogCallback.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.RemoveFromLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.UpdateLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IRemoveFromLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IUpdateLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseDialogFragment;
import com.lantetor.sprintdrive.views.custom.LineDividerItemDecoration;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletEditSprintDialogAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletEditSprintDialogAdapterController;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletEditSprintDialogCallback;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

public class TabletEditSprintDialog extends BaseDialogFragment implements ITabletEditSprintDialogAdapterController {
    public static final String TAG = TabletEditSprintDialog.class.getSimpleName();

    private LinearLayout llEmptyPanel;
    private TextView tvEditSprintDialogTitle;
    private DragListView listView;
    private TabletEditSprintDialogAdapter adapter;
    private ITabletEditSprintDialogCallback callback;

    private SeekBar sbSortBias;
    /**
     * Created once and shared by Save and Sort; each caller sets autoDismiss just before starting
     * its manager, so the flag reflects the latest request.
     */
    private UpdateLoadListSyncManagerCallback updateLoadListSyncManagerCb = new UpdateLoadListSyncManagerCallback();

    private IRemoveFromLoadListSyncManagerCallback removeFromLoadListSyncManagerCb = new IRemoveFromLoadListSyncManagerCallback() {
        @Override
        public void onRemoveFromLoadListSyncManagerOk() {
            // While paused the result is dropped outright rather than queued, so the title, list
            // and hint are not refreshed for it.
            if (isPaused) {
                return;
            }

            hideProgress();

            updateTitleBar();

            TrackingLogService.getInstance(getActivity()).execute(TAG);

            // After a removal the adapter reloads its items, and the empty hint is then recomputed
            // from the new item count.
            adapter.loadItemsFromDb();
            renderHint();
        }

        @Override
        public void onRemoveFromLoadListSyncManagerFailed(String error_message) {
            if (isPaused) {
                return;
            }

            hideProgress();

            showToast(error_message);
            TrackingLogService.getInstance(getActivity()).execute(TAG);
        }

        @Override
        public void showMessage(String message) {

        }
    };

    /**
     * Verdict of the latest canDropItemAtPosition call during a drag; onItemDragEnded reads it to
     * decide whether to warn, then resets it to false.
     */
    private boolean dragOk;
    /**
     * Position and package captured when a drag starts; both are cleared when the drag ends.
     */
    private int currentItemIndex = -1;
    private PackageDataModel currentPackage;
    // Held here: the chained LoadListSyncManager holds the manager's callback only weakly.
    private RemoveFromLoadListSyncManager removeManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        // The dialog passes itself as both arguments; in its controller role it receives
        // onPressRemove.
        adapter = new TabletEditSprintDialogAdapter(this, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tablet_edit_sprint, null);
        Log.d(TAG, "onCreateView");

        // Transparent background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        llEmptyPanel = (LinearLayout) v.findViewById(R.id.llEmptyPanel);
        tvEditSprintDialogTitle = (TextView) v.findViewById(R.id.tvEditSprintDialogTitle);

        TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        TextView tvTime = (TextView) v.findViewById(R.id.tvTime);

        sbSortBias = (SeekBar) v.findViewById(R.id.sbSortBias);
        Button btnSort = (Button) v.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoSortLoadList();
            }
        });

        Button btnReset = (Button) v.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading drops any order made by dragging that has not been saved.
                adapter.loadItemsFromDb();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLoadList();
            }
        });

        // Close btn
        v.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing by the icon or by the title both dismiss, which runs onDismiss and
                // notifies the host.
                dismiss();
            }
        });

        tvEditSprintDialogTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvHintSprintsEmpty = (TextView) v.findViewById(R.id.tvHintSprintsEmpty);

        FontUtils.setTypeFaceForViews(new TextView[]{
                        tvDistance,
                        tvTime,
                        tvHintSprintsEmpty,
                },
                new TextView[]{
                        tvEditSprintDialogTitle,
                        btnSort,
                        btnReset,
                        btnSave,
                }, new TextView[]{

                });

        listView = (DragListView) v.findViewById(R.id.listView);
        listView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
                // The package is captured here because positions shift while the item moves; drop
                // checks compare against this package, not a position.
                currentItemIndex = position;
                currentPackage = adapter.getPackAtPosition(currentItemIndex);
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // dragOk holds the answer of the last drop check, so a drag that ended over a
                // refused slot shows a message naming which rule was broken.
                if (!dragOk) {
                    PackageDataModel pack = currentPackage;
                    if (pack.action_type.equalsIgnoreCase("delivery")) {
                        showToast(getString(R.string.error_message_move_delivery));
                    } else {
                        showToast(getString(R.string.error_message_move_pickup));
                    }
                }
                currentItemIndex = -1;
                currentPackage = null;
                dragOk = false;
            }
        });
        listView.setDragListCallback(new DragListView.DragListCallback() {
            @Override
            public boolean canDragItemAtPosition(int dragPosition) {
                return true;
            }

            @Override
            public boolean canDropItemAtPosition(int dropPosition) {
                // A delivery may drop only below its own pickup and a pickup only above its own
                // delivery. Example: the same package's pickup sits at index 2 and its delivery is
                // dragged; a drop at 2 or less is refused, at 3 allowed. An index of -1 means the
                // partner is not in the list, so any slot is allowed.
                dragOk = false;
                if (currentPackage != null) {
                    dragOk = true;
                    if (currentPackage.action_type.equalsIgnoreCase("delivery")) {
                        int index = adapter.getIndexForPickup(currentPackage.package_id);
                        if (index > -1 && dropPosition <= index) {
                            dragOk = false;
                        }
                    } else {
                        int index = adapter.getIndexForDelivery(currentPackage.package_id);
                        if (index > -1 && dropPosition >= index) {
                            dragOk = false;
                        }
                    }
                }
                return dragOk;
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.getRecyclerView().addItemDecoration(new LineDividerItemDecoration(getActivity()));
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter, true);
        listView.setCanDragHorizontally(false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitleBar();
        renderHint();
    }

    public void setCallback(ITabletEditSprintDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including a plain close and the close after a save, so the host
        // can refresh its own view.
        if (callback != null) {
            callback.onUpdateLoadList();
        }

        super.onDismiss(dialog);
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * ITabletEditSprintDialogAdapterController
     * ---------------------------------------------------------------------------------------------
     */

    @Override
    public void onPressRemove(int position) {
        Log.d(TAG, "onPressRemove=" + position);

        // The pack is read now, at the tapped position, and handed to the listener through
        // setPack, which returns the listener so it can be passed inline.
        final PackageDataModel pack = adapter.getPackAtPosition(position);
        DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning),
                String.format(getString(R.string.dialog_message_remove_sprint), pack.sprint_id),
                getString(R.string.button_yes), getString(R.string.button_no),
                new IConfirmDialogListener() {
                    private PackageDataModel pack;

                    public IConfirmDialogListener setPack(PackageDataModel pack) {
                        this.pack = pack;
                        return this;
                    }

                    @Override
                    public void onYesPress() {
                        showProgress(getString(R.string.label_loader_remove_sprint));

                        final AppData appData = AppData.getInstance();

                        // Removal is keyed by the pack's sprint id, not its package id, together
                        // with the driver, vehicle and load list ids from AppData.
                        removeManager = new RemoveFromLoadListSyncManager(
                                getContext(),
                                Long.toString(appData.getUserData().driver_id),
                                Long.toString(appData.getVehicle_id()),
                                Long.toString(appData.getVehicle_load_list_id()),
                                Long.toString(this.pack.sprint_id),
                                removeFromLoadListSyncManagerCb
                        );
                        removeManager.start();
                    }

                    @Override
                    public void onNoPress() {

                    }
                }.setPack(pack)
        );
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Implementation
     * ---------------------------------------------------------------------------------------------
     */

    private void renderHint() {
        // isAdded guards getActivity, which returns null once the dialog is detached; the view
        // change is posted to the UI thread so callers on any thread can use it.
        if (!isAdded()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter.getItemCount() > 0) {
                    llEmptyPanel.setVisibility(View.GONE);
                } else {
                    llEmptyPanel.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void updateTitleBar() {
        if (!isAdded()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String formattedTitle = getString(R.string.label_fragment_title_edit_sprints);
                final AppData appData = AppData.getInstance();
                // The id is appended only when present and positive: for 57 the title becomes the
                // label followed by ": 57", for 0 it stays the bare label.
                if (appData.getVehicle_load_list_id() != null) {
                    long id = appData.getVehicle_load_list_id();
                    if (id > 0) {
                        formattedTitle += ": " + id;
                    }
                }
                tvEditSprintDialogTitle.setText(formattedTitle);
            }
        });
    }

    private void updateLoadList() {
        final AppData appData = AppData.getInstance();
        if (appData.getVehicle_load_list_id() != null) {
            // Save dismisses the dialog once the update succeeds; without a load list id nothing
            // is sent and a toast is shown.
            updateLoadListSyncManagerCb.setAutoDismiss(true);
            final UpdateLoadListSyncManager manager = new UpdateLoadListSyncManager(getActivity(),
                    Long.toString(appData.getVehicle_load_list_id()),
                    adapter.getPackages(), updateLoadListSyncManagerCb);
            manager.start();
        } else {
            showToast(getString(R.string.error_message_sprints_empty));
        }
    }

    private void updateAdapter() {
        if (!isAdded()) return;

        // Same guard and UI-thread posting as renderHint, so the reload is safe to trigger from a
        // sync callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.loadItemsFromDb();
                }
            }
        });

    }

    private void autoSortLoadList() {
        final AppData appData = AppData.getInstance();
        if (appData.getVehicle_load_list_id() == null) {
            showToast(getString(R.string.error_message_sprints_empty));
            return;
        }
        // The seek bar splits weight between distance and time so the two always sum to 1: a
        // progress of 30 gives 0.7 for distance and 0.3 for time.
        int bias = sbSortBias.getProgress();
        double distanceRatio = (100d - bias) / 100d;
        double timeRatio = bias / 100d;
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Sorting starts from the adapter's current order and uses the current location and the
        // app's timezone setting.
        final List<PackageDataModel> packs = PackageDataUtil.sortPackages(
                adapter.getPackages(),
                appData.getCurrentLocation(),
                distanceRatio,
                timeRatio,
                appSettings.getTimezone()
        );

        // Sort keeps the dialog open and, on success, reloads the adapter so the new order appears
        // in place.
        updateLoadListSyncManagerCb.setAutoDismiss(false);
        UpdateLoadListSyncManager updateLoadListSyncManager =
                new UpdateLoadListSyncManager(getActivity(),
                        Long.toString(appData.getVehicle_load_list_id()),
                        packs,
                        updateLoadListSyncManagerCb
                );
        updateLoadListSyncManager.start();
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * IUpdateLoadListSyncManagerCallback
     * ---------------------------------------------------------------------------------------------
     */

    private class UpdateLoadListSyncManagerCallback implements IUpdateLoadListSyncManagerCallback {

        /**
         * True for Save and false for Sort; read only on success.
         */
        private boolean autoDismiss;

        public void setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
        }

        @Override
        public void onUpdateLoadListSyncOk() {
            if (isPaused) {
                return;
            }
            hideProgress();

            updateTitleBar();
            renderHint();

            // The adapter reload is posted to the UI thread before dismiss runs when Save's flag
            // is set.
            updateAdapter();

            if (autoDismiss) {
                dismiss();
            }
        }

        @Override
        public void onUpdateLoadListSyncFailed(String error_message) {
            if (isPaused) {
                return;
            }
            hideProgress();
            showToast(error_message);
        }

        @Override
        public void showMessage(String message) {
            if (isPaused) {
                return;
            }
            // The progress text comes from the manager, so the spinner shown during a save or sort
            // is started here rather than by the caller.
            showProgress(message);
        }
    }
}
