/*
 * Runs express pickup end to end against the local server that DriverSession starts before each
 * test and stops after it. It covers two shells. In the classic main activity, camera frames built
 * by CameraFrames are handed straight to the screen's barcode detector. In the guided activity,
 * codes are typed into EditTexts as an external scanner would enter them. Results are checked from
 * what the server recorded (tracking logs, load list fields), from the toasts shown, and from the
 * fragments present afterwards.
 */
package com.lantetor.sprintdrive.views.phone;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.views.dialogs.ProgressDialog;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIExpressPickupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Express pickup: a tracking id is looked up (express_pickup), the sprint tag is sent with
 * PICKED_UP, and the package's load list can then be assigned (set_load_list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExpressPickupTest {
    private Context context;

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        context = RuntimeEnvironment.getApplication();
        DriverSession.logIn(context);
        // Keeping the sprint tag step on is what makes a second code (the tag) necessary after the
        // tracking id in both tests.
        AppSettingsModel.getInstance(context).setSkipRfidTag(false);
        // Gives every media data source a 100 ms duration with no preparation delay, so any sound
        // a scan screen plays can be prepared under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    /** Classic phone, EXPRESS_PICKUP tab, camera: SD100005 is on the unassigned offer list 3002. */
    @Test
    public void cameraScansTrackingIdAndTagThenAssignsTheLoadList() throws Exception {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        // Selecting the menu item only queues the fragment transaction, so the looper is idled
        // before the screen is read from mainContent.
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(R.id.nav_express_pickup));
        shadowOf(Looper.getMainLooper()).idle();
        // Kept as a plain Object because CameraFrames reaches the fragment's barcodeDetector field
        // by reflection and needs no screen type.
        Object screen = main.getSupportFragmentManager().findFragmentById(R.id.mainContent);

        CameraFrames.scan(screen, "SD100005");
        TextView tvLoadListIdValue = (TextView) main.findViewById(R.id.tvLoadListIdValue);
        // The lookup answer arrives asynchronously, so the test polls until the load list id field
        // shows 3002, the offer list that SD100005 belongs to.
        DriverSession.waitFor(() -> "3002".equals(tvLoadListIdValue.getText().toString()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scanner's pause between codes
        CameraFrames.scan(screen, "TAG77");
        DriverSession.waitFor(() -> main.getString(R.string.dialog_message_pickup_success).equals(ShadowToast.getTextOfLatestToast()));
        // The pickup succeeded only if the newest server log carries package 9005, the PICKED_UP
        // type and the scanned tag.
        JsonObject log = lastTrackingLog();
        assertEquals("9005", log.get("package_id").getAsString());
        assertEquals("PICKED_UP", log.get("package_tracking_log_type_code").getAsString());
        assertEquals("TAG77", log.get("rfid_tag_code").getAsString());

        Button btnAssignLoad = (Button) main.findViewById(R.id.btnAssignLoad);
        // The button label is the string resource followed by a space and the list id.
        assertEquals(main.getString(R.string.button_assign_load) + " 3002", btnAssignLoad.getText().toString());
        btnAssignLoad.performClick();
        // The assignment is confirmed first locally, then by reading the server's copy of list
        // 3002, which must now hold driver 7 and vehicle 101.
        DriverSession.waitFor(() -> Long.valueOf(3002).equals(AppStateUtils.getVehicle_load_list_id(main)));
        JsonObject list = DriverSession.serverLoadList("3002");
        assertEquals(7, list.get("driver_id").getAsInt());
        assertEquals(101, list.get("vehicle_id").getAsInt());
    }

    /** Guided phone, external scanner: a pickup the server can't be reached for ends its progress. */
    @Test
    public void externalScannerPickupThatFailsShowsTheErrorAndEndsTheProgress() throws Exception {
        // With the built-in scanner off, the guided screen takes codes typed into etTrackingId and
        // etSprintTag.
        AppSettingsModel.getInstance(context).setUseBuiltInScanner(false);
        PhoneGuidedUIExpressPickupActivity screen = Robolectric.buildActivity(PhoneGuidedUIExpressPickupActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etTrackingId)).setText("SD100005");
        screen.findViewById(R.id.btnNext).performClick();
        // The tag field only appears once the tracking id lookup has been answered, so the server
        // must still be running up to this point.
        DriverSession.waitFor(() -> screen.findViewById(R.id.etSprintTag) != null);

        // The server is stopped only here, so only the PICKED_UP request fails.
        DriverSession.stopServer();
        ((EditText) screen.findViewById(R.id.etSprintTag)).setText("TAG77");
        screen.findViewById(R.id.btnNextPackage).performClick();
        DriverSession.waitFor(() -> screen.getString(R.string.error_message_default).equals(ShadowToast.getTextOfLatestToast()));
        // Idling after the toast lets the queued dismissal of the progress dialog run before the
        // absence check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));
    }

    /**
     * Walks the whole array and keeps the final element, so with no records last stays null and
     * getAsJsonObject throws a NullPointerException.
     */
    private static JsonObject lastTrackingLog() throws Exception {
        JsonElement last = null;
        for (JsonElement log : DriverSession.serverRecords("tracking_logs")) last = log;
        return last.getAsJsonObject();
    }
}
