/*
 * Drives the guided phone sprint list activity in Robolectric against a test server that is
 * started and logged into before each test and stopped after it. One test follows row 0's details
 * button into the details fragment, then to the tracking label preview with its QR bitmap, and
 * then presses Print. Before that press it swaps the activity's PrintManager internals by
 * reflection, so the print call lands in a local list instead of the print service. The other test
 * recreates the activity while the details show and waits for the list fragment. Both tests find
 * fragments through fragment(), which blocks until the tagged fragment is resumed and has a view,
 * so every later getView() call is non-null.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUISprintListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The guided phone sprint list's "details" row action: get_sprint_details fills the details
 * screen, its tracking label shows the package's QR code, and Print hands the label to Android's
 * print framework.
 */
@RunWith(RobolectricTestRunner.class)
public class SprintDetailsLabelsTest {
    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        // Set after logIn, so each test starts with the vehicle checklist counted as done,
        // whatever checklist state the login left in the AppData singleton.
        AppData.getInstance().setVehicleChecklistDone(true);
    }

    @After
    public void tearDown() {
        // Stops the server started in logIn, so the next test starts its own.
        DriverSession.stopServer();
    }

    @Test
    public void detailsThenLabelPreviewThenPrint() throws Exception {
        final PhoneGuidedUISprintListActivity activity =
                Robolectric.buildActivity(PhoneGuidedUISprintListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // Waits for all 8 rows from the server and for at least one row view to be laid out,
        // because getChildAt(0) returns null until rows are drawn.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 8 && list.getChildCount() > 0; }
        });

        // Row 0 (pickup of package 9001, sprint 501) is selected and carries the menu.
        list.getChildAt(0).findViewById(R.id.details).performClick();
        // The details fragment is found by its TAG; the asserts read row 0's sprint id and its
        // from and to names.
        final Fragment details = fragment(activity, PhoneSprintDetailsFragment.TAG);
        assertEquals("501", text(details, R.id.tvSprintId));
        assertEquals("Iris Bloom", text(details, R.id.tvFrom));
        assertEquals("Ana Lopez", text(details, R.id.tvTo));

        details.getView().findViewById(R.id.btnTrackingLabel).performClick();
        final Fragment preview = fragment(activity, PhoneTrackingLabelPreviewFragment.TAG);
        final ListView labels = (ListView) preview.getView().findViewById(R.id.listView);
        // The preview's list fills after the fragment resumes, so the wait ends only once exactly
        // one label row is laid out.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return labels.getChildCount() == 1; }
        });
        assertEquals("SD100001", ((TextView) labels.getChildAt(0).findViewById(R.id.tvTrackingIDValue)).getText().toString());
        // The QR image must be a BitmapDrawable holding a bitmap; any other drawable type fails
        // here with a ClassCastException rather than an assertion.
        assertNotNull(((BitmapDrawable) ((ImageView) labels.getChildAt(0).findViewById(R.id.ivQrCode)).getDrawable()).getBitmap());

        // The print framework's service is replaced by one that records the jobs it is handed (and,
        // as on a device, the activity's print manager belongs to the activity).
        final List<String> jobs = new ArrayList<>();
        // The PrintManager is taken from the activity, so the fields set below belong to the same
        // instance that the preview's Print button is expected to use.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // mContext and mService are private framework fields, so they are reached by reflection
        // with setAccessible.
        Field owner = PrintManager.class.getDeclaredField("mContext");
        owner.setAccessible(true);
        owner.set(printManager, activity);
        Field service = PrintManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        // IPrintManager is not public API, so it is loaded by name and implemented with a dynamic
        // proxy.
        Class<?> iPrintManager = Class.forName("android.print.IPrintManager");
        service.set(printManager, Proxy.newProxyInstance(iPrintManager.getClassLoader(), new Class<?>[]{iPrintManager},
                (proxy, method, args) -> {
                    // Only calls named print are recorded, by their first argument cast to String;
                    // every call, print or not, returns null.
                    if (method.getName().equals("print")) jobs.add((String) args[0]);
                    return null;
                }));
        // One press must produce exactly one print call, and its first argument must be the
        // preview fragment's TAG.
        preview.getView().findViewById(R.id.btnPrint).performClick();
        assertEquals(1, jobs.size());
        assertEquals(PhoneTrackingLabelPreviewFragment.TAG, jobs.get(0));
    }

    /** Recreated while the details show (rotation): the restored details build their view, and the list opens. */
    @Test
    public void detailsSurviveRecreation() throws Exception {
        // The ActivityController is kept, not just the activity, because recreate() is called on
        // it later.
        ActivityController<PhoneGuidedUISprintListActivity> controller =
                Robolectric.buildActivity(PhoneGuidedUISprintListActivity.class).setup();
        // This list belongs to the first activity instance and is used only before recreation.
        final ListView list = (ListView) controller.get().findViewById(R.id.listView);
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 8 && list.getChildCount() > 0; }
        });
        list.getChildAt(0).findViewById(R.id.details).performClick();
        fragment(controller.get(), PhoneSprintDetailsFragment.TAG);

        // recreate() replaces the activity, so controller.get() below returns the new instance,
        // and the old views are no longer read.
        controller.recreate();
        // No assert follows: the test passes when the wait inside fragment() sees the list
        // fragment on the recreated activity.
        fragment(controller.get(), PhoneGuidedUISprintListFragment.TAG);
    }

    /**
     * Waits until the tagged fragment is found, resumed and has a view, then looks it up again to
     * return it, because the Callable cannot hand back its local.
     */
    private static Fragment fragment(final PhoneGuidedUISprintListActivity activity, final String tag) throws Exception {
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isResumed() && f.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads a TextView's text from a fragment's view; callers pass only fragments returned by
     * fragment(), so getView() is set.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
