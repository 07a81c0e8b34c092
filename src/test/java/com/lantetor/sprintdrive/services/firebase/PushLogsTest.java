/*
 * Logs the seeded driver in against the replacement server, writes a console line, then hands a
 * PUSH_LOGS intent to the app's messaging service. It polls the Firebase database for the receipt
 * under the driver's name, then waits for exactly one file in the local firebase-storage folder
 * for that driver. It then checks that the zip holds both an API log and a console log.
 */
package com.lantetor.sprintdrive.services.firebase;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.logging.LogService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PUSH_LOGS push message makes the app record its receipt and upload its API and console
 * logs, zipped, to Firebase storage under the driver's name.
 */
@RunWith(RobolectricTestRunner.class)
public class PushLogsTest {

    /**
     * One server is shared by the class's tests; stopServer waits for the app's background work to
     * settle before shutting it down.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        DriverSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void pushLogsCommandRecordsReceiptAndUploadsZippedLogs() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DriverSession.logIn(app);
        // Writes a console entry before the push, so there is console output for the zip to
        // include.
        LogService.getInstance(app).appendConsole("PushLogsTest", "before the push");

        Intent push = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("COMMAND", "PUSH_LOGS");
        // startCommand(0, 1) passes no flags and start id 1, delivering the push intent as the
        // system would.
        Robolectric.buildService(SprintDriveFbaseMessagingService.class, push).create().startCommand(0, 1);

        // Spaces are removed, so "A B" would become "AB". The same name starts both the database
        // path and the storage folder below.
        final String appName = app.getString(R.string.app_name).replaceAll(" ", "");
        final String[] receipt = new String[1];
        // Each poll adds a new single-value listener whose answer arrives later, so the early
        // polls return false and a later poll finds what an earlier listener stored. A value that
        // is not a String throws ClassCastException.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                FirebaseDatabase.getInstance().getReference(appName + "_notification_received/driver1/PUSH_LOGS")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            public void onDataChange(DataSnapshot s) { receipt[0] = (String) s.getValue(); }
                            public void onCancelled(DatabaseError e) { }
                        });
                return receipt[0] != null;
            }
        });

        // Exactly one file must appear: if two uploads land, the wait times out.
        final File uploads = new File(app.getFilesDir(), "firebase-storage/" + appName + "/logs/driver1");
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return uploads.list() != null && uploads.list().length == 1; }
        });
        File zip = uploads.listFiles()[0];
        assertTrue(zip.getName(), zip.getName().startsWith(LogService.FILE_PREFIX_API) && zip.getName().endsWith(".zip"));
        // The flags are OR-ed, so a single matching entry anywhere in the zip is enough for each.
        boolean hasApi = false, hasConsole = false;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                hasApi |= e.getName().startsWith(LogService.FILE_PREFIX_API);
                hasConsole |= e.getName().startsWith(LogService.FILE_PREFIX_CONSOLE);
            }
        }
        assertTrue("api log zipped", hasApi);
        assertTrue("console log zipped", hasConsole);
    }
}
