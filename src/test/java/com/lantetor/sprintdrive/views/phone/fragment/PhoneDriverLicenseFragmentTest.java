/*
 * Each test starts its own ReplacementServer on a free port and publishes its address as the
 * sprintdrive.baseUrl system property. It also publishes a closed loopback port as
 * sprintdrive.licenseUrl, and both properties are cleared afterwards. logIn goes through the
 * splash login and returns a controller for the PhoneMainActivity that the login starts.
 * waitForLicenceAnswer idles the main looper while the SDK's validation state is RUNNING. One test
 * checks that a failed licence keeps the ID camera closed. The other resets IdScannerController's
 * singleton so that a new check runs, then sends the activity to the background while that check
 * finishes.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.IdScannerController;
import com.lantetor.sprintdrive.views.dialogs.ProgressDialog;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.norvirel.mobilesdk.AppContext;
import com.norvirel.mobilesdk.TaskState;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add-ons' ID screen behind the ID-scanning SDK's licence check: the licence host is this
 * machine, where nothing grants a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDriverLicenseFragmentTest {

    private ReplacementServer server;

    @Before
    public void startServers() throws Exception {
        // Port 0 lets the server take any free port, and url() then reports it.
        server = ReplacementServer.start(0);
        System.setProperty("sprintdrive.baseUrl", server.url());
        // The licence host: a loopback port where nothing listens.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("sprintdrive.licenseUrl", "127.0.0.1:" + closed.getLocalPort());
    }

    @After
    public void stopServers() {
        // Cleared so that later tests in the same JVM do not inherit these hosts.
        System.clearProperty("sprintdrive.licenseUrl");
        System.clearProperty("sprintdrive.baseUrl");
        server.stop();
    }

    @Test
    public void refusedLicenceKeepsScanningClosed() throws Exception {
        PhoneMainActivity main = logIn().get();
        PhoneAddonsFragment addons = new PhoneAddonsFragment();
        main.openFragment(addons, R.id.mainContent, PhoneAddonsFragment.TAG, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        addons.getView().findViewById(R.id.llIdentification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhoneDriverLicenseFragment idScreen = (PhoneDriverLicenseFragment) main.getSupportFragmentManager()
                .findFragmentByTag(PhoneDriverLicenseFragment.TAG);
        assertNotNull(idScreen);

        // Opening the screen validates the licence key; this machine refuses it.
        waitForLicenceAnswer();
        // After the wait the SDK must report FAILED, not RUNNING.
        assertEquals(TaskState.FAILED, AppContext.getInstance().getValidationState());

        // Each call pops one started intent; draining them means any intent seen after the click
        // comes from the click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop the screens started before the scan
        }
        idScreen.getView().findViewById(R.id.tvHintFront).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no camera without a licence", shadowOf(main).getNextStartedActivity());

        idScreen.getView().findViewById(R.id.btnProcess).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Processing without a front scan shows the scan-front-first toast.
        assertEquals(main.getString(R.string.error_message_scan_front_first), ShadowToast.getTextOfLatestToast());
    }

    /** Multi-stage ID: a licence answer that arrives while the app is in the background leaves no progress shown. */
    @Test
    public void multiStageIdLicenceAnsweredInTheBackgroundHidesItsProgress() throws Exception {
        Field once = IdScannerController.class.getDeclaredField("instance"); // the licence is checked once a process
        once.setAccessible(true);
        // A static field, hence the null owner; clearing it makes the next screen run a fresh
        // licence check.
        once.set(null, null);
        ActivityController<PhoneMainActivity> controller = logIn();
        PhoneMainActivity main = controller.get();
        main.openFragment(new PhoneMultiStageIdFragment(), R.id.mainContent, PhoneMultiStageIdFragment.TAG, true, null);
        main.getSupportFragmentManager().executePendingTransactions();
        // Pause, saved state and stop put the activity in the background, so the licence answer
        // arrives while it is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitForLicenceAnswer();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // No ProgressDialog fragment remains once the activity is resumed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));
    }

    /** Runs the main looper until the licence check has an answer, for up to 20 s. */
    private static void waitForLicenceAnswer() throws InterruptedException {
        // Polls every 20 ms while the state is RUNNING and gives up after 20 s without failing;
        // callers assert on the state afterwards.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && AppContext.getInstance().getValidationState() == TaskState.RUNNING; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Logs the seeded driver in through the splash and opens the main screen it starts.
     */
    private ActivityController<PhoneMainActivity> logIn() throws InterruptedException {
        // Clears any user left in AppData by an earlier test before the splash opens.
        AppData.getInstance().setUserData(null);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Tabbed mode is turned off before login, and the intent the splash starts is then built
        // into a PhoneMainActivity.
        AppSettingsModel.getInstance(splash).setUiModeTabbed(false);
        ((EditText) splash.findViewById(R.id.etUserName)).setText("driver1");
        ((EditText) splash.findViewById(R.id.etPassword)).setText("pass1");
        splash.findViewById(R.id.btnLogin).performClick();
        Intent next = null;
        // Idles and checks for a started activity every 20 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("logged in", next);
        return Robolectric.buildActivity(PhoneMainActivity.class, next).setup();
    }
}
