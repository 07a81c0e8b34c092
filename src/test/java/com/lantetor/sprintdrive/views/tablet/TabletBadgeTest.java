/*
 * Opens the tablet main activity at a large landscape size with tabbed mode turned off, against a
 * test server that is started and logged into before the test and stopped after it. The single
 * test selects the drawer's badge item by calling onNavigationItemSelected directly and idles the
 * main looper. It then checks that the fragment manager holds a PhoneDriverBadgeDialog under that
 * dialog's TAG.
 */
package com.lantetor.sprintdrive.views.tablet;

import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDriverBadgeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the classic tablet: the drawer's badge entry shows the driver badge dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class TabletBadgeTest {

    @Before
    public void setUp() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        // Tabbed mode is turned off so the test runs on the classic shell, the one with the
        // drawer.
        AppSettingsModel.getInstance(RuntimeEnvironment.getApplication()).setUiModeTabbed(false);
    }

    @After
    public void tearDown() {
        DriverSession.stopServer();
    }

    @Test
    public void drawerBadgeEntryShowsTheBadge() {
        TabletMainActivity main = Robolectric.buildActivity(TabletMainActivity.class).setup().get();
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        // Calls the activity's navigation listener with the badge menu item instead of tapping the
        // drawer, so the drawer itself never opens.
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(R.id.nav_badge));
        // Idles the looper so the transaction that shows the dialog has run before the lookup by
        // TAG.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(PhoneDriverBadgeDialog.TAG) instanceof PhoneDriverBadgeDialog);
    }
}
