/*
 * Each test logs a driver in against a fresh server from DriverSession and works the classic
 * PhoneMainActivity through its screens. Helpers click rows and panel buttons, read the fragment
 * in R.id.mainContent and advance Robolectric's main looper. Barcodes reach the scan screens as QR
 * codes drawn into camera preview frames. Results are checked in the server's tracking_logs,
 * images and load_lists records rather than in the UI. The field main is set by openSprintList,
 * which must run before top() is used. One test calls the sync manager's private Retrofit callback
 * directly instead of going through the network.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CompleteLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.CompleteLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ICompleteLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finishing a stop in the classic phone shell: from the sprint list's "finish", through the
 * scan screens (barcodes fed as camera frames into the vision stand-in), add-ons and the tracking
 * log service, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinishStopTest {
    private Application app;
    /**
     * Set by openSprintList; top() reads the shown fragment from it.
     */
    private PhoneMainActivity main;

    @Before
    public void logIn() throws Exception {
        // A server per test: the first one completes load list 3001.
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        AppData.getInstance().setVehicleChecklistDone(true);
        // The scan screens open the camera, which needs this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Gives any sound the app loads a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void aPickupAndItsDeliveryAreScannedSentAndCompleteTheList() throws Exception {
        // Sprints 502 and 503 were finished before: their logs are queued and sent first.
        TrackingLogService service = startedLogService();
        for (long packageId : new long[]{9003L, 9004L}) {
            // Package 9003 maps to sprint 502 and 9004 to 503; each package gets a log of type 5
            // and one of type 3, four logs in all, which waitForLogs(4) waits for.
            queueLog(packageId, 502L + packageId - 9003L, 5L);
            queueLog(packageId, 502L + packageId - 9003L, 3L);
        }
        service.execute("test");
        waitForLogs(4);

        ListView list = openSprintList();
        // Four of the eight rows remain once the two finished sprints are gone.
        DriverSession.waitFor(() -> list.getAdapter().getCount() == 4);
        // The first stop is a pickup: before it, the driver confirms leaving the warehouse.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Waiting for the stored setting shows that the dialog answer took effect.
        DriverSession.waitFor(() -> AppSettingsModel.getInstance(app).hasLeftWarehouse());
        // Sprint tags are scanned, not skipped.
        AppSettingsModel.getInstance(app).setSkipRfidTag(false);

        // Pickup at P1: packages 9001 and 9002, each scanned with its sprint tag.
        standAt("47.6035", "-122.3355");
        // Standing at the stop, pressFinish lands on the finish screen itself, unlike the far-away
        // test, which gets the comparison screen.
        PhoneFinishSprintFragment finish = (PhoneFinishSprintFragment) pressFinish(list, 0);
        press(finish, R.id.llScan);
        Fragment scanPickup = top();
        assertTrue(scanPickup instanceof PhoneFinishSprintScanPickupFragment);
        startCamera(scanPickup);
        // Each package code is followed by its sprint tag, which later appears as rfid_tag_code on
        // that package's PICKED_UP log.
        scan(scanPickup, "SD100001-9001");
        scan(scanPickup, "TAG-A1");
        scan(scanPickup, "SD100002-9002");
        scan(scanPickup, "TAG-A2");
        // Lets the scan screen's delayed work run so it hands back to the finish screen.
        idleFor(1500);
        assertTrue(top() instanceof PhoneFinishSprintFragment);
        finish.getView().findViewById(R.id.btnFinish).performClick();
        assertEquals("TAG-A1", waitForLog(9001L, "PICKED_UP").get("rfid_tag_code").getAsString());
        assertEquals("TAG-A2", waitForLog(9002L, "PICKED_UP").get("rfid_tag_code").getAsString());

        // Delivery at D1: both packages scanned, then the signature their add-on asks for.
        // The list sync waits while a log is still stored unsent.
        DriverSession.waitFor(() -> SprintDriveDb.getInstance(app)
                .getOldestTrackingLog(AppData.getInstance().getUserData().driver_id) == null);
        // The refresh item reloads the list; the wait needs two rows, with the first already
        // picked up.
        shadowOf(main).clickMenuItem(R.id.ab_menu_sprint_list_refresh);
        DriverSession.waitFor(() -> list.getAdapter().getCount() == 2
                && PackageDataUtil.isPickedUp((PackageDataModel) list.getAdapter().getItem(0)));
        idle();
        standAt("47.6120", "-122.3310");
        finish = (PhoneFinishSprintFragment) pressFinish(list, 0);
        press(finish, R.id.llScan);
        Fragment scanDelivery = top();
        assertTrue(scanDelivery instanceof PhoneFinishSprintScanDeliveryFragment);
        startCamera(scanDelivery);
        scan(scanDelivery, "SD100001-9001");
        scan(scanDelivery, "SD100002-9002");
        idleFor(1500);
        Fragment addons = top();
        assertTrue(addons instanceof PhoneAddonsFragment);
        // After both delivery scans the add-ons screen opens, and its signature row leads to the
        // signature input.
        addons.getView().findViewById(R.id.llSignature).performClick();
        idle();
        Fragment signature = top();
        assertTrue(signature instanceof PhoneSignatureInputFragment);
        sign(signature.getView().findViewById(R.id.signatureView));
        signature.getView().findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(top() instanceof PhoneAddonsFragment);
        // Done on the add-ons screen returns to the finish screen, where Finish sends the
        // delivery.
        top().getView().findViewById(R.id.btnDone).performClick();
        idle();
        assertTrue(top() instanceof PhoneFinishSprintFragment);
        top().getView().findViewById(R.id.btnFinish).performClick();
        idle();

        waitForLog(9001L, "DELIVERED");
        waitForLog(9002L, "DELIVERED");
        // Two image records must reach the server before the list's status is checked.
        DriverSession.waitFor(() -> DriverSession.serverRecords("images").size() == 2);
        DriverSession.waitFor(() -> "completed".equals(loadList(3001L).get("status").getAsString()));
    }

    @Test
    public void tooFarFromTheStopAsksForTheValidationCodeTheServerIssued() throws Exception {
        ListView list = openSprintList();
        DriverSession.waitFor(() -> list.getAdapter().getCount() == 8);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        DriverSession.waitFor(() -> AppSettingsModel.getInstance(app).hasLeftWarehouse());

        // At HQ, about 300 m from pickup P1.
        standAt("47.6010", "-122.3340");
        // About 300 m from P1, pressFinish lands on the distance comparison screen instead of the
        // finish screen.
        Fragment comparison = pressFinish(list, 0);
        assertTrue(comparison instanceof PhoneDestinationComparisonFragment);
        comparison.getView().findViewById(R.id.btnProceed).performClick();
        DriverSession.waitFor(() -> top() instanceof PhoneDestValidationCodeFragment);
        String code;
        // Reads the code the server issued for package 9001 from its /state JSON under proximity,
        // 9001, proximity_code, at the address held in the sprintdrive.baseUrl property.
        try (InputStreamReader in = new InputStreamReader(new URL(System.getProperty("sprintdrive.baseUrl") + "/state").openStream(), "UTF-8")) {
            code = new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("proximity").getAsJsonObject("9001")
                    .get("proximity_code").getAsString();
        }

        Fragment validation = top();
        EditText etCode = (EditText) validation.getView().findViewById(R.id.etValidationCode);
        // Picks a code certain to differ: "1111" if the issued code is "0000", otherwise "0000".
        etCode.setText(code.equals("0000") ? "1111" : "0000");
        validation.getView().findViewById(R.id.btnNext).performClick();
        DriverSession.waitFor(() -> "The validation code is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the driver on the code screen.
        assertTrue(top() instanceof PhoneDestValidationCodeFragment);

        etCode.setText(code);
        validation.getView().findViewById(R.id.btnNext).performClick();
        DriverSession.waitFor(() -> top() instanceof PhoneFinishSprintFragment);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCompleteRequestTheServerRefusesIsReportedAsFailed() throws Exception {
        // A one-element array lets the anonymous callback record the outcome that the test reads.
        final String[] outcome = new String[1];
        CompleteLoadListSyncManager manager = new CompleteLoadListSyncManager(app, new ICompleteLoadListSyncManagerCallback() {
            public void showMessage(String message) { }
            public void onCompleteLoadListSyncOk() { outcome[0] = "ok"; }
            public void onCompleteLoadListSyncFailed(String error_message) { outcome[0] = error_message; }
        });
        // A successful HTTP reply whose body reports failure; it is passed with a null call to the
        // manager's private completeLoadListCb, so no request is made.
        CompleteLoadListResponse refused = new CompleteLoadListResponse();
        refused.result = "failure";
        refused.error_message = "Load list 3001 is not closed.";
        ((retrofit2.Callback<CompleteLoadListResponse>) field(manager, "completeLoadListCb"))
                .onResponse(null, retrofit2.Response.success(refused));
        DriverSession.waitFor(() -> outcome[0] != null);
        assertEquals("Load list 3001 is not closed.", outcome[0]);
    }

    /** The service as the app starts it; its timer's first, immediate check finds the queue empty. */
    private TrackingLogService startedLogService() throws InterruptedException {
        // getInstance starts the service, and the one-second sleep lets its first check finish
        // before logs are queued.
        TrackingLogService service = TrackingLogService.getInstance(app);
        Thread.sleep(1000);
        return service;
    }

    private void queueLog(long packageId, long sprintId, long typeId) {
        PackageTrackingLogModel log = new PackageTrackingLogModel();
        log.package_id = packageId;
        log.sprint_id = sprintId;
        log.package_tracking_log_type_id = typeId;
        log.latitude = "47.6";
        log.longitude = "-122.33";
        log.device_time = Long.toString(System.currentTimeMillis());
        // Stored under the logged-in driver's id, the same key that getOldestTrackingLog is
        // queried with later.
        SprintDriveDb.getInstance(app).saveTrackingLog(AppData.getInstance().getUserData().driver_id, log);
    }

    private static void waitForLogs(int count) throws Exception {
        // Waits for at least count records, not exactly count.
        DriverSession.waitFor(() -> DriverSession.serverRecords("tracking_logs").size() >= count);
    }

    private static JsonObject waitForLog(long packageId, String type) throws Exception {
        DriverSession.waitFor(() -> log(packageId, type) != null);
        return log(packageId, type);
    }

    /**
     * Compares package_id as a string together with package_tracking_log_type_code, and returns
     * the first match or null.
     */
    private static JsonObject log(long packageId, String type) throws Exception {
        for (JsonElement e : DriverSession.serverRecords("tracking_logs")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("package_id").getAsString().equals(Long.toString(packageId))
                    && o.get("package_tracking_log_type_code").getAsString().equals(type)) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject loadList(long id) throws Exception {
        for (JsonElement e : DriverSession.serverRecords("load_lists")) {
            if (e.getAsJsonObject().get("vehicle_load_list_id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * One stroke from (20,20) through (120,60) to (200,40) over 100 ms, all sharing down time t,
     * so the pad receives a down, a move and an up.
     */
    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    private ListView openSprintList() {
        main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        main.onNavigationItemSelected(
                ((android.support.design.widget.NavigationView) main.findViewById(R.id.nvMainMenu)).getMenu().findItem(R.id.nav_sprints));
        idle();
        return (ListView) top().getView().findViewById(R.id.listView);
    }

    private static void standAt(String latitude, String longitude) {
        Location here = new Location("test");
        here.setLatitude(Double.parseDouble(latitude));
        here.setLongitude(Double.parseDouble(longitude));
        AppData.getInstance().setCurrentLocation(here);
    }

    /** Selects the row, then presses "finish" in the menu the selected row shows. */
    private Fragment pressFinish(ListView list, int position) {
        // performItemClick selects the row, and idling lets it show its menu; getChildAt counts
        // visible children, so it matches the adapter position only while the list is scrolled to
        // the top.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
        list.getChildAt(position).findViewById(R.id.finish).performClick();
        idle();
        return top();
    }

    /** Presses a button of the finish screen's action panel (the active group's last row). */
    private void press(PhoneFinishSprintFragment finish, int id) {
        android.widget.ExpandableListView groups = (android.widget.ExpandableListView) finish.getView().findViewById(R.id.listView);
        View panel = groups.getChildAt(groups.getChildCount() - 1);
        panel.findViewById(id).performClick();
        idle();
    }

    private Fragment top() {
        // The fragment currently in the main content container, which the navigation and finish
        // flows replace.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static void answerLatestDialog(int button) throws Exception {
        // Requires the latest alert to be showing, so a dialog that was already dismissed is not
        // answered.
        DriverSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void startCamera(Fragment screen) {
        SurfaceView surface = (SurfaceView) screen.getView().findViewById(R.id.svCameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // Gives each surface callback a creation and a 640×480 change, so the screen can start its
        // camera; the loop runs over a copy in case a callback changes the list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
    }

    /** Shows the camera a QR code of the text: one NV21 preview frame into the vision stand-in. */
    private static void scan(Fragment screen, String text) throws Exception {
        // Reaches the screen's private cameraSource, then its private camera, by reflection.
        Camera camera = (Camera) field(field(screen, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR square is three quarters of the shorter preview side; for a 640×480 preview, side
        // is 360.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame holds width×height luma bytes followed by half as many chroma bytes;
        // 640×480 needs 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF makes the luma white; only the luma plane is written below, with 0 for each dark
        // module.
        Arrays.fill(frame, (byte) 0xFF);
        // Centres the code: for 640×480 and side 360, left is 140 and top is 60.
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The screen takes no new code for 1.5 s after one.
        idleFor(1600);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own runtime class, not
        // inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void idle() {
        // Runs every main-looper task due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by the given time, running each task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
