/*
 * Tracks whether the signature, photo and id steps are done, along with their file paths, and
 * flattens itself into an Android Parcel. writeToParcel and the private Parcel constructor write
 * and read the fields in the same order, since a Parcel stores no field names.
 */
package com.lantetor.sprintdrive.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiStageDataModel implements Parcelable
{
	public Boolean signature_done;
	public String signature_path;
	
	public Boolean photo_done;
	public String photo_path;
	/**
	 * A CopyOnWriteArrayList lets one thread iterate while another adds photo paths without a
	 * ConcurrentModificationException.
	 */
	public List<String> photos_path = new CopyOnWriteArrayList<String>();
	
	public Boolean id_done;
	
	public MultiStageDataModel()
	{
	}
	
	private MultiStageDataModel(Parcel in)
	{
		signature_done = in.readByte() != 0;
		signature_path = in.readString();
		photo_done = in.readByte() != 0;
		photo_path = in.readString();
		// readStringList fills the list that the field initializer already created, so the list is
		// never null here.
		in.readStringList(photos_path);
		id_done = in.readByte() != 0;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Each flag is unboxed, so all three Booleans must be non-null before parceling; a null
		// one throws NullPointerException.
		dest.writeByte((byte)(signature_done ? 1 : 0));
		dest.writeString(signature_path);
		dest.writeByte((byte)(photo_done ? 1 : 0));
		dest.writeString(photo_path);
		dest.writeStringList(photos_path);
		dest.writeByte((byte)(id_done ? 1 : 0));
	}
	
	public static final Parcelable.Creator<MultiStageDataModel> CREATOR = new Parcelable.Creator<MultiStageDataModel>()
	{
		@Override
		public MultiStageDataModel createFromParcel(Parcel in)
		{			
			return new MultiStageDataModel(in);
		}

		@Override
		public MultiStageDataModel[] newArray(int size)
		{			
			return new MultiStageDataModel[size];
		}
	};
}
