/*
 * Drives the classic tablet main activity at a large landscape size against a test server. Each
 * test starts logged in with the vehicle checklist done, tabbed mode off, the RFID tag step kept
 * on, the camera permission granted and a media info provider installed for Robolectric's
 * MediaPlayer shadow. Tests reach screens through the drawer or the dashboard grid, then inspect
 * whichever fragment fills R.id.mainContent, via top(). Afterwards they check the server's
 * records: clock and vehicle events, tracking logs and load list 3001's stop order. The main and
 * controller fields are set by a test or by openSprintList and read by the helpers, so one of
 * those must run before top(), grid(), tile() or tapTile().
 */
package com.lantetor.sprintdrive.views.tablet;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.CameraFrames;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletEditSprintDialog;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletFinishSprintFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletFinishSprintScanFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletProfileFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletSprintListFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletVehicleChecklistFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletVehicleInputFragment;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletEditSprintDialogAdapter;
import com.woxthebox.draglistview.DragListView;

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
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classic tablet shell's own screens against the replacement server: the dashboard grid,
 * the sprint list with its details pane and the finish screen's scan panel, the edit dialog's
 * auto-sort and the profile without a van.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class TabletClassicJobsTest {
    private Application app;
    /**
     * The activity that top() reads from; finishScreenSurvivesRecreation replaces it with the
     * recreated instance.
     */
    private TabletMainActivity main;
    /**
     * Set only when openSprintList builds the activity, which is the only path that can recreate
     * it.
     */
    private ActivityController<TabletMainActivity> controller;

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        AppData.getInstance().setVehicleChecklistDone(true);
        AppSettingsModel.getInstance(app).setUiModeTabbed(false);
        // Keeping the RFID tag step is why each package code below is followed by a tag code in
        // the scans.
        AppSettingsModel.getInstance(app).setSkipRfidTag(false);
        // Granted up front, so screens that use the camera open without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every MediaPlayer data source gets a 100 ms duration and no preparation delay, so the
        // sounds the screens play can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // Clears the location set by editDialogShowsTheAutoSortedOrder, so it does not carry into
        // later tests through the AppData singleton.
        AppData.getInstance().setCurrentLocation(null);
        DriverSession.stopServer();
    }

    /** Clocked out without a van: the grid's clock tile clocks in, its vehicle tile checks van 101 out through the checklist. */
    @Test
    public void dashboardClocksInAndChecksTheVanOut() throws Exception {
        AppData.getInstance().setIs_clocked_in(false);
        AppData.getInstance().setVehicle_id(null);
        main = Robolectric.buildActivity(TabletMainActivity.class).setup().get();
        idle();
        // Tile 0 is the clock tile; once the server records the clock-in, its label becomes clock
        // out.
        tapTile(0);
        DriverSession.waitFor(() -> AppData.getInstance().is_clocked_in());
        idle();
        assertEquals(main.getString(R.string.label_dashboard_clock_out), tile(0));

        // Tile 2 is the vehicle tile, and it puts the vehicle input fragment into mainContent.
        tapTile(2);
        Fragment input = top();
        assertTrue(input instanceof TabletVehicleInputFragment);
        ((EditText) input.getView().findViewById(R.id.etVehicleId)).setText("101");
        ((EditText) input.getView().findViewById(R.id.etMileage)).setText("1200");
        input.getView().findViewById(R.id.btnDone).performClick();
        // Done sends the check-out, and the wait ends when the checklist fragment replaces the
        // input.
        DriverSession.waitFor(() -> top() instanceof TabletVehicleChecklistFragment);
        idle();
        ListView checklist = (ListView) top().getView().findViewById(R.id.listView);
        // Ticks every checklist row by position before Done.
        for (int i = 0; i < checklist.getAdapter().getCount(); i++) checklist.performItemClick(null, i, 0);
        top().getView().findViewById(R.id.btnDone).performClick();
        idle();
        // With the checklist done, tile 2 now offers check-in.
        assertEquals(main.getString(R.string.label_dashboard_title_check_in), tile(2));

        // The first clock event is the clock-in, and the first vehicle event is van 101's
        // check-out at mileage 1200, with both values compared as strings.
        assertEquals("clock_in", DriverSession.serverRecords("clock_events").get(0).getAsJsonObject().get("action").getAsString());
        JsonObject checkOut = DriverSession.serverRecords("vehicle_events").get(0).getAsJsonObject();
        assertEquals("check_out_vehicle", checkOut.get("action").getAsString());
        assertEquals("101", checkOut.get("vehicle_id").getAsString());
        assertEquals("1200", checkOut.get("mileage").getAsString());
    }

    /** The details pane follows the selected row; the first stop's pickups are scanned in the finish screen's panel and sent. */
    @Test
    public void detailsPaneFollowsTheRowAndThePickupIsScannedAndSent() throws Exception {
        ListView list = openSprintList();
        // Both views sit in the sprint list fragment's details pane and are reused as the
        // selection changes, so their text is polled rather than read once.
        TextView tvTrackingID = (TextView) top().getView().findViewById(R.id.tvTrackingIDValue);
        TextView tvTo = (TextView) top().getView().findViewById(R.id.tvTo);
        // Row 0 is selected on open; waiting for its recipient name covers the time the pane takes
        // to fill.
        DriverSession.waitFor(() -> "Ana Lopez".equals(tvTo.getText().toString()));
        assertEquals("SD100001", tvTrackingID.getText().toString());
        // Selecting row 1 switches the pane to tracking id SD100002.
        list.performItemClick(list.getChildAt(1), 1, 0);
        DriverSession.waitFor(() -> "SD100002".equals(tvTrackingID.getText().toString()));

        // Row 0 is selected again before its finish button is pressed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        list.getChildAt(0).findViewById(R.id.finish).performClick();
        idle();
        TabletFinishSprintFragment finish = (TabletFinishSprintFragment) top();
        // The scan panel lives in the finish fragment's child fragment manager, not in the
        // activity's.
        Fragment scan = finish.getChildFragmentManager().findFragmentByTag(TabletFinishSprintScanFragment.TAG);
        // Codes alternate between a package code and the tag paired with it: 9001 with TAG-A1,
        // then 9002 with TAG-A2, matching the asserts below.
        for (String code : new String[]{"SD100001-9001", "TAG-A1", "SD100002-9002", "TAG-A2"}) {
            CameraFrames.scan(scan, code);
            idleFor(1600); // the panel takes no new code for 1.5 s
        }
        // Finish sends the pickups, and the wait ends when the server holds both tracking logs.
        finish.getView().findViewById(R.id.btnFinish).performClick();
        idle();
        DriverSession.waitFor(() -> DriverSession.serverRecords("tracking_logs").size() == 2);
        // Log i is package "900"+(i+1) in scan order: i=0 gives 9001 with TAG-A1 and i=1 gives
        // 9002 with TAG-A2, both PICKED_UP.
        for (int i = 0; i < 2; i++) {
            JsonObject log = DriverSession.serverRecords("tracking_logs").get(i).getAsJsonObject();
            assertEquals("900" + (i + 1), log.get("package_id").getAsString());
            assertEquals("PICKED_UP", log.get("package_tracking_log_type_code").getAsString());
            assertEquals("TAG-A" + (i + 1), log.get("rfid_tag_code").getAsString());
        }
    }

    /** Recreated while the finish screen shows (rotation): the restored screen builds its groups, and the list opens. */
    @Test
    public void finishScreenSurvivesRecreation() throws Exception {
        openSprintList().getChildAt(0).findViewById(R.id.finish).performClick();
        idle();
        assertTrue(top() instanceof TabletFinishSprintFragment);
        // main is pointed at the recreated activity before top() reads it; the test passes when
        // the sprint list fragment returns to mainContent.
        main = controller.recreate().get();
        DriverSession.waitFor(() -> top() instanceof TabletSprintListFragment);
    }

    /** The row's "delete" opens the edit dialog; its auto-sort is saved and the dialog shows the saved order. */
    @Test
    public void editDialogShowsTheAutoSortedOrder() throws Exception {
        ListView list = openSprintList();
        // The row's delete button opens TabletEditSprintDialog in the sprint list fragment's child
        // fragment manager.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        idle();
        TabletEditSprintDialog dialog = (TabletEditSprintDialog) top().getChildFragmentManager()
                .findFragmentByTag(TabletEditSprintDialog.TAG);
        // The DragListView's RecyclerView adapter holds the order the dialog shows; its packages
        // are compared as stop strings.
        TabletEditSprintDialogAdapter adapter = (TabletEditSprintDialogAdapter)
                ((DragListView) dialog.getView().findViewById(R.id.listView)).getRecyclerView().getAdapter();
        // The server's order before sorting, which the later waits compare against.
        List<String> before = serverStops();
        // Opened while a background sync rewrites the stored list, the dialog may load it empty:
        // Reset loads it again.
        DriverSession.waitFor(() -> {
            dialog.getView().findViewById(R.id.btnReset).performClick();
            return before.equals(stops(adapter.getPackages()));
        });

        // At P4's pickup address, 9004's pickup comes first.
        Location here = new Location("test");
        here.setLatitude(47.6060);
        here.setLongitude(-122.3370);
        // Stored in AppData as the position the sort starts from; tearDown clears it again.
        AppData.getInstance().setCurrentLocation(here);
        dialog.getView().findViewById(R.id.btnSort).performClick();
        // The waits run in order: first the server's order must change from before, then the
        // dialog must show the server's new order. The final assert confirms that the shown order
        // differs from before.
        DriverSession.waitFor(() -> !serverStops().equals(before));
        DriverSession.waitFor(() -> stops(adapter.getPackages()).equals(serverStops()));
        assertNotEquals(before, stops(adapter.getPackages()));
    }

    /** After login, with no van checked out: the drawer's Profile shows the driver and hides the vehicle block. */
    @Test
    public void profileWithoutAVanHidesTheVehicle() {
        // Clears the van profile, so the profile screen has no vehicle to show.
        AppData.getInstance().setVehicle_profile(null);
        main = Robolectric.buildActivity(TabletMainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nvMainMenu)).getMenu().findItem(R.id.nav_profile));
        idle();
        assertTrue(top() instanceof TabletProfileFragment);
        assertEquals("Dana Driver", ((TextView) top().getView().findViewById(R.id.tvDriverName)).getText().toString());
        // The vehicle block must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, top().getView().findViewById(R.id.llProfileVehicle).getVisibility());
    }

    /**
     * Builds the activity through a kept controller, opens Sprints from the drawer and waits for
     * the list fragment. It then waits for all 8 rows and at least one laid-out row view, so
     * getChildAt(0) is non-null.
     */
    private ListView openSprintList() throws Exception {
        controller = Robolectric.buildActivity(TabletMainActivity.class).setup();
        main = controller.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nvMainMenu)).getMenu().findItem(R.id.nav_sprints));
        DriverSession.waitFor(() -> top() instanceof TabletSprintListFragment);
        ListView list = (ListView) top().getView().findViewById(R.id.listView);
        DriverSession.waitFor(() -> list.getAdapter().getCount() == 8 && list.getChildCount() > 0);
        return list;
    }

    private static List<String> stops(List<PackageDataModel> packs) {
        List<String> stops = new ArrayList<>();
        // Each package becomes its id, a space and its action type, the same format serverStops
        // builds, so the two lists compare by order and action.
        for (PackageDataModel p : packs) stops.add(p.package_id + " " + p.action_type);
        return stops;
    }

    /** The stops of load list 3001 as the server holds them. */
    private static List<String> serverStops() throws Exception {
        List<String> stops = new ArrayList<>();
        for (JsonElement c : DriverSession.serverLoadList("3001").getAsJsonArray("contents")) {
            // package_id is read as a long, so its text matches the model id formatted in stops().
            stops.add(c.getAsJsonObject().get("package_id").getAsLong() + " " + c.getAsJsonObject().get("action_type").getAsString());
        }
        return stops;
    }

    /**
     * Whatever fragment fills mainContent in main right now; it changes as screens are opened.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Valid only while the dashboard is the fragment in mainContent.
     */
    private GridView grid() {
        return (GridView) top().getView().findViewById(R.id.gridView);
    }

    private String tile(int position) {
        return ((TextView) grid().getChildAt(position).findViewById(R.id.tvDashboardItemText)).getText().toString();
    }

    private void tapTile(int position) {
        // Clicks by position, passing the tile's own view, then idles so the work the click posts
        // to the main looper has run.
        grid().performItemClick(grid().getChildAt(position), position, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs the delayed tasks that fall
        // due, such as the scan panel's pause between codes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
