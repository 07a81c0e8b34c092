/*
 * Shows a menu of signature, photo and ID steps for finishing a delivery group. Each row opens its
 * own fragment with the same delivery group. On every resume, renderMenu reads the addon
 * definitions for the user's operating location and the addons of scanned packages, then hides the
 * rows those addons do not require. The caller sets the groups and onlyRequired before the
 * fragment is shown. Done runs FinishSprintUtils.analyseDelivery and, in onlyRequired mode, asks
 * for confirmation while items remain unfinished.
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
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemAnalysisModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.utils.FinishSprintUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;

import java.util.HashMap;
import java.util.List;

public class PhoneAddonsFragment extends BaseFragment {
	public static final String TAG = PhoneAddonsFragment.class.getSimpleName();
	/**
	 * When true, the signature and photo rows are hidden unless required, and Done checks for
	 * unfinished items; the ID row is hidden when not required whatever this is.
	 */
	private boolean onlyRequired;
	private FinishSprintModel deliveryGroup;
	private FinishSprintModel pickupGroup;
	private View llSignature;
	private View llPhoto;
	private View llIdentification;
	/**
	 * Taken in onCreate so the view code and the lifecycle methods share one AppData instance.
	 */
	private AppData appData;

	public void setOnlyRequired(boolean onlyRequired) {
		this.onlyRequired = onlyRequired;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appData = AppData.getInstance();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_addons, null);
		TextView tvSignatureLabel = (TextView)v.findViewById(R.id.tvSignatureLabel);
		tvSignatureLabel.setTypeface(appData.getFontData().regular);
		TextView tvPhotoLabel = (TextView)v.findViewById(R.id.tvPhotoLabel);
		tvPhotoLabel.setTypeface(appData.getFontData().regular);
		TextView tvIdLabel = (TextView)v.findViewById(R.id.tvIdLabel);
		tvIdLabel.setTypeface(appData.getFontData().regular);

		Button btnBack = (Button)v.findViewById(R.id.btnBack);
		btnBack.setTypeface(appData.getFontData().bold);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		Button btnDone = (Button)v.findViewById(R.id.btnDone);
		btnDone.setTypeface(appData.getFontData().bold);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the click once the fragment is detached, because getContext and
				// getActivity are needed below.
				if(!isAdded()) return;
				FinishSprintDeliveryGroupItemAnalysisModel analysis = FinishSprintUtils.analyseDelivery(getContext(), deliveryGroup);
				// Without onlyRequired, Done always goes back. With it, Done goes back only when
				// analysis.unfinished is 0; otherwise it asks first, using the plural message for
				// 2 or more unfinished items and the singular one for exactly 1.
				if(!onlyRequired || analysis.unfinished == 0) {
					getActivity().onBackPressed();
				}else{
					DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning),
							(analysis.unfinished > 1 ? getString(R.string.dialog_message_submit_unfinished_sprints) : getString(R.string.dialog_message_submit_unfinished_sprint)) ,
							getString(R.string.button_yes),
							getString(R.string.button_no),
							new IConfirmDialogListener() {
						@Override
						public void onYesPress() {
							getActivity().onBackPressed();
						}

						// Choosing No keeps the user on this menu.
						@Override
						public void onNoPress() {

						}
					});
				}
			}
		});

		// Row views are kept in fields so renderMenu can hide them after every resume.
		llSignature = v.findViewById(R.id.llSignature);
		llSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneSignatureInputFragment phoneSignatureInputFragment = new PhoneSignatureInputFragment();
				phoneSignatureInputFragment.setGroup(deliveryGroup);
				((BaseSprintDriveActivity) getActivity()).openFragment(phoneSignatureInputFragment, R.id.mainContent, PhoneSignatureInputFragment.TAG, true, TAG);
			}
		});
		llPhoto = v.findViewById(R.id.llPhoto);
		llPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneDeliveryPhotoViewerFragment phoneDeliveryPhotoViewerFragment = new PhoneDeliveryPhotoViewerFragment();
				phoneDeliveryPhotoViewerFragment.setGroup(deliveryGroup);
				((BaseSprintDriveActivity) getActivity()).openFragment(phoneDeliveryPhotoViewerFragment, R.id.mainContent, PhoneDeliveryPhotoViewerFragment.TAG, true, TAG);
			}
		});

		llIdentification = v.findViewById(R.id.llIdentification);
		llIdentification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneDriverLicenseFragment phoneDriverLicenseFragment = new PhoneDriverLicenseFragment();
				phoneDriverLicenseFragment.setGroup(deliveryGroup);
				((BaseSprintDriveActivity) getActivity()).openFragment(phoneDriverLicenseFragment, R.id.mainContent, PhoneDriverLicenseFragment.TAG, true, TAG);
			}
		});
		return v;
	}

	/**
	 * Returning from a child fragment resumes this one, so the flag, the title and the row
	 * visibility are all applied again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		appData.setFinishingSprint(true);
		setActionBarDrawerToggleIndicatorEnabled(false);
		ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints_addons)));
		renderMenu();
	}

	@Override
	public void onStop() {
		setActionBarDrawerToggleIndicatorEnabled(true);
		appData.setFinishingSprint(false);
		super.onStop();
	}

	public void setDeliveryGroup(FinishSprintModel deliveryGroup) {
		this.deliveryGroup = deliveryGroup;
	}

	public void setPickupGroup(FinishSprintModel pickupGroup) {
		this.pickupGroup = pickupGroup;
	}

	/**
	 * Rows are only ever set to GONE here; nothing in this method makes a row visible again. A
	 * null delivery group leaves all three rows as inflated.
	 */
	private void renderMenu() {
		if(deliveryGroup != null) {
			SprintDriveDb db = SprintDriveDb.getInstance(getContext());
			// Addon definitions for the user's operating location, keyed by addon id.
			HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);
			boolean requireSignature = false;
			boolean requirePhoto = false;
			boolean requireId = false;
			// With an empty map all three flags stay false, so the ID row is hidden, and in
			// onlyRequired mode the signature and photo rows are too.
			if(addonMap.size() > 0) {
				for(int i = 0; i < deliveryGroup.packs.size(); i++) {
					FinishSprintDeliveryGroupItemModel deliveryPack = (FinishSprintDeliveryGroupItemModel) deliveryGroup.packs.get(i);
					// Only scanned packages add requirements.
					if(deliveryPack.is_scanned){
						List<PackageAddonModel> addons = PackageDataUtil.getNonMultiStageAddon(getContext(), deliveryPack.pack);
						if(addons.size() > 0){
							for(PackageAddonModel addon : addons){
								AddonModel addonModel = addonMap.get(addon.addon_id);
								// Addon ids with no definition in the map add nothing.
								if(addonModel != null) {
									String addon_code = addonModel.addon_code;
									Log.d(TAG, "saveDeliveries addon_code=" + addon_code);
									// The address addon is skipped, so its signature, photo and ID
									// settings never count.
									if (addon_code != null && addon_code.equalsIgnoreCase(AddonCodes.ADDRESS.getValue())) {
										continue;
									}
									// Flags only change from false to true, so each result is an
									// OR over all counted addons. For example,
									// signature_required=1 on one package and photo_required=2 on
									// another show both of those rows and hide the ID row.
									if (addonModel.signature_required > 0) {
										requireSignature = true;
									}
									if (addonModel.photo_required > 0) {
										requirePhoto = true;
									}
									if (addonModel.id_required > 0) {
										requireId = true;
									}
								}
								// Once all three are required, the addon loop stops early; this
								// break leaves only the inner loop, and the remaining packages
								// cannot change the flags.
								if(requireSignature && requirePhoto && requireId){
									break;
								}
							}
						}
					}
				}
			}
			if(onlyRequired) {
				if (!requireSignature) {
					llSignature.setVisibility(View.GONE);
				}
				if (!requirePhoto) {
					llPhoto.setVisibility(View.GONE);
				}
			}
			// Unlike the other two rows, the ID row is hidden whenever no counted addon requires
			// ID, even when onlyRequired is false.
			if(!requireId){
				llIdentification.setVisibility(View.GONE);
			}
		}
	}
}
