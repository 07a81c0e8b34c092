package com.lantetor.sprintdrive.views.phone;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.GridView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDashboardFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDriverBadgeDialog;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneIncidentReportFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ReplacementServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After a real login, opens screens of three kinds from the classic phone drawer, each through its
 * own layout, menu and strings: the dashboard, the incident report's photo grid, the badge dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneMainActivityScreensTest {
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start(0);
        System.setProperty("sprintdrive.baseUrl", server.url());
    }

    @After
    public void stopServer() {
        AppData.getInstance().setUserData(null);
        System.clearProperty("sprintdrive.baseUrl");
        server.stop();
    }

    @Test
    public void drawerOpensDashboardIncidentReportAndBadge() throws Exception {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class, logIn()).setup().get();
        FragmentManager fm = main.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.mainContent) instanceof PhoneDashboardFragment);

        select(main, R.id.nav_incident_report);
        Fragment report = fm.findFragmentById(R.id.mainContent);
        assertTrue(report instanceof PhoneIncidentReportFragment);
        assertTrue(report.getView().findViewById(R.id.gvPhotoCollection) instanceof GridView);

        select(main, R.id.nav_badge);
        assertTrue(fm.findFragmentByTag(PhoneDriverBadgeDialog.TAG) instanceof PhoneDriverBadgeDialog);
    }

    /** Logs the seeded driver in on the splash screen and returns the intent it starts. */
    private static Intent logIn() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        AppSettingsModel.getInstance(splash).setUiModeTabbed(false);
        ((EditText) splash.findViewById(R.id.etUserName)).setText("driver1");
        ((EditText) splash.findViewById(R.id.etPassword)).setText("pass1");
        splash.findViewById(R.id.btnLogin).performClick();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("login started no screen", next);
        return next;
    }

    private static void select(PhoneMainActivity main, int itemId) {
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
