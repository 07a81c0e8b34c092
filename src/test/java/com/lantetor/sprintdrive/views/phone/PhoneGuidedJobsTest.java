/*
 * Walks the guided phone shell through a whole pickup and delivery, a delivery that needs only
 * notes, vehicle check-out with its checklist, and the incident report screen. Each test runs
 * against a server restarted for that test. The field screen holds whichever activity is current,
 * and top() reads its mainContent fragment. next() checks which activity the current one started,
 * builds it from that intent and usually becomes the new screen. Codes reach scan screens through
 * CameraFrames, and time is advanced with idle(). Results are read back from the server's tracking
 * logs, images, vehicle events and load list 3001.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIIncidentReportActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUISprintListActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIVehicleInputActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIDeliveryNotesFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIDeliverySignatureFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIScanDeliveryFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUIScanPickupFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneGuidedUISprintListFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneVehicleChecklistFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guided phone shell, where it differs from the classic one: its own
 * finish screens (scan pickup, scan delivery, signature, notes) and the screens of their own that
 * host vehicle input and the incident report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneGuidedJobsTest {
    private Application app;
    /**
     * Reassigned each time a test moves on to a newly built activity, and top(), pressFinish's
     * menu clicks and shadowOf(screen) all depend on it being current.
     */
    private AppCompatActivity screen;

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        // Besides settings, the setup marks the vehicle checklist done and keeps the sprint tag
        // step, so each pickup scan expects a tag after the package code.
        AppSettingsModel.getInstance(app).setUiModeTabbed(true);
        AppSettingsModel.getInstance(app).setSkipRfidTag(false);
        AppData.getInstance().setVehicleChecklistDone(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void aPickupAndItsDeliveryFinishThroughTheGuidedScreensAndCompleteTheList() throws Exception {
        // Sprints 502 and 503 were finished before.
        finishedBefore(new long[][]{{9003, 502, 5}, {9003, 502, 3}, {9004, 503, 5}, {9004, 503, 3}});
        // With those logs sent first, the list should settle at four rows.
        ListView list = openSprintList(4);

        // Pickup at P1: each package scanned with its sprint tag; the last tag saves and leaves.
        pressFinish(list);
        // Scans follow the pattern package code, then that package's tag.
        assertTrue(top() instanceof PhoneGuidedUIScanPickupFragment);
        scan("SD100001-9001", "TAG-A1", "SD100002-9002", "TAG-A2");
        // 1500 ms lets the screen finish saving and go back after the last tag.
        idle(1500);
        assertTrue(top() instanceof PhoneGuidedUISprintListFragment);
        assertEquals("TAG-A1", waitForLog(9001L, "PICKED_UP").get("rfid_tag_code").getAsString());
        assertEquals("TAG-A2", waitForLog(9002L, "PICKED_UP").get("rfid_tag_code").getAsString());

        // Delivery at D1: both scanned, then the signature their add-on asks for saves the stop.
        // The list sync waits while a log is still stored unsent.
        DriverSession.waitFor(() -> SprintDriveDb.getInstance(app)
                .getOldestTrackingLog(AppData.getInstance().getUserData().driver_id) == null);
        // The refresh is triggered from the activity's action bar menu, and the test waits for two
        // rows whose first package counts as picked up.
        shadowOf(screen).clickMenuItem(R.id.ab_menu_sprint_list_refresh);
        DriverSession.waitFor(() -> list.getAdapter().getCount() == 2
                && PackageDataUtil.isPickedUp((PackageDataModel) list.getAdapter().getItem(0)));
        // Lets the refreshed rows lay out before pressFinish reads the first child.
        idle(0);
        pressFinish(list);
        assertTrue(top() instanceof PhoneGuidedUIScanDeliveryFragment);
        scan("SD100001-9001", "SD100002-9002");
        idle(1500);
        // For these packages, both delivery scans lead to a signature screen rather than notes.
        assertTrue(top() instanceof PhoneGuidedUIDeliverySignatureFragment);
        sign(top().getView().findViewById(R.id.signatureView));
        top().getView().findViewById(R.id.btnSave).performClick();
        idle(0);
        assertTrue(top() instanceof PhoneGuidedUISprintListFragment);

        waitForLog(9001L, "DELIVERED");
        waitForLog(9002L, "DELIVERED");
        // Completion is checked on the server: two DELIVERED logs, two image records, and the
        // status of list 3001.
        DriverSession.waitFor(() -> DriverSession.serverRecords("images").size() == 2);
        DriverSession.waitFor(() -> "completed".equals(DriverSession.serverLoadList("3001").get("status").getAsString()));
    }

    /** Package 9004's only add-on (multi-stage extra stops) asks for no photo, signature or ID. */
    @Test
    public void aDeliveryWhoseAddonAsksForNothingGoesOnToTheNotes() throws Exception {
        // Every listed log is sent except the second one for 9004, leaving one row to finish.
        finishedBefore(new long[][]{{9001, 501, 5}, {9001, 501, 3}, {9002, 501, 5}, {9002, 501, 3},
                {9003, 502, 5}, {9003, 502, 3}, {9004, 503, 5}});
        ListView list = openSprintList(1);
        pressFinish(list);
        scan("SD100004-9004");
        idle(1500);
        assertTrue(top() instanceof PhoneGuidedUIDeliveryNotesFragment);
        top().getView().findViewById(R.id.btnDone).performClick();
        idle(0);
        // Done is pressed without typing anything, so the DELIVERED log carries the notes screen's
        // prefilled text.
        assertEquals("Handed to recipient", waitForLog(9004L, "DELIVERED").get("notes").getAsString());
    }

    @Test
    public void vehicleInputScreenChecksOutAndItsChecklistLeadsBackToTheDashboard() throws Exception {
        // With no vehicle, the dashboard's vehicle tile leads to the vehicle input screen.
        AppData.getInstance().setVehicle_id(null);
        Activity main = Robolectric.buildActivity(PhoneGuidedUIMainActivity.class).setup().get();
        idle(0);
        main.findViewById(R.id.rlDashboardVehicle).performClick();
        screen = (AppCompatActivity) next(main, PhoneGuidedUIVehicleInputActivity.class);
        ((EditText) top().getView().findViewById(R.id.etVehicleId)).setText("101");
        ((EditText) top().getView().findViewById(R.id.etMileage)).setText("1200");
        top().getView().findViewById(R.id.btnDone).performClick();
        DriverSession.waitFor(() -> top() instanceof PhoneVehicleChecklistFragment);
        idle(0);
        ListView checklist = (ListView) top().getView().findViewById(R.id.listView);
        // Clicks every checklist row so that Done can finish the checklist.
        for (int i = 0; i < checklist.getAdapter().getCount(); i++) checklist.performItemClick(null, i, 0);
        top().getView().findViewById(R.id.btnDone).performClick();

        main = next(screen, PhoneGuidedUIMainActivity.class);
        idle(0);
        // Once checked out, the dashboard tile reads as check-in, and the server's first vehicle
        // event is check_out_vehicle.
        assertEquals(main.getString(R.string.label_dashboard_check_in),
                ((TextView) main.findViewById(R.id.tvDashboardVehicle)).getText().toString());
        assertEquals("check_out_vehicle", DriverSession.serverRecords("vehicle_events").get(0)
                .getAsJsonObject().get("action").getAsString());
    }

    @Test
    public void incidentReportOpensFromTheSprintListAndLeadsBackToIt() throws Exception {
        // Without earlier logs, the list holds all eight rows.
        openSprintList(8);
        shadowOf(screen).clickMenuItem(R.id.nav_incident_report);
        idle(0);
        screen = (AppCompatActivity) next(screen, PhoneGuidedUIIncidentReportActivity.class);
        screen.onBackPressed();
        // Only checks that Back from the report starts the sprint list again.
        next(screen, PhoneGuidedUISprintListActivity.class);
    }

    /** Queues tracking logs {package, sprint, type} as finished stops would, and waits until they are sent. */
    private void finishedBefore(long[][] logs) throws Exception {
        // Each triple is package id, sprint id and log type id, saved in the local database under
        // the logged-in driver with the current time in milliseconds.
        for (long[] l : logs) {
            PackageTrackingLogModel log = new PackageTrackingLogModel();
            log.package_id = l[0];
            log.sprint_id = l[1];
            log.package_tracking_log_type_id = l[2];
            log.device_time = Long.toString(System.currentTimeMillis());
            SprintDriveDb.getInstance(app).saveTrackingLog(AppData.getInstance().getUserData().driver_id, log);
        }
        // Asks the tracking log service to send the queued logs.
        TrackingLogService.getInstance(app).execute("test");
        // Uses >= because the server count includes any logs it already held.
        DriverSession.waitFor(() -> DriverSession.serverRecords("tracking_logs").size() >= logs.length);
    }

    /** The dashboard's sprints tile opens the guided sprint list; waits until it has synced load list 3001. */
    private ListView openSprintList(int rows) throws Exception {
        // Builds a fresh guided main each time, opens the sprint list from it and makes that list
        // screen current.
        Activity main = Robolectric.buildActivity(PhoneGuidedUIMainActivity.class).setup().get();
        idle(0);
        main.findViewById(R.id.rlDashboardSprints).performClick();
        screen = (AppCompatActivity) next(main, PhoneGuidedUISprintListActivity.class);
        ListView list = (ListView) top().getView().findViewById(R.id.listView);
        // Polls because the rows arrive through a sync; idling afterwards lets them lay out.
        DriverSession.waitFor(() -> list.getAdapter().getCount() == rows);
        idle(0);
        return list;
    }

    /**
     * Selects the first row, then presses "finish" in the menu the selected row shows, once a
     * background refresh of the list has filled it again.
     */
    private void pressFinish(ListView list) throws Exception {
        // Clicking a row reveals its menu, but a background refresh can rebuild the rows, so the
        // test waits until the first child has a finish button again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DriverSession.waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.finish) != null);
        list.getChildAt(0).findViewById(R.id.finish).performClick();
        idle(0);
    }

    /** Checks that {@code from} starts the given screen, then starts it. */
    private static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = DriverSession.nextScreen(from);
        // The intent is checked by class name before an activity is built from it.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private void scan(String... codes) throws Exception {
        for (String code : codes) {
            // Reads top() again for every code, since a scan can replace the fragment.
            CameraFrames.scan(top(), code);
            idle(1600); // the screen takes no new code for 1.5 s after one
        }
    }

    private Fragment top() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static JsonObject waitForLog(long packageId, String type) throws Exception {
        // A one-element array lets the lambda store its result, and the loop keeps the last
        // matching record.
        JsonObject[] found = new JsonObject[1];
        DriverSession.waitFor(() -> {
            for (JsonElement e : DriverSession.serverRecords("tracking_logs")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("package_id").getAsLong() == packageId
                        && o.get("package_tracking_log_type_code").getAsString().equals(type)) found[0] = o;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Down, move and up, spaced 50 ms apart, make one stroke so the pad holds a signature.
     */
    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    /**
     * Advances the main looper's clock by the given time and runs what falls due, so idle(0) runs
     * only what is already queued.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
