/*
 * Drives the classic phone's settings screen under Robolectric against the test server that
 * DriverSession starts, then checks what AppSettingsModel holds. setUp logs in and stores the
 * untabbed mode. The test changes each control once, reads the stored values back, and then leaves
 * the screen to bring up the UI-mode notice. Confirming the notice must end in a System.exit call,
 * which a temporary SecurityManager turns into an exception, and in an alarm that relaunches
 * SplashScreenActivity. A splash built from that alarm's intent, with in-memory user data cleared,
 * must route to the guided main activity.
 */
package com.lantetor.sprintdrive.views.phone;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.SeekBar;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.dialogs.AlertDialog;
import com.lantetor.sprintdrive.views.dialogs.SingleSelectionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the classic phone: each setting on the SETTINGS tab is stored in AppSettingsModel, and
 * switching to the guided UI restarts the app into the guided shell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * The Robolectric application, shared by setUp and the test for settings lookups and for
     * reaching the alarm service.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Order as written: server first, then login, then the stored mode; tearDown stops the
        // server after each test.
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        // Storing the untabbed mode here is what lets the single click on ivTabbedUiValue below
        // leave getUiModeTabbed true.
        AppSettingsModel.getInstance(app).setUiModeTabbed(false);
    }

    @After
    public void tearDown() {
        DriverSession.stopServer();
    }

    @Test
    public void settingsAreStoredAndUiModeChangeRestartsIntoGuidedShell() throws Exception {
        // setup() takes the activity through create, start and resume, so its drawer and views
        // exist before a tab is selected.
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        select(main, R.id.nav_settings);
        View v = main.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView();
        // Each bar opens at its stored value, the progress it was stored from.
        assertEquals(AppSettingsModel.getInstance(app).getLocationLogIntervalValue(),
                ((SeekBar) v.findViewById(R.id.sbLocationLog)).getProgress());
        // Both seek bars are read before anything is changed, so this checks the screen's initial
        // load from the model.
        assertEquals(AppSettingsModel.getInstance(app).getIdleTimeoutIntervalValue(),
                ((SeekBar) v.findViewById(R.id.sbIdleTimeout)).getProgress());
        // Each of these controls is clicked exactly once, and the assertions below describe the
        // state after that one click.
        for (int id : new int[]{R.id.ivIdleTimeout, R.id.ivSpeedLimitWarningValue, R.id.ivSkipRfidTagValue,
                R.id.ivBuiltInScannerValue, R.id.rlNoScanFinishSprintPanel, R.id.ivTabbedUiValue}) {
            v.findViewById(id).performClick();
        }
        ((SeekBar) v.findViewById(R.id.sbLocationLog)).setProgress(55);
        ((SeekBar) v.findViewById(R.id.sbIdleTimeout)).setProgress(85);
        v.findViewById(R.id.tvSkipRfidTagDelay).performClick();
        // Lets the selection dialog fragment posted by the click be shown before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog delays = (android.app.AlertDialog) ((SingleSelectionDialog) main.getSupportFragmentManager()
                .findFragmentByTag(SingleSelectionDialog.TAG)).getDialog();
        // Picks list position 1, which the assertion below expects back as the stored skip delay
        // index.
        delays.getListView().performItemClick(null, 1, 1);
        delays.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the dialog's result handling before the model is read.
        shadowOf(Looper.getMainLooper()).idle();

        AppSettingsModel settings = AppSettingsModel.getInstance(app);
        assertTrue(settings.isIdleTimeoutEnableValue());
        assertFalse(settings.isSpeedAlertEnableValue());
        assertFalse(settings.shouldSkipRfidTag());
        assertFalse(settings.shouldUseBuiltInScanner());
        assertTrue(settings.noScanFinishSprint());
        assertTrue(settings.getUiModeTabbed());
        // Worked values: progress 55 and 85 set on the bars come back unchanged from the model.
        assertEquals(55, settings.getLocationLogIntervalValue());
        assertEquals(85, settings.getIdleTimeoutIntervalValue());
        assertEquals(1, settings.getSkipRfidTagDelayIndex());

        // Leaving the settings announces the new UI mode; dismissing the notice restarts the app.
        select(main, R.id.nav_dashboard);
        AlertDialog notice = (AlertDialog) main.getSupportFragmentManager().findFragmentByTag(AlertDialog.TAG);
        assertNotNull("no restart notice", notice);
        // The current manager is saved so the finally block can restore it whatever the outcome.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only checkExit changes behaviour: System.exit(n)
        // throws SecurityException("exit n") instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ((android.app.AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it, and the test fails if no exit happened.
            throw new AssertionError("the app did not exit");
        } catch (RuntimeException exited) {
            // The exit may arrive wrapped by click or looper code. The cause chain is walked to
            // its end or to the first SecurityException, and any other failure is rethrown
            // unchanged.
            Throwable t = exited;
            while (!(t instanceof SecurityException) && t.getCause() != null) t = t.getCause();
            if (!(t instanceof SecurityException)) throw exited; // else the process would end here
        } finally {
            System.setSecurityManager(before);
        }
        Intent restart = null;
        // The relaunch is searched for among the scheduled alarms. Alarms without an operation are
        // skipped, and the last alarm whose saved intent targets SplashScreenActivity wins.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent i = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (i != null && SplashScreenActivity.class.getName().equals(i.getComponent().getClassName())) restart = i;
        }
        assertNotNull("no restart scheduled", restart);

        // With in-memory user data cleared, the splash can decide only from what AppSettingsModel
        // persisted.
        AppData.getInstance().setUserData(null); // the new process has only what was stored
        // The splash is built from the alarm's own intent, as a relaunch would deliver it.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
        assertEquals(PhoneGuidedUIMainActivity.class.getName(), DriverSession.nextScreen(splash).getComponent().getClassName());
    }

    /**
     * Selects a drawer item by id through the activity's own listener rather than tapping the
     * drawer. It then drains the main looper so the fragment change is finished before the caller
     * reads mainContent.
     */
    private static void select(PhoneMainActivity main, int itemId) {
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
