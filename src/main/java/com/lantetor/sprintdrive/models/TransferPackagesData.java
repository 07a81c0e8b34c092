/*
 * Stores a single load list id in the app's private SharedPreferences, so it persists across
 * restarts. setLoadListId writes it, getLoadListId reads it, and clearLoadListId and clearAllData
 * remove it, all through the same file name and key. A null Context makes getLoadListId return an
 * empty string and makes the other methods do nothing.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;

public class TransferPackagesData
{
	private static final String TAG = TransferPackagesData.class.getSimpleName();
		
	private static final String SHARED_PREF_NAME = "dcf658a41a88aac92b5cf93ed90aab16";
	private static final String KEY_LOAD_LIST_ID = "2734307e1b21dd1e84adeebb5a82709d";
					
	public static final void setLoadListId(Context c, String load_list_id)
	{
		// A null or empty id is ignored rather than stored, so any previously saved id is kept.
		if(load_list_id == null || load_list_id.length() <= 0 || c == null)
		{
			return;
		}
		
		SharedPreferences sharedPref;
		sharedPref = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(KEY_LOAD_LIST_ID, load_list_id);
				
			// commit writes synchronously on the calling thread, so a read right afterwards sees
			// the new value.
			editor.commit();
		}		
	}
		
	public static final String getLoadListId(Context c)
	{
		if(c == null)
		{
			// Returns the same value as when no id has been stored.
			return "";
		}
		
		String result;
		
		SharedPreferences sharedPref;
		sharedPref = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			// Falls back to an empty string when the key was never set or has been removed.
			result = sharedPref.getString(KEY_LOAD_LIST_ID, "");
		}
		else
		{
			result = "";
		}
		
		return result;		
	}
		
	public static final void clearLoadListId(Context c)
	{
		if(c == null)
		{
			return;
		}
			
		SharedPreferences sharedPref;
		sharedPref = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			// Removes only this key; other entries in the same preference file are left alone.
			editor.remove(KEY_LOAD_LIST_ID);
			
			editor.commit();
		}		
	}			
	
	/**
	 * Clears the load list id, the only value this class stores.
	 */
	public static final void clearAllData(Context c)
	{
		clearLoadListId(c);
	}
}
