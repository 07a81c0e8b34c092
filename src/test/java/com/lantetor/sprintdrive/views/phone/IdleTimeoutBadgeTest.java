/*
 * Checks that the guided main activity shows the driver badge dialog once the idle timeout has run
 * out after a single user interaction. The server starts once for the class and is shared by every
 * test in it. The helper logs in, turns the timeout on with an interval of 10, builds the shell
 * and sends one interaction. It then polls until a fragment with the badge dialog's tag is
 * present.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDriverBadgeDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Idle timer: with the idle timeout on, a driver who stops touching the main screen gets
 * the badge, in the guided phone shell (ProfileTest covers the classic one).
 */
@RunWith(RobolectricTestRunner.class)
public class IdleTimeoutBadgeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DriverSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void guidedMainShowsBadgeAfterIdleTimeout() throws Exception {
        badgeShowsWhenIdle(PhoneGuidedUIMainActivity.class);
    }

    /**
     * Takes the shell class as a parameter, so the same check can run against any
     * FragmentActivity.
     */
    private static void badgeShowsWhenIdle(Class<? extends FragmentActivity> shell) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        AppSettingsModel settings = AppSettingsModel.getInstance(app);
        settings.setIdleTimeoutEnableValue(true);
        settings.setIdleTimeoutIntervalValue(10);
        final FragmentActivity main = Robolectric.buildActivity(shell).setup().get();
        ((Activity) main).onUserInteraction();
        // The badge is added asynchronously, so DriverSession polls this condition instead of the
        // test asserting it once.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag(PhoneDriverBadgeDialog.TAG) != null;
            }
        });
    }
}
