package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.LoginSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoginSyncManagerCallback;
import com.lantetor.sprintdrive.models.ApiMode;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUISprintListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guided sprint list screen of a driver with a checked-out vehicle: it syncs the load list
 * from the replacement server into the database and its adapter lists the load list's packages.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneGuidedUISprintListFragmentTest {
    private ReplacementServer server;
    private Context context;
    private volatile String outcome;

    private final ILoginSyncManagerCallback loginCallback = new ILoginSyncManagerCallback() {
        public void onLoginOk() { outcome = "ok"; }
        public void onLoginFailed(String error_message) { outcome = error_message; }
        public void onLoginFailed(String error_message, boolean retry) { outcome = error_message; }
        public void showMessage(String message) { }
    };

    @Before
    public void logIn() throws Exception {
        server = ReplacementServer.start(0);
        context = RuntimeEnvironment.getApplication();
        AppStateModel.getInstance(context).setApiMode(context, ApiMode.LIVE.getValue());
        AppData.getInstance().setBaseUrl(server.url());
        SprintDriveAPIWrapper.getInstance(context).reset();
        new LoginSyncManager(context, "driver1", "pass1", loginCallback).start();
        for (long end = System.currentTimeMillis() + 20000; outcome == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("ok", outcome);
        // The seeded load list 3001 is on van 101, whose checklist is taken as done.
        AppData.getInstance().setVehicle_id(101L);
        AppData.getInstance().setVehicleChecklistDone(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsThePackagesOfTheSyncedLoadList() throws Exception {
        PhoneGuidedUISprintListActivity activity =
                Robolectric.buildActivity(PhoneGuidedUISprintListActivity.class).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();

        // No sync has run yet, so the screen starts one half a second after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (long end = System.currentTimeMillis() + 20000; adapter.getCount() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        List<Long> packageIds = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            packageIds.add(((PackageDataModel) adapter.getItem(i)).package_id);
        }
        // One row per stop of load list 3001, in its sequence: four pickups, then four deliveries.
        assertEquals(Arrays.asList(9001L, 9002L, 9003L, 9004L, 9001L, 9002L, 9004L, 9003L), packageIds);

        // The first row shows its package id and carries the selected row's menu.
        shadowOf(Looper.getMainLooper()).idle();
        TextView tvPackId = (TextView) listView.getChildAt(0).findViewById(R.id.tvPackId);
        assertEquals(activity.getString(R.string.label_sprint_list_package) + " 9001", tvPackId.getText().toString());
        assertEquals(1, ((android.view.ViewGroup) listView.getChildAt(0).findViewById(R.id.llMenuPanel)).getChildCount());
    }
}
