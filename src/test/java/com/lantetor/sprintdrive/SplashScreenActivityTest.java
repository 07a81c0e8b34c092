/*
 * Starts a ReplacementServer once for the class and points the app at it through the
 * sprintdrive.baseUrl system property. Before each test the shared singletons are reset and a
 * fresh splash is created; the tests then fill in its login form and click the button. logIn polls
 * the splash until it starts a screen, asserts which main activity it is and builds that activity
 * for further checks. The tests cover the phone main screen and its drawer name, a refused empty
 * password, the tabbed setting and a tablet-sized screen.
 */
package com.lantetor.sprintdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.tablet.TabletMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logs the seeded driver in through the splash's own form against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * Shared by every test in the class; started and stopped once.
     */
    private static ReplacementServer server;
    private SplashScreenActivity splash;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port; url() reports the address it got.
        server = ReplacementServer.start(0);
        System.setProperty("sprintdrive.baseUrl", server.url());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so later test classes do not inherit this server's address.
        System.clearProperty("sprintdrive.baseUrl");
        server.stop();
    }

    @Before
    public void setUp() {
        // The app's singletons outlive each test's application: start every test logged off, in
        // the classic UI.
        AppData.getInstance().setUserData(null);
        AppData.getInstance().setDriver_profile(null);
        // setupActivity takes the splash through create, start and resume, which is when onStart
        // makes its request.
        splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Drop onStart's location permission request, so only the screens the splash opens count.
        shadowOf(splash).getNextStartedActivity();
        AppSettingsModel.getInstance(splash).setUiModeTabbed(false);
    }

    @Test
    public void seededDriverLandsOnPhoneMainWithNameInDrawer() throws Exception {
        // The driver name comes from the server's seeded data.
        PhoneMainActivity main = logIn(PhoneMainActivity.class);
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        TextView tvDriverName = (TextView) nvMainMenu.getHeaderView(0).findViewById(R.id.tvDriverName);
        assertEquals("Dana Driver", tvDriverName.getText().toString());
    }

    @Test
    public void emptyPasswordIsRefusedWithAMessage() {
        tapLogIn("driver1", "");
        // Runs the click's queued work before the message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(splash.getString(R.string.splash_error_message_empty_login),
                ((TextView) splash.findViewById(R.id.tvMessage)).getText().toString());
        // Null means the splash started no screen after the refusal.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void tabbedSettingLandsOnGuidedMain() throws Exception {
        // Set before login, so the splash chooses the guided main screen.
        AppSettingsModel.getInstance(splash).setUiModeTabbed(true);
        logIn(PhoneGuidedUIMainActivity.class);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletScreenLandsOnTabletMain() throws Exception {
        logIn(TabletMainActivity.class);
    }

    private void tapLogIn(String userName, String password) {
        ((EditText) splash.findViewById(R.id.etUserName)).setText(userName);
        ((EditText) splash.findViewById(R.id.etPassword)).setText(password);
        splash.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Logs driver1 in, waits up to 20 s for the splash to start the next screen, checks that it is
     * the expected main activity and starts it.
     */
    private <T extends Activity> T logIn(Class<T> expected) throws InterruptedException {
        tapLogIn("driver1", "pass1");
        Intent next = null;
        // The login answer comes back asynchronously, so the loop alternates running main-looper
        // tasks and sleeping 20 ms until an intent appears or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        // When no screen was started, the compared text carries the splash's message, so a failed
        // login shows the server's reason in the assertion.
        assertEquals(expected.getName(), next == null ? "no screen; message: "
                + ((TextView) splash.findViewById(R.id.tvMessage)).getText() : next.getComponent().getClassName());
        // Builds and fully sets up the expected activity from the splash's own intent.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
