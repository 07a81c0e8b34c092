/*
 * Runs the guided phone sprint list against the DriverSession test server with built-in navigation
 * stored as enabled, and uses the first row's direction action for every check. The Maps and Waze
 * choices are checked only through the intents the activity starts. Built-in navigation is checked
 * through the map's private polyline list, read by reflection, and through the spoken text. The
 * wrong-direction report is checked through the server's tracking_logs. Every fragment lookup goes
 * through resumed, which waits until the fragment is usable.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonArray;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUISprintListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guided phone sprint list's "direction" row action: Google Maps and Waze get view intents
 * for the stop; the built-in navigation draws the route from the directions endpoint and speaks
 * its instruction; a wrong-directions report reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
    /**
     * Set by the test and read by the helpers, which look fragments up in its fragment manager.
     */
    private PhoneGuidedUISprintListActivity activity;

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        AppData.getInstance().setVehicleChecklistDone(true);
        // Stored before the activity is built, so the setting is already in place when the list
        // starts.
        AppSettingsUtils.setBuiltInNavigation(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        DriverSession.stopServer();
    }

    @Test
    public void mapsWazeBuiltInNavigationAndReport() throws Exception {
        activity = Robolectric.buildActivity(PhoneGuidedUISprintListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // Rows arrive from the server in the background, so the adapter is polled until it holds
        // eight.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 8; }
        });

        // Row 0 is the pickup of 9001 at 210 1st Ave (47.6035,-122.3355); no fix yet, so maps
        // starts from 0,0.
        openDirections().getView().findViewById(R.id.ivGmap).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://maps.google.com/maps?saddr=0,0&daddr=47.6035,-122.3355", maps.getDataString());
        openDirections().getView().findViewById(R.id.ivWaze).performClick();
        // The Waze choice is expected to start a store details intent for com.waze rather than a
        // navigation link.
        assertEquals("market://details?id=com.waze", shadowOf(activity).getNextStartedActivity().getDataString());

        openDirections().getView().findViewById(R.id.ivSSNav).performClick();
        final Fragment nav = resumed(PhoneNavigationFragment.TAG);
        // googleMap is a private field of the fragment and polylines a private field of GoogleMap,
        // so both are opened by reflection to see what has been drawn.
        final Field mapField = PhoneNavigationFragment.class.getDeclaredField("googleMap");
        mapField.setAccessible(true);
        final Field lines = GoogleMap.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                GoogleMap map = (GoogleMap) mapField.get(nav);
                // A null map means the fragment has no map yet, so the poll keeps waiting; drawing
                // counts as done at two polylines.
                return map != null && ((List<?>) lines.get(map)).size() == 2;
            }
        });
        // From HQ the stop is one straight step away; the speech engine comes up and the shown
        // instruction, tapped, is spoken.
        TextView instruction = (TextView) nav.getView().findViewById(R.id.tvDirectionText);
        assertEquals("0.19 mi to destination", instruction.getText().toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The listener is called by hand with SUCCESS so the engine counts as ready before the
        // tap.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        instruction.performClick();
        // The spoken text must equal the shown instruction exactly.
        assertEquals(instruction.getText().toString(), shadowOf(tts).getLastSpokenText());

        // Back returns from navigation to the sprint list, whose view openDirections then finds
        // again.
        activity.onBackPressed();
        openDirections().getView().findViewById(R.id.btnWrongDirection).performClick();
        Fragment report = resumed(PhoneReportDirectionFragment.TAG);
        ((EditText) report.getView().findViewById(R.id.etReportDescription)).setText("Gate is on 2nd Ave");
        report.getView().findViewById(R.id.btnSubmit).performClick();
        // The report is sent off the main thread, so the test polls until the server holds exactly
        // one tracking log.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return DriverSession.serverRecords("tracking_logs").size() == 1; }
        });
        JsonArray logs = DriverSession.serverRecords("tracking_logs");
        // The log is tied to row 0's package and carries the typed description as its comment.
        assertEquals("INVALID_DIRECTIONS", logs.get(0).getAsJsonObject().get("package_tracking_log_type_code").getAsString());
        assertEquals("9001", logs.get(0).getAsJsonObject().get("package_id").getAsString());
        assertEquals("Gate is on 2nd Ave", logs.get(0).getAsJsonObject().get("comment").getAsString());
    }

    /** The sprint list's row 0 "direction", each time on the list's current view. */
    private Fragment openDirections() throws Exception {
        // getChildAt returns only laid-out rows, so waiting for a child count above zero keeps row
        // 0 from being null.
        final ListView rows = (ListView) resumed(PhoneGuidedUISprintListFragment.TAG).getView().findViewById(R.id.listView);
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows.getChildCount() > 0; }
        });
        rows.getChildAt(0).findViewById(R.id.direction).performClick();
        return resumed(PhoneDirectionSelectionFragment.TAG);
    }

    /**
     * Waits until a fragment with this tag exists, is resumed and has a view, then looks it up
     * again and returns it, so callers get a fragment whose views can be clicked.
     */
    private Fragment resumed(final String tag) throws Exception {
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isResumed() && f.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
