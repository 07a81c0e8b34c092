/*
 * Each test logs the driver in, takes the TrackingLogService singleton and sleeps a second, then
 * queues tracking logs in SprintDriveDb and calls execute. The first checks that the server
 * receives the log, polled through GET /state. The second checks that a log for a package the
 * server rejects stays in the database. The third checks that an attachment whose file does not
 * exist is passed over. The service's private tasks are read by reflection, so renaming those
 * fields breaks the tests.
 */
package com.lantetor.sprintdrive.services.tracking;

import android.app.Application;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.services.DriverSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;

/**
 * A tracking log a screen has just stored is sent at once by execute, not at the next timer tick
 * a minute later.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingLogServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DriverSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DriverSession.stopServer();
    }

    /**
     * Settling after each test lets this test's requests and replies end before the next test's
     * application is built.
     */
    @After
    public void settle() {
        DriverSession.settle();
    }

    @Test
    public void executeSendsAStoredLogNow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        TrackingLogService service = TrackingLogService.getInstance(app);
        // Lets the timer's first, immediate check find the queue empty.
        Thread.sleep(1000);

        PackageTrackingLogModel log = new PackageTrackingLogModel();
        log.package_id = 9001L;
        log.sprint_id = 501L;
        log.package_tracking_log_type_id = 5L; // PICKED_UP
        log.latitude = "47.6035";
        log.longitude = "-122.3355";
        log.device_time = Long.toString(System.currentTimeMillis());
        log.notes = "";
        // The log is stored under the driver id logIn obtained, so it belongs to the logged-in
        // session.
        SprintDriveDb.getInstance(app).saveTrackingLog(AppData.getInstance().getUserData().driver_id, log);
        service.execute("test");

        // The server's tracking logs are matched by package_id "9001", the id given above.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JsonElement e : DriverSession.serverRecords("tracking_logs")) {
                    if ("9001".equals(e.getAsJsonObject().get("package_id").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void keepsALogTheServerRejects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        final TrackingLogService service = TrackingLogService.getInstance(app);
        Thread.sleep(1000);

        queuePickup(app, 424242L); // a package the server does not know: it answers an error
        Long driverId = AppData.getInstance().getUserData().driver_id;
        service.execute("test");

        // saveTrackingCallbackTask is null until the service creates it; waiting for FINISHED
        // means the reply to the rejected log has been handled before the database is checked.
        final Field save = TrackingLogService.class.getDeclaredField("saveTrackingCallbackTask");
        save.setAccessible(true);
        DriverSession.waitFor(() -> save.get(service) != null
                && ((AsyncTask<?, ?, ?>) save.get(service)).getStatus() == AsyncTask.Status.FINISHED);
        // A non-null oldest log means the rejected pickup is still queued.
        assertNotNull(SprintDriveDb.getInstance(app).getOldestTrackingLog(driverId));
    }

    @Test
    public void skipsAnAttachmentWhoseFileIsGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        final TrackingLogService service = TrackingLogService.getInstance(app);
        Thread.sleep(1000);

        // The attachment points at a file that is never created, so its upload cannot find it.
        SprintDriveDb.getInstance(app).savePackagePhotoAttachment(9003L, new File(app.getFilesDir(), "deleted-photo.jpg").getAbsolutePath());
        queuePickup(app, 9003L);
        service.execute("test");

        // The failed upload is not retried at once: the task moves past the photo.
        final Field attachments = TrackingLogService.class.getDeclaredField("sendTrackingLogAttachmentsTask");
        attachments.setAccessible(true);
        // current is read from the attachment task's own class; with one attachment queued, a
        // value of 1 shows the task has moved past it.
        final Field current = attachments.getType().getDeclaredField("current");
        current.setAccessible(true);
        DriverSession.waitFor(() -> attachments.get(service) != null && current.getInt(attachments.get(service)) == 1);
    }

    /**
     * Queues a pickup log for the package under sprint 501 for the logged-in driver.
     */
    private static void queuePickup(Application app, long packageId) {
        // Unlike the first test's log, this one has no coordinates or notes; only the package,
        // sprint, type and device time are set.
        PackageTrackingLogModel log = new PackageTrackingLogModel();
        log.package_id = packageId;
        log.sprint_id = 501L;
        log.package_tracking_log_type_id = 5L; // PICKED_UP
        log.device_time = Long.toString(System.currentTimeMillis());
        SprintDriveDb.getInstance(app).saveTrackingLog(AppData.getInstance().getUserData().driver_id, log);
    }
}
