/*
 * Checks SprintDriveDb under Robolectric with no server: a load list saved as the sync saves it,
 * read back through SprintListViewData, and a stored user whose password must differ on disk from
 * what getUserData returns. setUp clears the two singletons so each test builds them on its own
 * application. readList runs the list's refresh synchronously and returns SprintListViewData's
 * packages after its callback has fired. Each test builds its own rows, so neither depends on the
 * other's order.
 */
package com.lantetor.sprintdrive.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.api.GetLoadListResponse;
import com.lantetor.sprintdrive.db.constants.Table;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.models.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SprintDriveDbTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The database and list singletons outlive each test's application: bind them to this one.
     */
    @Before
    public void setUp() throws Exception {
        // Each class must have a static field named exactly "instance"; renaming it makes
        // getDeclaredField throw NoSuchFieldException and fails every test here. Setting it to
        // null makes the next getInstance call build a fresh object around this test's context.
        for (Class<?> c : new Class<?>[]{SprintDriveDb.class, SprintListViewData.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * A get_load_list reply saved as the sync saves it comes back through SprintListViewData in
     * package_index order; a picked-up pickup leaves the list.
     */
    @Test
    public void loadListIsListedUntilItsStopIsLogged() {
        // The user and vehicle go into AppData before anything is saved, and the load list and
        // tracking log below are stored under driver_id 51.
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        UserData user = new UserData();
        user.user_id = 5L;
        user.driver_id = 51L;
        AppData.getInstance().setUserData(user);
        AppData.getInstance().setVehicle_id(3L);
        Hashtable<String, String> types = new Hashtable<>();
        // code to id, as LoginSyncManager turns the server's map around
        types.put("PICKED_UP", "10");
        types.put("DELIVERED", "20");
        db.saveTrackingLogTypes(types);
        // The packages map lists key "2" before key "1", so the later check that the pickup comes
        // first shows the order is not simply the JSON order. Both stops share package_id 7 and
        // sprint_id 70.
        GetLoadListResponse body = new Gson().fromJson("{\"result\":\"success\",\"packages\":{"
                + "\"2\":{\"package_id\":7,\"sprint_id\":70,\"action_type\":\"delivery\",\"address_1\":\"2 Elm St\",\"city\":\"Troy\"},"
                + "\"1\":{\"package_id\":7,\"sprint_id\":70,\"action_type\":\"pickup\",\"address_1\":\"1 Oak St\",\"city\":\"Troy\"}}}",
                GetLoadListResponse.class);
        db.saveLoadList(user.driver_id, body.packages);

        List<PackageDataModel> listed = readList();
        assertEquals(2, listed.size());
        assertEquals("pickup", listed.get(0).action_type);
        assertEquals("1 Oak St", listed.get(0).address_1);
        assertEquals("2 Elm St", listed.get(1).address_1);

        // Type id 10 is the id given to PICKED_UP above, so this log marks package 7 as picked up.
        PackageTrackingLogModel log = new PackageTrackingLogModel();
        log.package_id = 7L;
        log.package_tracking_log_type_id = 10L;
        db.saveTrackingLog(user.driver_id, log);
        // The unsent log is pending under any of the load-list sync's types, so the sync waits.
        assertEquals(log.package_id, db.getOldestTrackingLogWithTypes(user.driver_id,
                Arrays.asList("10", null, "20")).package_id);
        // Both stops belong to package 7, so it is the log's type, not its package, that leaves
        // the delivery and drops the pickup: 2 rows become 1.
        listed = readList();
        assertEquals(1, listed.size());
        assertEquals("delivery", listed.get(0).action_type);
    }

    /**
     * The password is stored encrypted and read back in plain text.
     */
    @Test
    public void storedPasswordSurvivesEncryption() {
        // user_id 9 and base_url are the values getUserData is later asked with, so the row is
        // found by both.
        UserData user = new UserData();
        user.user_id = 9L;
        user.driver_id = 91L;
        user.username = "driver1";
        user.password = "pass1";
        user.session_identifier = "S9";
        user.base_url = "http://127.0.0.1:1";
        SprintDriveDb db = SprintDriveDb.getInstance(context);
        db.saveUserData(user);

        UserData stored = db.getUserData(9L, "http://127.0.0.1:1");
        assertEquals("pass1", stored.password);
        assertEquals("driver1", stored.username);
        // Opening the file read-only by its name, outside SprintDriveDb, shows the column as it
        // was written to disk rather than as getUserData returns it.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("SprintDriveDb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = raw.rawQuery("SELECT " + Table.users.columns.password + " FROM " + Table.users.name + " WHERE " + Table.users.columns.user_id + " = ?", new String[]{"9"});
        c.moveToFirst();
        // Only inequality is checked: any stored form other than the plain "pass1" passes.
        assertNotEquals("pass1", c.getString(0));
        c.close();
        raw.close();
    }

    /**
     * The one-element array lets the anonymous callback set a flag that this method can read
     * afterwards.
     */
    private List<PackageDataModel> readList() {
        final boolean[] done = {false};
        // A direct executor runs each AsyncTask's background work on the calling thread, so the
        // refresh's query has finished before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        SprintListViewData.getInstance(context).update(new ISprintListViewDataCallback() {
            @Override
            public void onUpdateData() {
                done[0] = true;
            }
        });
        // Idling the main looper runs what the update posted there; if the callback has not fired
        // by then, the assertion below fails instead of returning an old list.
        ShadowLooper.idleMainLooper();
        assertEquals(true, done[0]);
        return SprintListViewData.getInstance(context).getPackages();
    }
}
