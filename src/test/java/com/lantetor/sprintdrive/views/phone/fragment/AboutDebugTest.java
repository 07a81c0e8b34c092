/*
 * Covers the ABOUT tab on the classic phone and the guided debug activity, both run against the
 * DriverSession test server after a login that stores the untabbed mode. The first test opens the
 * about fragment through the drawer listener and checks the version line. It then long-presses the
 * logo and submits a password that is refused. The second test clicks the debug fragment's
 * controls, picks a time zone, clears and sends the API log, and changes background-service
 * settings before pressing back. dialog and editText are shared helpers: dialog reaches the
 * AlertDialog behind a dialog fragment, and editText finds its text field.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.views.dialogs.AlertDialog;
import com.lantetor.sprintdrive.views.dialogs.ConfirmationDialog;
import com.lantetor.sprintdrive.views.dialogs.SingleSelectionDialog;
import com.lantetor.sprintdrive.views.dialogs.TextInputDialog;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIDebugActivity;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ABOUT tab shows the version and guards the classic debug menu with a password
 * (checked by its MD5); the guided debug screen stores each debug setting, sends and clears the
 * logs, and asks to restart after a background-service change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutDebugTest {
    /**
     * The Robolectric application, shared by setUp and the guided debug test for settings and log
     * lookups.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        DriverSession.startServer();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow application reports permissions as denied until they are granted,
        // so storage access is granted before login and before any screen runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DriverSession.logIn(app);
        AppSettingsModel.getInstance(app).setUiModeTabbed(false);
    }

    @After
    public void tearDown() {
        DriverSession.stopServer();
    }

    @Test
    public void aboutShowsVersionAndRefusesAWrongDebugPassword() {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(R.id.nav_about));
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment about = fm.findFragmentById(R.id.mainContent);
        // The version line is the short label followed directly by the version string, with no
        // separator.
        assertEquals(main.getString(R.string.label_version_short) + "2.1.106",
                ((TextView) about.getView().findViewById(R.id.tvVersion)).getText().toString());

        // A wrong password is refused.
        about.getView().findViewById(R.id.ivLogoAbout).performLongClick();
        // Shows the text input dialog that the long press posts.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog prompt = dialog(fm, TextInputDialog.TAG);
        // The prompt's field is found by walking the dialog window's view tree, not by id.
        editText(prompt.getWindow().getDecorView()).setText("letmein");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.error_message_invalid_password), ShadowToast.getTextOfLatestToast());
        // After the refusal, mainContent still holds the about fragment, so no debug screen
        // replaced it.
        assertTrue(fm.findFragmentById(R.id.mainContent) instanceof PhoneAboutFragment);
    }

    @Test
    public void guidedDebugMenuStoresSettingsHandlesLogsAndAsksToRestart() throws Exception {
        final PhoneGuidedUIDebugActivity debug = Robolectric.buildActivity(PhoneGuidedUIDebugActivity.class).setup().get();
        FragmentManager fm = debug.getSupportFragmentManager();
        // The debug fragment is found by its tag, not by a container id.
        View v = fm.findFragmentByTag(PhoneDebugFragment.TAG).getView();
        AppSettingsModel settings = AppSettingsModel.getInstance(app);
        // Each of the three toggles and the navigation row gets one click, and the assertions
        // below describe the state after that single click.
        v.findViewById(R.id.ivRecordApiLabelValue).performClick();
        v.findViewById(R.id.ivTrackingLogValue).performClick();
        v.findViewById(R.id.tvNavigationLabel).performClick();
        v.findViewById(R.id.tvTimezoneLabel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog zones = dialog(fm, SingleSelectionDialog.TAG);
        // Confirms that the open selection dialog is the time zone one, by its title.
        assertEquals(debug.getString(R.string.label_debug_menu_timezone), shadowOf(zones).getTitle().toString());
        // Position 1 is expected to be stored as America/Chicago.
        zones.getListView().performItemClick(null, 1, 1);
        zones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isRecordApiLogValue());
        assertTrue(settings.useBetaTracking());
        assertTrue(settings.builtInNavigation());
        assertEquals("America/Chicago", settings.getTimezone().getID());
        // The timezone row's label is replaced by the chosen zone's ID.
        assertEquals("America/Chicago", ((TextView) v.findViewById(R.id.tvTimezoneLabel)).getText().toString());

        // Clearing leaves one fresh API log; sending offers it zipped to a mail app.
        v.findViewById(R.id.btnClearApiLog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clear runs only after the confirmation dialog's positive button is pressed.
        dialog(fm, ConfirmationDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LogService.getInstance(app).getApiLogFiles().size());
        v.findViewById(R.id.btnSendApiLog).performClick();
        // A one-element array lets the anonymous Callable hand the found chooser back, because
        // captured locals must be effectively final.
        final Intent[] chooser = new Intent[1];
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll consumes the next started activity, so started intents that are not
                // choosers are discarded.
                Intent i = shadowOf(debug).getNextStartedActivity();
                if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
                return chooser[0] != null;
            }
        });
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The single attachment matches the single log left by the clear above.
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A background-service change asks to restart before leaving.
        v.findViewById(R.id.ivBgServicePriorityValue).performClick();
        ((SeekBar) v.findViewById(R.id.sbBGServiceInterval)).setProgress(5);
        assertTrue(settings.isServicesHighPriorityValue());
        assertEquals(300000L, settings.getServicesRefreshIntervalValue());
        // Back after the background-service change must bring up the AlertDialog with the
        // settings-changed message and leave the activity running.
        debug.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(debug.getString(R.string.dialog_message_bg_service_settings_changed),
                ((TextView) dialog(fm, AlertDialog.TAG).findViewById(android.R.id.message)).getText().toString());
        assertFalse(debug.isFinishing());
    }

    /**
     * Returns the platform AlertDialog behind the support DialogFragment with this tag. It fails
     * with an exception if no fragment has the tag or if its dialog is another type.
     */
    private static android.app.AlertDialog dialog(FragmentManager fm, String tag) {
        return (android.app.AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    /**
     * Depth-first search of a view tree, the view itself included, for the first EditText; returns
     * null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
