package com.lantetor.sprintdrive.api;

import android.content.Context;

import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.AppInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SprintDriveAPIRequestTest {

    /**
     * Every sessioned request carries the app codes set up at start and the logged user's
     * session, which no caller value replaces.
     */
    @Test
    public void sessionedMapCarriesAppCodesAndSession() {
        Context context = RuntimeEnvironment.getApplication();
        AppData appData = AppData.getInstance();
        AppInfoUtils.initAppData(appData, context);
        UserData user = new UserData();
        user.session_identifier = "S1";
        appData.setUserData(user);

        Map<String, String> map = SprintDriveAPIRequest.createSessionedMap(context,
                new String[]{SprintDriveAPIParameters.session_identifier, SprintDriveAPIParameters.vehicle_id},
                new String[]{"forged", "7"});

        assertEquals("S1", map.get(SprintDriveAPIParameters.session_identifier));
        assertEquals("7", map.get(SprintDriveAPIParameters.vehicle_id));
        // the three app codes, the session and the caller's vehicle_id
        assertEquals(5, map.size());
    }
}
