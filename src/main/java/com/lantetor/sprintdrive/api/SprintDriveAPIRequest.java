/*
 * Builds request bodies for the Retrofit calls, as string maps for form posts and as part lists
 * for multipart posts. The plain builders start from the app codes held by the AppData singleton
 * and then add the caller's entries. The sessioned builders call the plain builders and then add
 * the session identifier read from stored user data. Every builder returns a new collection on
 * each call.
 */
package com.lantetor.sprintdrive.api;

import android.content.Context;
import android.util.Log;

import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppInfoData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MultipartBody;

public class SprintDriveAPIRequest {
    private static final String TAG = SprintDriveAPIRequest.class.getSimpleName();

    /**
     * Returns null instead of a part when value is null, and the app-code loops then skip that
     * null.
     */
    private static MultipartBody.Part createFormDataOrNull( String name, String value ) {
        return value != null ? MultipartBody.Part.createFormData(name, value) : null;
    }

    /**
     * keys and values are parallel arrays, and values must be at least as long as keys or indexing
     * throws. A null value leaves its key out entirely, and for a duplicate key the last value
     * wins, so a caller key also replaces a same-named app code. Example: keys {driver_id,
     * mileage} with values {"12", null} and all three app codes set yields four entries, the three
     * codes and driver_id.
     */
    public static final Map<String, String> createMap( String[] keys, String[] values ) {
        Map<String, String> map                           = new HashMap<String, String>();
        AppData _appData                                  = AppData.getInstance();
        AppInfoData appInfoData                           = _appData.getAppInfoData();

        // With no AppInfoData the map holds only the caller's non-null pairs.
        if( appInfoData != null ) {
            String[] appCodeKeys   = {SprintDriveAPIParameters.mobile_app_code, SprintDriveAPIParameters.api_app_version, SprintDriveAPIParameters.api_app_code};
            String[] appCodeValues = {appInfoData.mobile_app_code, appInfoData.api_app_version, appInfoData.api_app_code};

            for( int i = 0; i < appCodeKeys.length; i++ ) {
                if( appCodeValues[i] != null ) {
                    map.put(  appCodeKeys[i], appCodeValues[i] );
                }
            }
        }

        for( int i = 0; i < keys.length; i++ ) {
            if( values[i] != null ) {
                map.put(  keys[i], values[i] );
            }
        }

        return map;
    }
    /**
     * Always puts the session identifier, as an empty string when no user data is stored. It goes
     * in after the caller's pairs, so it replaces any caller value for that key.
     */
    public static final Map<String, String> createSessionedMap( Context context, String[] keys, String[] values ) {
        Map<String, String> map = createMap( keys, values );
        String session_identifier = "";

        UserData userData = UserDataUtils.getUserData(context);
        if( userData != null ) {
            session_identifier = userData.session_identifier;
        }

        map.put( SprintDriveAPIParameters.session_identifier, session_identifier );

        // HashMap key order is unspecified, so the logged order can differ from the order the keys
        // were given.
        StringBuilder sb = new StringBuilder("");
        Set<String> allKeys  = map.keySet();
        for (String key : allKeys) {
            if( sb.length() > 0 ) {
                sb.append(", ");
            }
            // The session token is masked so it never reaches the log
            if( SprintDriveAPIParameters.session_identifier.equals(key) ) {
                sb.append(key +"=***");
            } else {
                sb.append(key +"="+ map.get(key));
            }
        }


        String map_string = sb.toString();

        Log.d( TAG, "createSessionedMap { "+ map_string +" }" );

        return map;
    }
    /**
     * Array form: app-code parts come first, then the caller's non-null parts in array order; null
     * entries are skipped as in createMap.
     */
    public static final List<MultipartBody.Part> createMultiformMap( MultipartBody.Part[] values ) {
        List<MultipartBody.Part> params           = new ArrayList<MultipartBody.Part>();
        AppData _appData                          = AppData.getInstance();
        AppInfoData appInfoData                   = _appData.getAppInfoData();

        if( appInfoData != null ) {
            MultipartBody.Part[] appCodeParts = {createFormDataOrNull(SprintDriveAPIParameters.mobile_app_code, appInfoData.mobile_app_code),
                    createFormDataOrNull(SprintDriveAPIParameters.api_app_version, appInfoData.api_app_version),
                    createFormDataOrNull(SprintDriveAPIParameters.api_app_code, appInfoData.api_app_code)};

            for( int i = 0; i < appCodeParts.length; i++ ) {
                if( appCodeParts[i] != null ) {
                    params.add(appCodeParts[i]);
                }
            }
        }

        for( int i = 0; i < values.length; i++ ) {
            if( values[i] != null ) {
                params.add(values[i]);
            }
        }

        return params;
    }
    /**
     * List form: app-code parts come first, then every entry of values as it stands, copied
     * without a null check.
     */
    public static final List<MultipartBody.Part> createMultiformMap( List<MultipartBody.Part> values ) {
        List<MultipartBody.Part> params = new ArrayList<MultipartBody.Part>();
        AppData _appData                = AppData.getInstance();
        AppInfoData appInfoData         = _appData.getAppInfoData();

        if( appInfoData != null ) {
            MultipartBody.Part[] appCodeParts = {createFormDataOrNull(SprintDriveAPIParameters.mobile_app_code, appInfoData.mobile_app_code),
                    createFormDataOrNull(SprintDriveAPIParameters.api_app_version, appInfoData.api_app_version),
                    createFormDataOrNull(SprintDriveAPIParameters.api_app_code, appInfoData.api_app_code)};
            for( int i = 0; i < appCodeParts.length; i++ ) {
                if( appCodeParts[i] != null ) {
                    params.add(appCodeParts[i]);
                }
            }
        }

        params.addAll(values);

        return params;
    }
    /**
     * Follows the same session rule as createSessionedMap, but the session part is appended last
     * instead of replacing an entry, so a caller part of that name would appear twice.
     */
    public static final List<MultipartBody.Part> createSessionedMultiformMap( Context context, MultipartBody.Part[] values ) {
        List<MultipartBody.Part> params = createMultiformMap( values );
        String session_identifier       = "";

        UserData userData = UserDataUtils.getUserData(context);
        if( userData != null ) {
            session_identifier = userData.session_identifier;
        }

        params.add( MultipartBody.Part.createFormData(SprintDriveAPIParameters.session_identifier, session_identifier) );

        return params;
    }
    /**
     * List counterpart of the method above; the session part again goes last, after the app codes
     * and every caller part.
     */
    public static final List<MultipartBody.Part> createSessionedMultiformMap( Context context, List<MultipartBody.Part> values ) {
        List<MultipartBody.Part> params = createMultiformMap( values );
        String session_identifier       = "";

        UserData userData = UserDataUtils.getUserData(context);
        if( userData != null ) {
            session_identifier = userData.session_identifier;
        }

        params.add( MultipartBody.Part.createFormData(SprintDriveAPIParameters.session_identifier, session_identifier) );

        return params;
    }
}
