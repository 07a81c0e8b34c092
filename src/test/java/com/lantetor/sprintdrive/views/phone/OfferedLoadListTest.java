/*
 * Tests how offers of load lists are handled against a server restarted for each test.
 * DriverSession.offer publishes an offer, and the main activity then opens the offer screen: a
 * fragment in the classic shell, or a next screen built from the started intent in the guided
 * shell. Tests press View and Grab and check the results. These are the details list, the server's
 * accepted_load_lists and load list records, the local load list id, and the server's error toast.
 * Two tests stop the activity while a request is in flight, then check what is shown on resume.
 */
package com.lantetor.sprintdrive.views.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.views.dialogs.ProgressDialog;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIOfferLoadActivity;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDashboardFragment;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneOfferLoadListDetails;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneOfferLoadListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offered load list: an offer event published on the Pusher replacement reaches the main
 * activity's PusherService through Pusher's client and opens the offer screen; View fetches the
 * details and Grab assigns the list, tells the server it was accepted and syncs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfferedLoadListTest {

    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        Context context = RuntimeEnvironment.getApplication();
        DriverSession.logIn(context);
        // The vehicle checklist is marked done before any activity is built.
        AppData.getInstance().setVehicleChecklistDone(true);
    }

    @After
    public void stopServer() {
        DriverSession.stopServer();
    }

    /** Classic phone: the offer of list 3002 (one package, zone 5) is viewed and grabbed. */
    @Test
    public void offerIsListedViewedAndGrabbed() throws Exception {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        Fragment offers = offerOf3002(main);
        ListView listView = (ListView) offers.getView().findViewById(R.id.listView);
        // List 3002 is offered with a single package, whose row shows zone 5.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("5", ((TextView) listView.getChildAt(0).findViewById(R.id.tvZoneValue)).getText().toString());

        listView.getChildAt(0).findViewById(R.id.btnView).performClick();
        // View loads the details asynchronously, so the test waits until they replace the offer
        // list in mainContent.
        DriverSession.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof PhoneOfferLoadListDetails);
        shadowOf(Looper.getMainLooper()).idle();
        ListView details = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView().findViewById(R.id.listView);
        assertEquals("32 Post Aly, Seattle, WA 98104", ((TextView) details.getChildAt(0).findViewById(R.id.tvPickup)).getText().toString());
        // Going back returns to the offer list.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The list is looked up again after going back rather than reusing the earlier ListView
        // reference.
        listView = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView().findViewById(R.id.listView);
        listView.getChildAt(0).findViewById(R.id.btnGrab).performClick();
        DriverSession.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof PhoneDashboardFragment);
        // Grab is checked in three places: the server's accepted record for 3002, the server's
        // list now bearing driver 7, and the app's own load list id.
        JsonArray accepted = DriverSession.serverRecords("accepted_load_lists");
        assertEquals(1, accepted.size());
        assertEquals("3002", accepted.get(0).getAsJsonObject().get("vehicle_load_list_id").getAsString());
        JsonObject list = DriverSession.serverLoadList("3002");
        assertEquals(7, list.get("driver_id").getAsInt());
        assertEquals(Long.valueOf(3002), AppStateUtils.getVehicle_load_list_id(main));
    }

    /** Guided phone: grabbing an offer the server no longer has shows the server's refusal. */
    @Test
    public void grabOfAWithdrawnOfferShowsTheServersError() throws Exception {
        PhoneGuidedUIMainActivity main = Robolectric.buildActivity(PhoneGuidedUIMainActivity.class).setup().get();
        // 3999 is a list the server does not hold, so its grab is refused.
        DriverSession.offer("3999");
        // The offer makes the guided main start a screen, and its intent is read here and used to
        // build that screen by hand.
        Intent next = DriverSession.nextScreen(main);
        PhoneGuidedUIOfferLoadActivity screen = Robolectric.buildActivity(PhoneGuidedUIOfferLoadActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) screen.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.btnGrab).performClick();
        // The toast must carry the server's exact message text.
        DriverSession.waitFor(() -> "Load list 3999 was not found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Classic phone: a grab answered while the app is in the background leaves no progress shown on return. */
    @Test
    public void grabAnsweredInTheBackgroundHidesItsProgress() throws Exception {
        ActivityController<PhoneMainActivity> controller = Robolectric.buildActivity(PhoneMainActivity.class).setup();
        PhoneMainActivity main = controller.get();
        // Grab is pressed directly on the offer fragment, and the activity is stopped at once, so
        // the answer arrives while it is in the background.
        offerOf3002(main).onPressGrab(0);
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The grab has completed only once the shared AppData holds list 3002.
        DriverSession.waitFor(() -> Long.valueOf(3002).equals(AppData.getInstance().getVehicle_load_list_id()));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After restart and resume, no progress dialog may remain under its tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG));
    }

    /** Classic phone: details answered while the app is in the background open on return. */
    @Test
    public void detailsAnsweredInTheBackgroundOpenOnReturn() throws Exception {
        ActivityController<PhoneMainActivity> controller = Robolectric.buildActivity(PhoneMainActivity.class).setup();
        PhoneMainActivity main = controller.get();
        offerOf3002(main).onPressView(0);
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The View request counts as answered once its progress dialog is gone, which happens
        // while the activity is still stopped.
        DriverSession.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG) == null);
        controller.restart().resume();
        // The details screen must then appear after resume.
        DriverSession.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof PhoneOfferLoadListDetails);
    }

    /** Publishes the offer of list 3002 and returns the classic phone's offer screen it opens. */
    private static PhoneOfferLoadListFragment offerOf3002(PhoneMainActivity main) throws Exception {
        // Publishing alone is not enough: the offer fragment is added asynchronously, so the
        // helper polls mainContent before casting.
        DriverSession.offer("3002");
        DriverSession.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof PhoneOfferLoadListFragment);
        return (PhoneOfferLoadListFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }
}
