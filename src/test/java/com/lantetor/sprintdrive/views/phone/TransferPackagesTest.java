/*
 * Walks a package transfer on the classic phone against the DriverSession test server. The sprints
 * tab syncs the load list, and the create-list flow scans two packages from camera frames and
 * saves them to a new list. The grab flow then scans the preview's QR bitmap to take that list
 * over. Work finished off the main thread is awaited with DriverSession.waitFor, while posted UI
 * work is drained by idling the main looper. Server state is read back with serverLoadList and
 * reduced to package id strings by packageIds.
 */
package com.lantetor.sprintdrive.views.phone;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneTransferPackagesLoadIDPreviewFragment;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * Transfer packages on the classic phone's TRANSFER_PACKAGES tab: scanned packages of the synced
 * load list go to a new list (transfer_load_list_packages_nd_v2) shown by id and QR code, and
 * scanning that QR code on Grab assigns the list (set_load_list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransferPackagesTest {

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        AppData.getInstance().setVehicleChecklistDone(true);
        // Robolectric's media player shadow needs media info for each data source. This provider
        // answers every source with a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void scannedPackagesMoveToANewListThatGrabAssigns() throws Exception {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(R.id.nav_sprints)); // syncs load list 3001
        // The tab loads in the background, so the test polls until the shared SprintListViewData
        // holds eight packages.
        DriverSession.waitFor(() -> SprintListViewData.getInstance(main).getPackages().size() == 8);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(R.id.nav_transfer_packages));
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.rlTransferPackagesCreateList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DriverSession.waitFor(() -> SprintListViewData.getInstance(main).getPackages().size() == 8); // the scanner's reload
        Fragment scanner = top(main);
        CameraFrames.scan(scanner, "SD100002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scanner's pause between codes
        CameraFrames.scan(scanner, "SD100003");
        shadowOf(Looper.getMainLooper()).idle();
        // Two scans are expected to produce two rows in the scanner's list.
        assertEquals(2, ((ListView) scanner.getView().findViewById(R.id.listView)).getAdapter().getCount());
        scanner.getView().findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        top(main).getView().findViewById(R.id.btnUseCurrent).performClick();
        // Saving to a new list finishes off the main thread; the preview fragment taking over
        // mainContent marks the end.
        DriverSession.waitFor(() -> top(main) instanceof PhoneTransferPackagesLoadIDPreviewFragment);
        shadowOf(Looper.getMainLooper()).idle();

        View preview = top(main).getView();
        String id = ((TextView) preview.findViewById(R.id.tvLoadListId)).getText().toString();
        // Each scanned package appears twice in the new list's contents, in scan order.
        assertEquals("[9002, 9002, 9003, 9003]", packageIds(DriverSession.serverLoadList(id)));
        // Captured now because Done removes the preview from mainContent, and its QR bitmap is
        // still needed for the grab scan.
        ImageView ivLoadListID = (ImageView) preview.findViewById(R.id.ivLoadListID);
        preview.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.rlTransferPackagesGrab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment grab = top(main);
        // Feeds the rendered QR image to the grab scanner, so the list id must survive encoding
        // into the code and decoding from it.
        CameraFrames.scan(grab, ((BitmapDrawable) ivLoadListID.getDrawable()).getBitmap());
        shadowOf(Looper.getMainLooper()).idle();
        Button btnDone = (Button) grab.getView().findViewById(R.id.btnDone);
        // The Done button's label is expected to end with the list id decoded from the QR code.
        assertEquals(main.getString(R.string.button_grab_load) + " " + id, btnDone.getText().toString());
        btnDone.performClick();
        // Grab counts as finished once the stored vehicle load list id equals the new list's id
        // parsed as a Long.
        DriverSession.waitFor(() -> Long.valueOf(id).equals(AppStateUtils.getVehicle_load_list_id(main)));
        JsonObject transferred = DriverSession.serverLoadList(id);
        assertEquals(7, transferred.get("driver_id").getAsInt());
        assertEquals(101, transferred.get("vehicle_id").getAsInt());
        // Worked count: the synced list had eight entries, two each for 9001 to 9004. Moving 9002
        // and 9003 leaves four, those of 9001 and 9004.
        assertEquals("[9001, 9004, 9001, 9004]", packageIds(DriverSession.serverLoadList("3001")));
    }

    /**
     * Returns the fragment currently in mainContent, looked up fresh on each call because each
     * step replaces it.
     */
    private static Fragment top(PhoneMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Joins the package_id of each element of contents into a bracketed, comma-separated string,
     * so one string compares both the ids and their order. An empty contents array gives "[]".
     */
    private static String packageIds(JsonObject list) {
        StringBuilder ids = new StringBuilder();
        for (JsonElement stop : list.getAsJsonArray("contents")) {
            ids.append(ids.length() > 0 ? ", " : "").append(stop.getAsJsonObject().get("package_id").getAsString());
        }
        return "[" + ids + "]";
    }
}
