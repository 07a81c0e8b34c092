/*
 * Tests the classic phone's PROFILE tab, badge menu item and idle timeout against a server
 * restarted for each test. Setup clears any vehicle profile held in the shared AppData, logs in
 * and turns off tabbed mode. The vehicle profile only has data when the vehicle was checked out
 * before login. The first test therefore checks out van 101 through the API wrapper and logs in
 * again before building the activity. The helpers select a menu item and read TextViews from a
 * fragment's view.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CheckOutVehicleResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDriverBadgeDialog;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneProfileFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneUserProfileFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneVehicleProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the classic phone: the PROFILE tab shows the driver's and the checked-out vehicle's
 * data; the badge dialog opens from the menu and when the idle timeout runs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        // The profile is cleared before login, so no vehicle carries over from an earlier test.
        AppData.getInstance().setVehicle_profile(null);
        DriverSession.logIn(app);
        AppSettingsModel.getInstance(app).setUiModeTabbed(false);
    }

    @After
    public void tearDown() {
        DriverSession.stopServer();
    }

    @Test
    public void profileTabShowsDriverAndCheckedOutVehicle() throws Exception {
        final boolean[] checkedOut = new boolean[1];
        // onFailure does nothing, so a failed check-out leaves the flag false and waitFor keeps
        // polling.
        SprintDriveAPIWrapper.getInstance(app).checkOutVehicle(7L, 101L, 0L, "", new Callback<CheckOutVehicleResponse>() {
            public void onResponse(Call<CheckOutVehicleResponse> call, Response<CheckOutVehicleResponse> response) { checkedOut[0] = true; }
            public void onFailure(Call<CheckOutVehicleResponse> call, Throwable t) { }
        });
        DriverSession.waitFor(new Callable<Boolean>() { public Boolean call() { return checkedOut[0]; } });
        DriverSession.logIn(app); // the login chain now loads van 101's profile

        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        select(main, R.id.nav_profile);
        FragmentManager fm = main.getSupportFragmentManager();
        fm.findFragmentById(R.id.mainContent).getView().findViewById(R.id.rlProfileUser).performClick();
        // Idling runs the transaction that replaces the profile with the user profile.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment user = fm.findFragmentById(R.id.mainContent);
        assertTrue(user instanceof PhoneUserProfileFragment);
        assertEquals("Dana Driver", text(user, R.id.tvDriverName));
        assertEquals("7", text(user, R.id.tvDriverId));
        assertEquals("400 Harbor Ave, Seattle, WA 98104", text(user, R.id.tvDriverAddress));

        // Going back returns to the profile fragment, whose vehicle row is clicked next.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        fm.findFragmentById(R.id.mainContent).getView().findViewById(R.id.rlProfileVehicle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment vehicle = fm.findFragmentById(R.id.mainContent);
        assertTrue(vehicle instanceof PhoneVehicleProfileFragment);
        assertEquals("White van 101", text(vehicle, R.id.tvVehicleName));
        assertEquals("101", text(vehicle, R.id.tvVehicleId));
        assertEquals("Cargo van", text(vehicle, R.id.tvVehicleType));
        assertEquals("Downtown Hub", text(vehicle, R.id.tvVehicleOperatingLocation));

        // The badge is shown as a dialog fragment under its tag, not in mainContent.
        select(main, R.id.nav_badge);
        assertTrue(fm.findFragmentByTag(PhoneDriverBadgeDialog.TAG) instanceof PhoneDriverBadgeDialog);
    }

    @Test
    public void vehicleProfileWithoutVehicleAsksForCheckOut() {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        select(main, R.id.nav_profile);
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        profile.getView().findViewById(R.id.rlProfileVehicle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.error_message_checkout_vehicle), ShadowToast.getTextOfLatestToast());
        // The profile fragment stays in place.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof PhoneProfileFragment);
    }

    @Test
    public void idleTimeoutShowsTheBadge() throws Exception {
        AppSettingsModel settings = AppSettingsModel.getInstance(app);
        settings.setIdleTimeoutEnableValue(true);
        settings.setIdleTimeoutIntervalValue(5); // the shortest: due at the first check
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        final FragmentManager fm = main.getSupportFragmentManager();
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return fm.findFragmentByTag(PhoneDriverBadgeDialog.TAG) != null; }
        });
        // The badge shows the first and last name on separate lines.
        assertEquals("Dana\nDriver", text(fm.findFragmentByTag(PhoneDriverBadgeDialog.TAG), R.id.tvFullName));
    }

    /**
     * Reads a fragment's TextView by id.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Selects an item the way the navigation drawer would, then idles so the resulting transaction
     * has run before the caller looks at mainContent.
     */
    private static void select(PhoneMainActivity main, int itemId) {
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
