/*
 * Runs a guided phone clock-in and clock-out against the DriverSession test server and checks what
 * the server recorded. setUp logs in, then clears the clocked-in flag and vehicle in AppData, so
 * the dashboard starts by offering clock-in. The test taps the dashboard clock tile twice: the
 * first tap clocks in and the second opens the clock-out activity. That activity is built from the
 * captured intent, and its lunch-break panel is tapped. The main activity is then rebuilt from the
 * intent the clock-out screen starts, and the server's clock_events and clocked_in records are
 * checked last.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIClockOutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the guided phone: the dashboard clocks the driver in, its clock tile then leads to the
 * clock-out screen, whose lunch-break option clocks out; the server gets both with the location.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockInOutTest {

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        // Logged in clocked out and without a vehicle, as the server has it.
        AppData.getInstance().setIs_clocked_in(false);
        AppData.getInstance().setVehicle_id(null);
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void dashboardClocksInAndClockOutScreenClocksOut() throws Exception {
        PhoneGuidedUIMainActivity main = Robolectric.buildActivity(PhoneGuidedUIMainActivity.class).setup().get();
        // Drains work posted during setup before the tile label is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView tvDashboardClock = (TextView) main.findViewById(R.id.tvDashboardClock);
        assertEquals(main.getString(R.string.label_dashboard_clock_in), tvDashboardClock.getText().toString());

        main.findViewById(R.id.rlDashboardClock).performClick();
        // Clock-in completes off the main thread, so the label is polled until it changes instead
        // of being read at once.
        waitForText(tvDashboardClock, main.getString(R.string.label_dashboard_clock_out));

        main.findViewById(R.id.rlDashboardClock).performClick();
        // Robolectric does not launch started activities by itself, so the intent is captured and
        // the next activity is built from it by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneGuidedUIClockOutActivity.class.getName(), next.getComponent().getClassName());
        PhoneGuidedUIClockOutActivity clockOut = Robolectric.buildActivity(PhoneGuidedUIClockOutActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        clockOut.findViewById(R.id.rlClockOutLunchBreakPanel).performClick();

        // Clocked out, the screen returns to the guided main activity, whose clock tile offers clock-in.
        next = DriverSession.nextScreen(clockOut);
        assertEquals(PhoneGuidedUIMainActivity.class.getName(), next.getComponent().getClassName());
        // main now refers to the instance the clock-out screen starts, so no views of the first
        // instance are read after this.
        main = Robolectric.buildActivity(PhoneGuidedUIMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.label_dashboard_clock_in),
                ((TextView) main.findViewById(R.id.tvDashboardClock)).getText().toString());

        // Without a fix from the device, both calls carry the driver's operating location.
        Location hq = AppData.getInstance().getHqLocation();
        JsonArray events = DriverSession.serverRecords("clock_events");
        // Exactly two events are expected, matched by index against actions: clock_in first, then
        // clock_out.
        assertEquals(2, events.size());
        String[] actions = {"clock_in", "clock_out"};
        for (int i = 0; i < 2; i++) {
            JsonObject event = events.get(i).getAsJsonObject();
            assertEquals(actions[i], event.get("action").getAsString());
            // Coordinates are compared as Double.toString text, so the server record must hold the
            // same string form.
            assertEquals(Double.toString(hq.getLatitude()), event.get("latitude").getAsString());
            assertEquals(Double.toString(hq.getLongitude()), event.get("longitude").getAsString());
        }
        // No clocked_in record may remain after clocking out.
        assertEquals(0, DriverSession.serverRecords("clocked_in").size());
    }

    /**
     * Polls through DriverSession.waitFor until the view's text equals text; both parameters are
     * final so the anonymous Callable can capture them.
     */
    private static void waitForText(final TextView view, final String text) throws Exception {
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return text.equals(view.getText().toString()); }
        });
    }
}
