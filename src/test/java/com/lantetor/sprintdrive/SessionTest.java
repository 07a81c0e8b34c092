/*
 * Drives one stored driver session through three phases against the server that DriverSession
 * starts once for the whole class. DriverSession.logIn stores a session, the in-memory user is
 * dropped, and the splash must resume it into the main screen with a new session identifier. The
 * looper clock is then advanced so the session manager renews it, and the test polls until the
 * renewed identifier is also saved in SprintDriveDb. Finally it logs off through the drawer menu
 * and its confirmation dialog, and checks that the stored session is gone.
 */
package com.lantetor.sprintdrive;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.usersession.UserSessionManager;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.dialogs.ConfirmationDialog;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stored session opens the main screen without typing, UserSessionManager renews it with
 * the login chain, and log-off clears it and returns to the splash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DriverSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void storedSessionResumesRenewsAndLogsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        AppSettingsModel.getInstance(app).setUiModeTabbed(false);
        // Taken before the in-memory user is cleared, so the resumed identifier can be compared
        // with it.
        final String stored = session();
        AppData.getInstance().setUserData(null); // a new process keeps only what was stored

        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // The screen the splash opened on its own, with no form filled in.
        Intent next = DriverSession.nextScreen(splash);
        assertEquals(PhoneMainActivity.class.getName(), next.getComponent().getClassName());
        final String resumed = session();
        // Resuming must yield a fresh session identifier, not reuse the stored one.
        assertNotEquals(stored, resumed);

        // The first renewal is due 10 minutes after the manager starts.
        UserSessionManager.getInstance(app);
        // Advancing the paused main looper's clock by 10 minutes lets the renewal scheduled at the
        // manager's start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        final SprintDriveDb db = SprintDriveDb.getInstance(app);
        final Long userId = AppData.getInstance().getUserData().user_id;
        final String baseUrl = UserDataUtils.getBaseUrl(app);
        // Both checks are needed: the in-memory identifier changes before the chain ends, and the
        // database copy must then match it.
        DriverSession.waitFor(new Callable<Boolean>() { // renewed and, at the chain's end, saved
            public Boolean call() {
                UserData saved = db.getUserData(userId, baseUrl);
                return !resumed.equals(session()) && saved != null && saved.session_identifier.equals(session());
            }
        });
        // Lets any posts still queued after the save run before the main screen is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class, next).setup().get();
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(R.id.nav_logout));
        // Runs the queued work so the confirmation dialog fragment exists before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmationDialog confirm = (ConfirmationDialog) main.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG);
        ((android.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the log-off that the positive button started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SplashScreenActivity.class.getName(), DriverSession.nextScreen(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(AppData.getInstance().getUserData());
        // Both the in-memory user and the stored one must be gone, or the next splash could resume
        // a session.
        assertNull(UserDataUtils.getUserData(app)); // nothing left to resume from
    }

    /**
     * Null when no user is in memory, so it can be read before login and after log-off.
     */
    private static String session() {
        return AppData.getInstance().getUserData() == null ? null : AppData.getInstance().getUserData().session_identifier;
    }
}
