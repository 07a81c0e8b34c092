/*
 * Dialog for reporting wrong directions to a destination. It sends the package id, the coordinates
 * and the typed comment through an InvalidDirectionsSyncManager. setDestination must be called
 * before the view is built. The fields start with the default string and are filled as far as the
 * destination allows: sprint and package ids only for a PackageDataModel, and the address for any
 * destination. The sync manager reports back through this dialog. showMessage shows progress text,
 * onInvalidDirectionsOk closes the dialog, and onInvalidDirectionsFailed shows the error as a
 * toast.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.syncmanagers.InvalidDirectionsSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IInvalidDirectionsSyncManagerCallback;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.InvalidDirectionsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseDialogFragment;

public class TabletReportDirectionDialog extends BaseDialogFragment
   implements IInvalidDirectionsSyncManagerCallback {
   public static final String TAG = TabletReportDirectionDialog.class.getSimpleName();
   private GeocodedAddressDataModel destination;
   private EditText etReportDescription;
   // Held here: the chained LoadListSyncManager holds the manager's callback only weakly.
   private InvalidDirectionsSyncManager syncManager;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // No frame is drawn around the dialog, and it uses the app theme.
      setStyle(STYLE_NO_FRAME, R.style.AppTheme);
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater,
                            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.dialog_tablet_report_direction, null);
      // With a transparent window background, only the inflated layout's own background is
      // visible.
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Cancel and the close icon both dismiss without sending anything.
            dismiss();
         }
      });

      Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
      btnSubmit.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            sendWrongDirections();
         }
      });

      v.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
         }
      });

      TextView tvEditSprintDialogTitle = (TextView) v.findViewById(R.id.tvEditSprintDialogTitle);
      TextView tvSprintId = (TextView) v.findViewById(R.id.tvSprintId);
      TextView tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
      TextView tvLabelAddress = (TextView) v.findViewById(R.id.tvLabelAddress);
      TextView tvAddressValue = (TextView) v.findViewById(R.id.tvAddressValue);
      etReportDescription = (EditText) v.findViewById(R.id.etReportDescription);

      FontUtils.setTypeFaceForViews(new TextView[]{tvEditSprintDialogTitle, tvSprintId, tvPackageId,
            tvLabelAddress, tvAddressValue, etReportDescription},
         new TextView[]{btnCancel, btnSubmit},
         new TextView[]{});

      // Defaults are set first, so a missing or non-package destination still shows each label
      // with the default value.
      tvSprintId.setText(getString(R.string.label_report_direction_sprint_id) + " " +
         getString(R.string.default_string));
      tvPackageId.setText(getString(R.string.label_report_direction_package_id) + " " +
         getString(R.string.default_string));
      tvAddressValue.setText(getString(R.string.default_string));

      if (destination != null) {
         if (destination instanceof PackageDataModel) {
            PackageDataModel pack = (PackageDataModel) destination;
            tvSprintId.setText(getString(R.string.label_report_direction_sprint_id) + " " +
               pack.sprint_id);
            tvPackageId.setText(getString(R.string.label_report_direction_package_id) + " " +
               pack.package_id);
         }

         // The address is formatted for any destination type, falling back to the default string.
         tvAddressValue.setText(AddressDataUtil.getFormattedAddress(destination, getString(R.string.default_string)));
      }

      return v;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   public void setDestination(GeocodedAddressDataModel destination) {
      this.destination = destination;
   }

   private void sendWrongDirections() {
      // Only package destinations are submitted; for any other destination, Submit does nothing
      // and the dialog stays open.
      if (destination != null && destination instanceof PackageDataModel) {
         PackageDataModel pack = (PackageDataModel) destination;
         InvalidDirectionsModel data = new InvalidDirectionsModel();
         data.package_id = pack.package_id;
         data.latitude = pack.latitude;
         data.longitude = pack.longitude;
         // The comment is sent exactly as typed and may be empty.
         data.comment = etReportDescription.getText().toString();
         // Each submit creates a new manager, and the field then holds only the newest one.
         syncManager = new InvalidDirectionsSyncManager(getActivity(), data, this);
         syncManager.start();
      }
   }

   @Override
   public void onInvalidDirectionsOk() {
      // While the dialog is paused, the result is dropped.
      if (isPaused) return;
      hideProgress();
      dismiss();
   }

   @Override
   public void onInvalidDirectionsFailed(String error_message) {
      if (isPaused) return;
      hideProgress();
      showToast(error_message);
   }

   @Override
   public void showMessage(String message) {
      if (isPaused) return;
      // Messages from the sync manager are shown as progress text rather than a toast;
      // hideProgress in the Ok or Failed callback removes it.
      showProgress(message);
   }
}
