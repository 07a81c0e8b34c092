/*
 * Carries a list of photo paths through an Android Parcel. writeToParcel writes the list, and the
 * Parcel constructor reads it back.
 */
package com.lantetor.sprintdrive.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoScanFinishSprintFragmentDataModel implements Parcelable
{
	public List<String> photos_path = new CopyOnWriteArrayList<String>();
	
	public NoScanFinishSprintFragmentDataModel()
	{
	}
	
	private NoScanFinishSprintFragmentDataModel(Parcel in)
	{
		// Fills the list that the field initializer created, so the restored copy is also a
		// CopyOnWriteArrayList.
		in.readStringList(photos_path);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeStringList(photos_path);
	}
	
	public static final Parcelable.Creator<NoScanFinishSprintFragmentDataModel> CREATOR = new Parcelable.Creator<NoScanFinishSprintFragmentDataModel>()
	{
		@Override
		public NoScanFinishSprintFragmentDataModel createFromParcel(Parcel in)
		{			
			return new NoScanFinishSprintFragmentDataModel(in);
		}

		@Override
		public NoScanFinishSprintFragmentDataModel[] newArray(int size)
		{			
			return new NoScanFinishSprintFragmentDataModel[size];
		}
	};
}
