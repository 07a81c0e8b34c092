/*
 * Runs the Antech pickup step for a package. It shows the clinic name and address, lists the
 * pickup items through an adapter, and lets the driver add, edit or delete item quantities before
 * moving on. The caller hands in the package, flag data, item map and POD file through the setters
 * before the fragment is created, because onCreate builds the adapter from the item map. Items
 * live in a map keyed by their position as a decimal string. Every change is written through
 * DsaAntechPickupData.saveItems and then reloaded by onSave. The Next button checks the contact
 * person, item totals and photo attachments before opening the POD or summary screen.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AntechPackageType;
import com.lantetor.sprintdrive.api.GetAntechPackageTypesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemAttachment;
import com.lantetor.sprintdrive.models.DsaAntechPickupItemData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IAntechItemTypeDialogCallback;
import com.lantetor.sprintdrive.views.dialogs.IAntechPickupQtyInputDialogListener;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaAntechPickupFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaAntechItemDetailsFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaCreateAttachmentCallback;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaAntechPickupFragment extends BaseFragment
	implements IPhoneDsaAntechItemDetailsFragmentCallback
{
	public static final String TAG = PhoneDsaAntechPickupFragment.class.getSimpleName();
	private SprintDriveAPIWrapper api;
	private PhoneDsaAntechPickupFragmentAdapter adapter;

	private PackageDataModel pack;
	private DsaAntechPickupData.FlagData flagData;
	/**
	 * Item map keyed "0", "1", ... in list order. It is shared with the adapter, passed to the
	 * next screens, and replaced by onSave after each change.
	 */
	private HashMap<String,DsaAntechPickupItemData> items;
	/**
	 * Only forwarded to the POD and summary fragments; this screen never reads it.
	 */
	private String filePod;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		api = SprintDriveAPIWrapper.getInstance(getContext());
		// The adapter gets the map set by setItems, so setItems must run before onCreate. Later
		// changes reach the adapter through refreshItems.
		adapter = new PhoneDsaAntechPickupFragmentAdapter(getContext(),items);
	}


	@Override
	@Nullable
	public View onCreateView(
		@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(
			R.layout.fragment_phone_dsa_antech_pickup,
				null);

		TextView tvClinicHint = (TextView) v.findViewById(R.id.tvClinicHint);
		TextView tvClinicValue = (TextView) v.findViewById(R.id.tvClinicValue);
			// Cleared first so a package with no company name shows an empty field.
			tvClinicValue.setText("");
			if (pack != null && pack.company_name != null)
				tvClinicValue.setText(pack.company_name);
		TextView tvAddressHint = (TextView) v.findViewById(R.id.tvAddressHint);
		TextView tvAddressValue = (TextView) v.findViewById(R.id.tvAddressValue);
			tvAddressValue.setText(AddressDataUtil.getFormattedAddress(
				pack,""));

		ListView listView = (ListView) v.findViewById(R.id.listView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					// The last row of the list is the "add item" entry
					if (position == adapter.getCount() - 1)
					{
						// Package types are fetched before the type picker opens. The callback
						// opens the picker whether or not the fetch succeeds.
						syncPackageTypes();
					}
					else
					{
						// Other rows map directly to their key, e.g. row 2 opens item "2". A null
						// type marks an edit rather than a new item.
						openItemDetails(null,position);
					}
				}
			});

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clicks can still arrive after the fragment is detached, when getActivity
					// would be null.
					if (!isAdded())
						return;

					getActivity().onBackPressed();
				}
			});
		Button btnNext = (Button) v.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!isAdded())
						return;

					openNextScreen();
				}
			});

		FontUtils.setTypeFaceForViews(
			new TextView[] {
				tvAddressHint,
				tvAddressValue,
				tvClinicHint,
				tvClinicValue},
					new TextView[] {
						btnCancel,
						btnNext},
							new TextView[] {});

		return v;
	}


	@Override
	public void onResume()
	{
		super.onResume();


		// The drawer indicator and the finishing-sprint flag are switched back in onStop, so these
		// calls must stay paired.
		setActionBarDrawerToggleIndicatorEnabled(false);

		ActionBar actionBar = ((BaseSprintDriveActivity)
			getActivity()).getSupportActionBar();

		actionBar.setTitle(
			getTitleWithCustomFont(
				getString(R.string.label_fragment_title_antech_pickup)));

		AppData.getInstance().setFinishingSprint(true);

		if (adapter != null)
		{
			// Redraws the rows each time the screen returns to the foreground.
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onStop()
	{
		setActionBarDrawerToggleIndicatorEnabled(true);
		AppData.getInstance().setFinishingSprint(false);
		super.onStop();
	}


	public void setPack(PackageDataModel pack)
	{
		this.pack = pack;
	}


	public void setFlagData(DsaAntechPickupData.FlagData flagData)
	{
		this.flagData = flagData;
	}


	public void setItems(HashMap<String,DsaAntechPickupItemData> items)
	{
		this.items = items;
	}


	public void setFilePod(String filePod)
	{
		this.filePod = filePod;
	}


	private void syncPackageTypes()
	{
		showProgress(getString(R.string.label_loader_getting_package_types));
		// The progress indicator stays up until getAntechPackageTypesCb hides it, in either
		// onResponse or onFailure.
		api.getAntechPackageTypes(getAntechPackageTypesCb);
	}


	private void addNewItem()
	{
		if (!isAdded())
			return;


		// Skips the dialog when the activity reports a saved instance state.
		if (((BaseSprintDriveActivity) getActivity()).hasSavedInstanceState())
			return;


		FragmentUtils.runOnUiThread(this,new Runnable()
		{
			@Override
			public void run()
			{
				DsaDialogUtils.showAntechItemTypeSelection(getActivity(),new IAntechItemTypeDialogCallback()
				{
					@Override
					public void onSelectItem(int position)
					{
						// The selected position indexes the package types from the last successful
						// sync, e.g. picking row 1 uses the item_code of the second stored type.
						List<AntechPackageType> package_types = DsaAntechPickupData
							.getPackageTypes(getContext());
						String item_type = package_types.get(
							position).item_code;
						// Passing items.size() as the position marks the entry as new in
						// openItemDetails.
						openItemDetails(item_type,items.size());
					}


					@Override
					public void onPressCancel()
					{}
				});
			}
		});
	}


	private void openItemDetails(
		String item_type,
			int position)
	{
		if (!isAdded())
			return;


		// items must be non-null here, because its size is read without a guard.
		Log.d(TAG,"item_type=" + item_type + ", position=" + position + ", items=" + items.size());

		boolean hasDelete = true;
		String message;
		String item_count = "";

		// A position equal to the item count means a new item is being added
		if (position == items.size())
		{
			// New items get no Delete button and an empty count field; the title is built from the
			// item type.
			hasDelete = false;
			String format = getString(R.string.format_antech_add_item);
			message = String.format(format,item_type);
		}
		else
		{
			// For an existing item, the dialog is titled with its type and pre-filled with its
			// current count.
			message = items.get(Integer.toString(position)).type;
			item_count = items.get(Integer.toString(position)).count.toString();
		}

		DsaDialogUtils.showAntechPickupQtyInput(getActivity(),message,item_count,hasDelete,new IAntechPickupQtyInputDialogListener()
		{
			@Override
			public void onSubmit(String value)
			{
				// Empty input is ignored. Otherwise the value is parsed as a decimal integer, and
				// only counts above zero are stored, so entering 0 leaves the item unchanged.
				if (value.length() > 0)
				{
					BigInteger count = new BigInteger(value);

					if (count.longValue() > 0)
					{
						DsaAntechPickupItemData item;

						// Same new-item test as above, using the position captured from the
						// enclosing call.
						if (position == items.size())
						{
							item = new DsaAntechPickupItemData();
							item.type = item_type;
						}
						else
						{
							item = items.get(Integer.toString(position));
						}

						// Key and index are kept equal, e.g. a new item added after three existing
						// ones gets index and key "3".
						item.index = Integer.toString(position);
						item.count = count;
						items.put(item.index,item);

						// Saves first; onSave then reloads the map from storage and hands it to
						// the adapter before the redraw.
						DsaAntechPickupData.saveItems(getContext(),items);

						onSave();
						adapter.notifyDataSetChanged();
					}
				}
			}


			@Override
			public void onPressDelete()
			{
				// Removes the entry from the in-memory map only. Storage is rewritten below with
				// the re-keyed copy.
				items.remove(Integer.toString(position));

				// Re-index the remaining items so keys stay sequential
				HashMap<String,DsaAntechPickupItemData> updatedItems = new HashMap<>();
				// Ordering by length, then by text, sorts decimal keys numerically, so "10" comes
				// after "9" instead of after "1".
				Set<String> keys = new TreeSet<>(new Comparator<String>()
				{
					@Override
					public int compare(String a,String b)
					{
						return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
					}
				});
				keys.addAll(items.keySet());

				for (String key : keys)
				{
					DsaAntechPickupItemData itemCopy = new DsaAntechPickupItemData();

					// New keys count up from zero in that order. E.g. deleting "1" from
					// "0","1","2","3" turns old "2" into "1" and old "3" into "2".
					itemCopy.index = Integer.toString(updatedItems.size());
					itemCopy.count = items.get(key).count;
					itemCopy.type = items.get(key).type;

					updatedItems.put(
						Integer.toString(updatedItems.size()),
							itemCopy);
				}

				DsaAntechPickupData.saveItems(getContext(),updatedItems);

				// onSave replaces items with the stored, re-keyed map, so row positions match keys
				// again.
				onSave();
				adapter.notifyDataSetChanged();
			}


			@Override
			public void onCancel()
			{}
		});
	}


	private void openNextScreen()
	{
		if (!isAdded())
			return;
		// flagData is read without a null check, so setFlagData must have run. When a contact is
		// required and none is stored, the prompt runs first and continues to checkItemQties on a
		// non-empty entry.
		if (flagData.prompt_contact)
		{
			if (DsaAntechPickupData.getContactPerson(getContext()).length() > 0)
			{
				checkItemQties();
			}
			else
			{
				promptContactPerson();
			}
		}
		else
		{
			checkItemQties();
		}
	}


	@Override
	public void onSave()
	{
		// Reloads from storage instead of reusing the in-memory map, so the list shows exactly
		// what was saved.
		items = DsaAntechPickupData.getItems(getContext());
		adapter.refreshItems(items);
	}


	private void openPodPhoto()
	{
		if (!isAdded())
			return;

		PhoneDsaCreatePhotoFragment fragment = new PhoneDsaCreatePhotoFragment();

		fragment.setCallback(new IPhoneDsaCreateAttachmentCallback()
		{
			@Override
			public void onFileCreated(
				String path,
					final String note)
			{
				List<DsaAntechPickupItemAttachment> attachments = DsaAntechPickupData.getPodAttachments(getContext());
				DsaAntechPickupItemAttachment attachment = new DsaAntechPickupItemAttachment();

				// The index is the number of attachments stored before this one, so indices run 0,
				// 1, 2 in capture order.
				attachment.item_index = Integer.toString(attachments.size());
				attachment.path = path;
				attachment.type = AttachmentTypes.PHOTO.getValue();
				attachment.note = note;
				attachments.add(attachment);

				DsaAntechPickupData.savePodAttachments(
					getContext(),
						attachments);
			}
		});

		((BaseSprintDriveActivity) getActivity()).openFragment(
			fragment,R.id.mainContent,
				PhoneDsaCreatePhotoFragment.TAG,
					true,TAG);
	}


	private void openPickupSummary()
	{
		if (!isAdded())
			return;

		PhoneDsaAntechPickupSummaryFragment fragment = new PhoneDsaAntechPickupSummaryFragment();

		// Forwards the same state this screen received, including the current item map.
		fragment.setPack(pack);
		fragment.setFilePod(filePod);
		fragment.setFlagData(flagData);
		fragment.setItems(items);

		((BaseSprintDriveActivity) getActivity()).openFragment(
			fragment,R.id.mainContent,
				PhoneDsaAntechPickupSummaryFragment.TAG,
					true,TAG);
	}


	private void openAttachments()
	{
		if (!isAdded())
			return;

		int attachments = DsaAntechPickupData.getPodAttachments(getContext()).size();
		int message_id = R.string.dialog_message_prompt_add_attachment;

		// Switches to the "add more" wording when at least one POD attachment is already stored.
		if (attachments > 0)
		{
			message_id = R.string.dialog_message_prompt_add_more_attachment;
		}

		DialogUtils.showConfirmationDialog(getActivity(),
			getString(R.string.dialog_title_info),
				getString(message_id),
					getString(R.string.button_yes),
						getString(R.string.button_no),new IConfirmDialogListener()
			{
				@Override
				public void onYesPress()
				{
					// Yes opens the POD screen with this screen's state; No goes straight to the
					// summary.
					PhoneDsaAntechPickupPODFragment fragment = new PhoneDsaAntechPickupPODFragment();

					fragment.setPack(pack);
					fragment.setFilePod(filePod);
					fragment.setFlagData(flagData);
					fragment.setItems(items);

					((BaseSprintDriveActivity) getActivity()).openFragment(
						fragment,
							R.id.mainContent,
								PhoneDsaAntechPickupPODFragment.TAG,
									true,TAG);
				}


				@Override
				public void onNoPress()
				{
					openPickupSummary();
				}
			});
	}


	private void promptContactPerson()
	{
		if (!isAdded())
			return;


		DialogUtils.showTextInputDialog(
			getActivity(),
				getString(R.string.label_set_contact_person),
					false,
						getString(R.string.button_all_caps_submit),
							getString(R.string.button_all_caps_cancel),
								new ITextInputDialogListener()
		{
			@Override
			public void onSubmit(String value)
			{
				// Empty names are rejected with a toast, and the flow does not advance.
				if (value.length() > 0)
				{
					DsaAntechPickupData.setContactPerson(getContext(),value);
					checkItemQties();
				}
				else
				{
					showToast(getString(R.string.error_message_antech_set_contact_person));
				}
			}


			@Override
			public void onCancel()
			{}
		});
	}


	private void checkItemQties()
	{
		// Sums the counts of all items, e.g. counts 2 and 3 give 5 and lead to openAttachments. A
		// total of zero goes to the photo check instead.
		int total = 0;

		if (items != null)
		{
			Set<String> keys = items.keySet();

			for (String key : keys)
			{
				DsaAntechPickupItemData item = items.get(key);

				if (item != null)
					total += item.count.intValue();
			}
		}

		if (total > 0)
			openAttachments();
		else
			checkPhotoAttachments();
	}


	private void checkPhotoAttachments()
	{
		List<DsaAntechPickupItemAttachment> attachments = DsaAntechPickupData.getPodAttachments(getContext());

		// Any stored attachment whose type matches PHOTO, ignoring case, skips taking a new photo
		// and leads to the attachment prompt.
		if (attachments != null && attachments.size() > 0)
		{
			for (DsaAntechPickupItemAttachment attachment : attachments)
			{
				if (attachment.type != null &&
					attachment.type.equalsIgnoreCase(AttachmentTypes.PHOTO.getValue()))
				{
					openAttachments();
					return;
				}
			}
		}

		// With no photo stored, the photo screen opens. Its callback only saves the attachment and
		// does not advance the flow itself.
		openPodPhoto();
	}


	private Callback<GetAntechPackageTypesResponse> getAntechPackageTypesCb = new Callback<GetAntechPackageTypesResponse>()
	{
		@Override
		public void onResponse(Call<GetAntechPackageTypesResponse> call,
			Response<GetAntechPackageTypesResponse> response)
		{
			GetAntechPackageTypesResponse data = response.body();

			if (data != null)
			{
				// Stored package types are replaced only when the response reports success and
				// carries item_types. Otherwise the earlier stored list is kept for the picker.
				if (data.result != null && data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue()))
				{
					if (data.item_types != null)
						DsaAntechPickupData.setPackageTypes(getContext(),data.item_types);
				}
			}

			// Storage is updated even if the fragment has detached, but the UI steps run only
			// while it is attached.
			if (!isAdded())
				return;

			hideProgress();
			addNewItem();
		}

		@Override
		public void onFailure(Call<GetAntechPackageTypesResponse> call, Throwable t)
		{
			if (!isAdded())
				return;

			// On failure the picker still opens, using whatever package types were stored before.
			hideProgress();
			addNewItem();
		}
	};

}
