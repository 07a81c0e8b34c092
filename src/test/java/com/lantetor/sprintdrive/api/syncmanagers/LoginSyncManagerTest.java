package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.os.Looper;

import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoginSyncManagerCallback;
import com.lantetor.sprintdrive.models.ApiMode;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's login chain against the replacement server, the way the splash screen joins it:
 * API mode and base URL set, the API clients rebuilt, then LoginSyncManager started.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncManagerTest {
    private ReplacementServer server;
    private Context context;
    private volatile String outcome;

    /** Held here because LoginSyncManager keeps its callback only weakly. */
    private final ILoginSyncManagerCallback callback = new ILoginSyncManagerCallback() {
        public void onLoginOk() { outcome = "ok"; }
        public void onLoginFailed(String error_message) { outcome = "failed: " + error_message; }
        public void onLoginFailed(String error_message, boolean retry) { outcome = "failed: " + error_message; }
        public void showMessage(String message) { }
    };

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        context = RuntimeEnvironment.getApplication();
        AppData.getInstance().setUserData(null);
        AppStateUtils.setApiMode(context, ApiMode.LIVE.getValue());
        AppData.getInstance().setBaseUrl(server.url());
        SprintDriveAPIWrapper.getInstance(context).reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongPasswordEndsInTheServersMessage() throws Exception {
        assertEquals("failed: Invalid user name or password.", logIn("driver1", "wrong"));
    }

    /** Starts the chain and runs the main looper until it reports, for at most 20 s. */
    private String logIn(String userName, String password) throws InterruptedException {
        new LoginSyncManager(context, userName, password, callback).start();
        for (long end = System.currentTimeMillis() + 20000; outcome == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome;
    }
}
