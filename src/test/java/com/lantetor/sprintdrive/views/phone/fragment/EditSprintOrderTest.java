/*
 * Drives the guided phone sprint list against the server DriverSession starts, and after each edit
 * compares the edit adapter's stops with serverStops, so the app and the server are checked to
 * agree on the order of load list 3001. The steps are: open the edit screen from a row's delete
 * action, remove one sprint, blank one stop's coordinates and sort, then save. stops and
 * serverStops render both sides in the same "package_id action_type" form. resumed waits for a
 * tagged fragment before its views are used.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.dialogs.ConfirmationDialog;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUISprintListActivity;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneEditSprintsDraggableAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The guided phone sprint list's "delete" row action opens the edit screen: a sprint is removed
 * (remove_from_load_list), a stop without coordinates is geocoded for the auto-sort, the sorted
 * order is saved (update_load_list) and the sprint list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditSprintOrderTest {
    /**
     * Runs before each test: the server must be up before logIn, and the checklist flag is set
     * before any screen opens.
     */
    @Before
    public void logIn() throws Exception {
        DriverSession.startServer();
        DriverSession.logIn(RuntimeEnvironment.getApplication());
        AppData.getInstance().setVehicleChecklistDone(true);
    }

    @After
    public void tearDown() {
        // AppData is a singleton, so the location set during the test would otherwise carry into
        // later tests.
        AppData.getInstance().setCurrentLocation(null);
        DriverSession.stopServer();
    }

    @Test
    public void removeSortAndSaveShowTheNewOrder() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist when
        // they are looked up.
        final PhoneGuidedUISprintListActivity activity =
                Robolectric.buildActivity(PhoneGuidedUISprintListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // Eight rows are four packages with a pickup and a delivery each; a laid-out child is
        // needed because getChildAt(0) below returns null until a row is drawn.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getAdapter().getCount() == 8 && list.getChildCount() > 0; }
        });

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        final Fragment edit = resumed(activity, PhoneEditSprintsFragment.TAG);
        // DragListView keeps its rows in an inner RecyclerView, whose adapter is the draggable
        // one.
        final RecyclerView rows = ((DragListView) edit.getView().findViewById(R.id.listView)).getRecyclerView();
        final PhoneEditSprintsDraggableAdapter adapter = (PhoneEditSprintsDraggableAdapter) rows.getAdapter();
        // Opened while a background sync rewrites the stored list, the edit list may load it empty:
        // Reset loads it again.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (adapter.getItemCount() != 8) edit.getView().findViewById(R.id.btnReset).performClick();
                return adapter.getItemCount() == 8 && rows.getChildCount() > 0;
            }
        });

        // Remove sprint 502 (package 9003) through its row's remove icon and the confirmation.
        rows.scrollToPosition(2);
        // findViewHolderForAdapterPosition returns null until the row at position 2 is bound, so
        // the test waits after scrolling to it.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows.findViewHolderForAdapterPosition(2) != null; }
        });
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivRemove).performClick();
        // The remove icon only opens a ConfirmationDialog; nothing is removed until its positive
        // button is pressed.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return activity.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG) != null; }
        });
        ((AlertDialog) ((ConfirmationDialog) activity.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.TAG))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Six is eight minus sprint 502's pickup and delivery rows.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return adapter.getItemCount() == 6; }
        });
        assertEquals(Arrays.asList("9001 pickup", "9002 pickup", "9004 pickup", "9001 delivery", "9002 delivery",
                "9004 delivery"), stops(adapter.getPackages()));
        assertEquals(stops(adapter.getPackages()), serverStops());

        // The driver stands at the pickup address of 9004, which has lost its coordinates: the sort
        // geocodes its address first.
        Location here = new Location("test");
        here.setLatitude(47.6085);
        here.setLongitude(-122.3380);
        AppData.getInstance().setCurrentLocation(here);
        // After the removal, position 2 holds 9004's pickup, as the order asserted above shows.
        final PackageDataModel noCoords = adapter.getPackAtPosition(2);
        noCoords.latitude = "";
        noCoords.longitude = "";
        // Snapshot of the server order, used below to tell that the sort has sent a new one.
        final List<String> before = serverStops();
        edit.getView().findViewById(R.id.btnSort).performClick();
        DriverSession.waitFor(new Callable<Boolean>() {
            // The blanked field on the same model object becoming 47.6085, the driver's own
            // latitude, shows that the geocoding ran.
            public Boolean call() { return "47.6085".equals(noCoords.latitude); }
        });
        // The sorted order is sent and the edit list reloads in it.
        DriverSession.waitFor(new Callable<Boolean>() {
            // Both conditions are needed: the server order must differ from the snapshot, and the
            // reloaded edit list must match it.
            public Boolean call() throws Exception { return !serverStops().equals(before) && stops(adapter.getPackages()).equals(serverStops()); }
        });
        final List<String> sorted = serverStops();
        // 9004, whose pickup is where the driver stands, moves to the front of both the pickups
        // and the deliveries.
        assertEquals(Arrays.asList("9004 pickup", "9001 pickup", "9002 pickup", "9004 delivery", "9001 delivery",
                "9002 delivery"), sorted);

        edit.getView().findViewById(R.id.btnSave).performClick();
        final Fragment back = resumed(activity, PhoneGuidedUISprintListFragment.TAG);
        final ListView shown = (ListView) back.getView().findViewById(R.id.listView);
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<PackageDataModel> packs = new ArrayList<>();
                // The list adapter exposes its items one at a time, so they are gathered into a
                // list for stops().
                for (int i = 0; i < shown.getAdapter().getCount(); i++) packs.add((PackageDataModel) shown.getAdapter().getItem(i));
                return stops(packs).equals(sorted);
            }
        });
    }

    /**
     * For example, package 9001 with action pickup becomes "9001 pickup", the same form
     * serverStops builds.
     */
    private static List<String> stops(List<PackageDataModel> packs) {
        List<String> stops = new ArrayList<>();
        for (PackageDataModel p : packs) stops.add(p.package_id + " " + p.action_type);
        return stops;
    }

    /** The stops of load list 3001 as the server holds them. */
    private static List<String> serverStops() throws Exception {
        // Only the record whose vehicle_load_list_id is 3001 contributes; if there is no such
        // record, the result is empty.
        List<String> stops = new ArrayList<>();
        for (JsonElement list : DriverSession.serverRecords("load_lists")) {
            if (list.getAsJsonObject().get("vehicle_load_list_id").getAsLong() != 3001) continue;
            for (JsonElement c : list.getAsJsonObject().getAsJsonArray("contents")) {
                stops.add(c.getAsJsonObject().get("package_id").getAsLong() + " " + c.getAsJsonObject().get("action_type").getAsString());
            }
        }
        return stops;
    }

    /**
     * Waits until the tagged fragment exists, is resumed and has a view, then looks it up again,
     * since the callable cannot hand its result out.
     */
    private static Fragment resumed(final PhoneGuidedUISprintListActivity activity, final String tag) throws Exception {
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isResumed() && f.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
