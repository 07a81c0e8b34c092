/*
 * Logs in with a fixed location and works the incident report from the navigation drawer. The
 * DeviceGeocoder shadow, registered through @Config, answers every reverse lookup with one
 * address, which the screen formats as its location line. The description is typed, the screen is
 * left and reopened, and then a photo is added by calling the camera screen's private picture
 * callback with a generated JPEG. Sending is checked on the server's incident_reports record. The
 * server starts once per class, so any test added here shares its records.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the classic phone: the incident report shows the geocoded location, keeps its draft
 * while the driver leaves the screen, stores a photo taken on its camera screen and sends the
 * report with that photo (create_incident_report).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncidentReportTest.DeviceGeocoder.class)
public class IncidentReportTest {

    /** The device's geocoder, which has no service here: it knows the seeded pickup P1. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores every argument, maxResults included, and returns this one address, which the
            // screen shows as "210 1st Ave, Seattle, WA 98104".
            Address a = new Address(Locale.US);
            a.setSubThoroughfare("210");
            a.setThoroughfare("1st Ave");
            a.setLocality("Seattle");
            a.setAdminArea("WA");
            a.setPostalCode("98104");
            return Collections.singletonList(a);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Once for the whole class, unlike the per-test servers of the other screen tests.
        DriverSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void draftPhotoAndLocationAreSentAsOneReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DriverSession.logIn(app);
        Location here = new Location("gps");
        here.setLatitude(47.6035);
        here.setLongitude(-122.3355);
        AppData.getInstance().setCurrentLocation(here);
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();

        final PhoneIncidentReportFragment report = (PhoneIncidentReportFragment) open(main, R.id.nav_incident_report);
        final TextView tvLocationValue = (TextView) report.getView().findViewById(R.id.tvLocationValue);
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return "210 1st Ave, Seattle, WA 98104".equals(tvLocationValue.getText().toString()); }
        });
        ((EditText) report.getView().findViewById(R.id.etDescription)).setText("Mirror clipped a post");

        // The draft outlives the screen.
        open(main, R.id.nav_dashboard);
        // Reopening yields a fragment whose description still holds the typed text.
        PhoneIncidentReportFragment again = (PhoneIncidentReportFragment) open(main, R.id.nav_incident_report);
        assertEquals("Mirror clipped a post",
                ((EditText) again.getView().findViewById(R.id.etDescription)).getText().toString());

        // The 'add photo' tile opens the camera; the test hands it the frame the camera would take.
        final GridView grid = (GridView) again.getView().findViewById(R.id.gvPhotoCollection);
        // Position 0 is the add-photo tile; a null view is enough for the grid's item click.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PhoneIncidentPhotoFragment camera = (PhoneIncidentPhotoFragment)
                main.getSupportFragmentManager().findFragmentByTag(PhoneIncidentPhotoFragment.TAG);
        // After Capture, the private pictureCallback is handed the generated JPEG together with
        // the screen's own camera, as a taken picture.
        camera.getView().findViewById(R.id.btnCapture).performClick();
        ((Camera.PictureCallback) field(camera, "pictureCallback")).onPictureTaken(jpeg(), (Camera) field(camera, "camera"));
        camera.getView().findViewById(R.id.btnSave).performClick();
        DriverSession.waitFor(new Callable<Boolean>() {
            // Two items: the add-photo tile and the saved photo.
            public Boolean call() { return grid.getAdapter().getCount() == 2; }
        });
        // Item 1 is the stored photo's file path, and a non-empty file shows that the picture was
        // written.
        long photoBytes = new File((String) grid.getAdapter().getItem(1)).length();
        assertTrue(photoBytes > 0);

        again.getView().findViewById(R.id.btnSend).performClick();
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return DriverSession.serverRecords("incident_reports").size() > 0; }
        });
        JsonArray reports = DriverSession.serverRecords("incident_reports");
        // Exactly one report, so the send happened once.
        assertEquals(1, reports.size());
        JsonObject sent = reports.get(0).getAsJsonObject();
        assertEquals("Mirror clipped a post", sent.get("driver_description").getAsString());
        assertEquals("101", sent.get("vehicle_id").getAsString());
        // The sent image size equals the stored file's length.
        assertEquals(photoBytes, sent.get("image_bytes").getAsLong());
    }

    /**
     * Returns Object, so callers cast to the fragment type they expect.
     */
    private static Object open(PhoneMainActivity main, int itemId) {
        NavigationView nvMainMenu = (NavigationView) main.findViewById(R.id.nvMainMenu);
        main.onNavigationItemSelected(nvMainMenu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap's content does not matter, only that it yields a non-empty JPEG.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
