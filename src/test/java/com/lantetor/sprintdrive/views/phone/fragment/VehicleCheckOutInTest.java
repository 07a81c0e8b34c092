/*
 * Runs the classic phone main activity at a phone screen size against a test server, starting each
 * test logged in with no vehicle id and stopping the server afterwards. The first test drives the
 * dashboard's vehicle tile through check-out, the three-item checklist and check-in. It reads the
 * tile's label after each step and finally checks the two vehicle events the server recorded. The
 * second test checks a van out, logs in again and expects the tile to lead to the pending
 * checklist. openMain sets the shared main field that vehicleTile and shown read, so it must run
 * before either of them.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.VehicleTypeChecklistItemModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the classic phone: the dashboard's vehicle tile checks van 101 out, its checklist from
 * the server is ticked off, and the same tile then checks the van in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VehicleCheckOutInTest {
    /**
     * Set by openMain and replaced on each call; vehicleTile and shown always read the latest
     * instance.
     */
    private PhoneMainActivity main;

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        // Clocked in without a vehicle, as the server has it.
        AppData.getInstance().setVehicle_id(null);
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void vehicleTileChecksOutTicksChecklistAndChecksIn() throws Exception {
        openMain();
        // With the vehicle id cleared in logIn, the tile starts on its check-out label.
        assertEquals(main.getString(R.string.label_dashboard_check_out), vehicleTile());

        main.findViewById(R.id.rlDashboardVehicle).performClick();
        // The input fragment opened by the tile; its two fields take the van id and the mileage
        // that go with the check-out.
        Fragment input = shown(PhoneVehicleInputFragment.TAG);
        ((EditText) input.getView().findViewById(R.id.etVehicleId)).setText("101");
        ((EditText) input.getView().findViewById(R.id.etMileage)).setText("1200");
        // Done sends the check-out, which the server records as the first vehicle event checked at
        // the end.
        input.getView().findViewById(R.id.btnDone).performClick();

        // Van 101's checklist, stored from the check-out reply, one row per item.
        Fragment checklist = shown(PhoneVehicleChecklistFragment.TAG);
        ListView listView = (ListView) checklist.getView().findViewById(R.id.listView);
        // Exactly three items, and the first is described as Brakes.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Brakes", ((VehicleTypeChecklistItemModel) listView.getAdapter().getItem(0)).description);
        // Clicks every row by position with a null view, so each item is ticked before Done.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            listView.performItemClick(null, i, 0);
        }
        checklist.getView().findViewById(R.id.btnDone).performClick();
        // Runs pending main-looper work, so the dashboard tile has refreshed before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.label_dashboard_check_in), vehicleTile());
        // The van profile stored from the check-out reply carries the description asserted here.
        assertEquals("White van 101", AppData.getInstance().getVehicle_profile().description);

        // The same tile now opens the input again for check-in; only the mileage, 1300, is
        // entered.
        main.findViewById(R.id.rlDashboardVehicle).performClick();
        input = shown(PhoneVehicleInputFragment.TAG);
        ((EditText) input.getView().findViewById(R.id.etMileage)).setText("1300");
        input.getView().findViewById(R.id.btnDone).performClick();
        // Check-in clears the stored vehicle id, so the wait ends once it is null; idling the
        // looper afterwards lets the tile switch back to check-out.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return AppData.getInstance().getVehicle_id() == null; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.label_dashboard_check_out), vehicleTile());

        // The server holds exactly two events in call order: index 0 is the check-out at 1200 and
        // index 1 the check-in at 1300, both for van 101, with values compared as strings.
        JsonArray events = DriverSession.serverRecords("vehicle_events");
        assertEquals(2, events.size());
        String[][] expected = {{"check_out_vehicle", "1200"}, {"check_in_vehicle", "1300"}};
        for (int i = 0; i < 2; i++) {
            JsonObject event = events.get(i).getAsJsonObject();
            assertEquals(expected[i][0], event.get("action").getAsString());
            assertEquals("101", event.get("vehicle_id").getAsString());
            assertEquals(expected[i][1], event.get("mileage").getAsString());
        }
    }

    /**
     * A van checked out in an earlier session whose checklist was not done today: logging in again
     * leaves the checklist pending, so the vehicle tile leads to it.
     */
    @Test
    public void newLoginWithUncheckedVanAsksForTheChecklist() throws Exception {
        // Checks van 101 out but stops once the checklist shows, leaving every item unticked.
        openMain();
        main.findViewById(R.id.rlDashboardVehicle).performClick();
        Fragment input = shown(PhoneVehicleInputFragment.TAG);
        ((EditText) input.getView().findViewById(R.id.etVehicleId)).setText("101");
        ((EditText) input.getView().findViewById(R.id.etMileage)).setText("1200");
        input.getView().findViewById(R.id.btnDone).performClick();
        shown(PhoneVehicleChecklistFragment.TAG);

        // A second logIn on the same application, followed by a fresh main activity that replaces
        // main.
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        openMain();
        // The tile now offers the checklist instead of check-in, and tapping it opens the
        // checklist fragment again.
        assertEquals(main.getString(R.string.label_dashboard_checklist), vehicleTile());
        main.findViewById(R.id.rlDashboardVehicle).performClick();
        shown(PhoneVehicleChecklistFragment.TAG);
    }

    /**
     * Builds and sets up the activity, then idles the main looper so work posted during setup has
     * run before the tile is read.
     */
    private void openMain() {
        main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String vehicleTile() {
        return ((TextView) main.findViewById(R.id.tvDashboardVehicle)).getText().toString();
    }

    /** Waits until the main activity shows the fragment with this tag. */
    private Fragment shown(final String tag) throws Exception {
        // Waits only until the tagged fragment is found and resumed, not for its view, then looks
        // it up again to return it.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isResumed();
            }
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
