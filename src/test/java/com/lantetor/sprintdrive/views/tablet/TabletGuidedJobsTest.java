/*
 * Drives the guided tablet activities at a large landscape size against a test server. Each test
 * starts logged in with tabbed mode on, the checklist done, the RFID tag step kept, the camera
 * permission granted and a short media info given to MediaPlayer. Each test starts a screen and
 * acts on it. It then either builds the next started activity from its intent or waits for a
 * fragment in mainContent, read through top(). Scans reach the scan panel in the finish fragment's
 * child fragment manager through CameraFrames.scan, with the main looper advanced between codes.
 * Results are checked on the server's clock events, tracking logs and accepted load lists, and on
 * AppData.
 */
package com.lantetor.sprintdrive.views.tablet;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.views.phone.CameraFrames;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIClockOutActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIOfferLoadActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUISprintListActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletFinishSprintScanFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIDeliveryNotesDialog;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIFinishSprintFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUIOfferLoadListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletGuidedUISprintListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guided tablet shell's own screens against the replacement server: the dashboard grid and
 * clock-out screen, the sprint list screen with its guided finish screen (covering
 * pickups alone and a stop with a delivery and a pickup)
 * and the offer screen handing a grabbed list to the sprint list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class TabletGuidedJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        // Tabbed mode is on here, whereas the classic tablet tests turn it off.
        AppSettingsModel.getInstance(app).setUiModeTabbed(true);
        AppData.getInstance().setVehicleChecklistDone(true);
        AppSettingsModel.getInstance(app).setSkipRfidTag(false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        DriverSession.stopServer();
    }

    @Test
    public void dashboardTileClocksInAndTheClockOutScreenClocksOut() throws Exception {
        AppData.getInstance().setIs_clocked_in(false);
        TabletGuidedUIMainActivity main = Robolectric.buildActivity(TabletGuidedUIMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView tiles = (GridView) main.findViewById(R.id.gridView);
        // Clocked out, the grid shows a single tile; clicking it clocks in, and the wait ends when
        // the grid has three tiles.
        assertEquals(1, tiles.getAdapter().getCount());
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        DriverSession.waitFor(() -> tiles.getAdapter().getCount() == 3);

        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        // Tile 0 now starts the clock-out activity; its intent is taken from the shadow and used
        // to build that activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TabletGuidedUIClockOutActivity.class.getName(), next.getComponent().getClassName());
        TabletGuidedUIClockOutActivity clockOut = Robolectric.buildActivity(TabletGuidedUIClockOutActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView reasons = (GridView) clockOut.findViewById(R.id.gridView);
        // Picks the reason at position 1, which clocks out.
        reasons.performItemClick(reasons.getChildAt(1), 1, 0);

        // The clock-out screen leads back to the main activity, AppData shows clocked out, and the
        // server holds clock_in then clock_out.
        assertEquals(TabletGuidedUIMainActivity.class.getName(), DriverSession.nextScreen(clockOut).getComponent().getClassName());
        assertEquals(false, AppData.getInstance().is_clocked_in());
        assertEquals("clock_in", DriverSession.serverRecords("clock_events").get(0).getAsJsonObject().get("action").getAsString());
        assertEquals("clock_out", DriverSession.serverRecords("clock_events").get(1).getAsJsonObject().get("action").getAsString());
    }

    @Test
    public void sprintListScreenFinishesThePickupWithItsSprintTags() throws Exception {
        TabletGuidedUISprintListActivity screen = Robolectric.buildActivity(TabletGuidedUISprintListActivity.class).setup().get();
        // The default load list shows 8 rows; the scan panel is taken from the finish fragment's
        // child manager.
        Fragment scan = finishFirstStop(screen, 8).getChildFragmentManager().findFragmentByTag(TabletFinishSprintScanFragment.TAG);
        // Each package code is followed by its tag: 9001 with TAG-A1, then 9002 with TAG-A2.
        for (String code : new String[]{"SD100001-9001", "TAG-A1", "SD100002-9002", "TAG-A2"}) {
            CameraFrames.scan(scan, code);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scanner's pause between codes
        }

        // All pickups scanned: the logs are saved and sent, and the list is shown again.
        DriverSession.waitFor(() -> DriverSession.serverRecords("tracking_logs").size() == 2);
        String[] tags = {"TAG-A1", "TAG-A2"};
        for (int i = 0; i < 2; i++) {
            JsonObject log = DriverSession.serverRecords("tracking_logs").get(i).getAsJsonObject();
            // Package ids are 9001+i, so 9001 then 9002, compared as text through Long.toString.
            assertEquals(Long.toString(9001 + i), log.get("package_id").getAsString());
            assertEquals("PICKED_UP", log.get("package_tracking_log_type_code").getAsString());
            assertEquals(tags[i], log.get("rfid_tag_code").getAsString());
        }
        // After the last scan, the list fragment is back in mainContent without any finish button
        // being pressed.
        assertTrue(top(screen) instanceof TabletGuidedUISprintListFragment);
    }

    /** Load list 3003 (van 102): at S1, package 9006 is delivered and package 9007 picked up. */
    @Test
    public void aStopWithADeliveryAndAPickupSavesBoth() throws Exception {
        // Van 102 makes the list screen show load list 3003, which has three rows.
        AppData.getInstance().setVehicle_id(102L);
        PackageTrackingLogModel pickedUp = new PackageTrackingLogModel(); // 9006 was picked up at P4 before
        pickedUp.package_id = 9006L;
        pickedUp.sprint_id = 505L;
        pickedUp.package_tracking_log_type_id = 5L;
        pickedUp.device_time = Long.toString(System.currentTimeMillis());
        // The earlier pickup is saved in the local database and sent by TrackingLogService;
        // waiting for it makes it the server's first tracking log, so the delivery and pickup
        // below land at indexes 1 and 2.
        SprintDriveDb.getInstance(app).saveTrackingLog(7L, pickedUp);
        TrackingLogService.getInstance(app).execute("test");
        DriverSession.waitFor(() -> DriverSession.serverRecords("tracking_logs").size() == 1);

        TabletGuidedUISprintListActivity screen = Robolectric.buildActivity(TabletGuidedUISprintListActivity.class).setup().get();
        Fragment finish = finishFirstStop(screen, 3);
        // Scanning the delivered package 9006 opens the delivery notes dialog in the finish
        // fragment's child manager.
        CameraFrames.scan(finish.getChildFragmentManager().findFragmentByTag(TabletFinishSprintScanFragment.TAG), "SD100006-9006");
        DriverSession.waitFor(() -> finish.getChildFragmentManager().findFragmentByTag(TabletGuidedUIDeliveryNotesDialog.TAG) != null);
        View notes = finish.getChildFragmentManager().findFragmentByTag(TabletGuidedUIDeliveryNotesDialog.TAG).getView();
        ((ListView) notes.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        notes.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the switch to the pickups
        // Package 9007 is followed by its tag TAG-B1, and the scan fragment is looked up again for
        // each code rather than kept.
        for (String code : new String[]{"SD100007-9007", "TAG-B1"}) {
            CameraFrames.scan(finish.getChildFragmentManager().findFragmentByTag(TabletFinishSprintScanFragment.TAG), code);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scanner's pause between codes
        }

        // Three logs in order: the earlier pickup of 9006 at index 0, then 9006 DELIVERED with the
        // chosen note, then 9007 PICKED_UP with TAG-B1.
        DriverSession.waitFor(() -> DriverSession.serverRecords("tracking_logs").size() == 3);
        JsonObject delivered = DriverSession.serverRecords("tracking_logs").get(1).getAsJsonObject();
        assertEquals("9006", delivered.get("package_id").getAsString());
        assertEquals("DELIVERED", delivered.get("package_tracking_log_type_code").getAsString());
        assertEquals("Handed to recipient", delivered.get("notes").getAsString());
        JsonObject picked = DriverSession.serverRecords("tracking_logs").get(2).getAsJsonObject();
        assertEquals("9007", picked.get("package_id").getAsString());
        assertEquals("PICKED_UP", picked.get("package_tracking_log_type_code").getAsString());
        assertEquals("TAG-B1", picked.get("rfid_tag_code").getAsString());
    }

    @Test
    public void grabbedOfferOpensItsSprintListOnTheOfferScreen() throws Exception {
        TabletGuidedUIMainActivity main = Robolectric.buildActivity(TabletGuidedUIMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Makes the server offer load list 3002; nextScreen returns the intent the main activity
        // starts in response.
        DriverSession.offer("3002");
        Intent next = DriverSession.nextScreen(main);
        assertEquals(TabletGuidedUIOfferLoadActivity.class.getName(), next.getComponent().getClassName());
        TabletGuidedUIOfferLoadActivity screen = Robolectric.buildActivity(TabletGuidedUIOfferLoadActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabletGuidedUIOfferLoadListFragment) top(screen)).onPressGrab(0);

        // onPressGrab(0) grabs the first offer, and the wait ends when the sprint list fragment
        // replaces the offer list in the same activity.
        DriverSession.waitFor(() -> top(screen) instanceof TabletGuidedUISprintListFragment);
        // The grabbed list becomes the session's load list, and it shows two rows.
        assertEquals(Long.valueOf(3002), AppData.getInstance().getVehicle_load_list_id());
        ListView list = (ListView) top(screen).getView().findViewById(R.id.listView);
        DriverSession.waitFor(() -> list.getAdapter().getCount() == 2);
        // Every accepted load list the server recorded must be 3002.
        for (JsonElement accepted : DriverSession.serverRecords("accepted_load_lists")) {
            assertEquals("3002", accepted.getAsJsonObject().get("vehicle_load_list_id").getAsString());
        }
    }

    /** The offer screen's details, asked for and answered while the screen is paused, are shown. */
    @Test
    public void offerDetailsAnsweredWhilePausedAreShown() throws Exception {
        TabletGuidedUIMainActivity main = Robolectric.buildActivity(TabletGuidedUIMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DriverSession.offer("3002");
        // setup().pause() leaves the offer screen paused before its details reply arrives.
        ActivityController<TabletGuidedUIOfferLoadActivity> screen =
                Robolectric.buildActivity(TabletGuidedUIOfferLoadActivity.class, DriverSession.nextScreen(main)).setup().pause();
        ListView details = (ListView) screen.get().findViewById(R.id.llDetailsPanel).findViewById(R.id.listView);
        // The wait ends once the details list has an adapter with one row while the screen is
        // still paused.
        DriverSession.waitFor(() -> details.getAdapter() != null && details.getAdapter().getCount() == 1);
        // After resume the single row is still there.
        screen.resume();
        assertEquals(1, details.getAdapter().getCount());
    }

    /** Waits for the sprint list to show its rows, presses the first row's "finish" and returns the guided finish screen. */
    private static Fragment finishFirstStop(TabletGuidedUISprintListActivity screen, int rows) throws Exception {
        DriverSession.waitFor(() -> top(screen) instanceof TabletGuidedUISprintListFragment);
        ListView list = (ListView) top(screen).getView().findViewById(R.id.listView);
        DriverSession.waitFor(() -> list.getAdapter().getCount() == rows);
        // Idles so the row views are laid out before getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.finish).performClick();
        DriverSession.waitFor(() -> top(screen) instanceof TabletGuidedUIFinishSprintFragment);
        // Idles again, so the finish fragment's child fragments exist before callers look them up.
        shadowOf(Looper.getMainLooper()).idle();
        return top(screen);
    }

    /**
     * Takes the support FragmentActivity, so it works for any of the guided screens; it returns
     * the fragment that fills mainContent.
     */
    private static Fragment top(android.support.v4.app.FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }
}
