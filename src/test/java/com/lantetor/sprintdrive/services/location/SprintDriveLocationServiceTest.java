/*
 * Logs the driver in, starts BgServicesStarter as a service, then feeds the app a battery
 * broadcast and a GPS fix. It checks that the battery values are stored, that PowerMonitorService
 * is the next service started, and that the fix becomes the last location. It also checks that the
 * fix reaches the replacement server as a vehicle location log for van 101.
 */
package com.lantetor.sprintdrive.services.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.DriverSession;
import com.lantetor.sprintdrive.services.power.PowerMonitorService;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background services, started as the program starts them, take the device's location
 * fixes; a fix becomes the app's last location and, in a clocked-in shift, is sent to the server
 * as a vehicle location log; the battery broadcast stores the level and charging state and starts
 * the power monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class SprintDriveLocationServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DriverSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DriverSession.stopServer();
    }

    @Test
    public void deviceFixBecomesLastLocationAndVehicleLocationLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriverSession.logIn(app);
        Robolectric.buildService(BgServicesStarter.class).create().startCommand(0, 1);
        // Level 45 on a scale of 100 is 45%, and 45 is also the raw level, so the check below
        // holds whether the app stores the raw value or the percentage.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45f, AppStateUtils.getBatteryLevel(app), 1e-3);
        assertTrue(AppStateUtils.isCharging(app));
        // getNextStartedService takes the oldest start not yet read, so this passes only if the
        // power monitor is the next service start recorded.
        assertEquals(PowerMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated only after a GPS listener is registered; a fix sent before any
        // listener exists would reach no one.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); }
        });

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6105);
        fix.setLongitude(-122.3365);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // 1e-9 allows only floating-point error, so the stored location must carry the fix's own
        // coordinates.
        Location last = AppStateUtils.getLastLocation(app);
        assertEquals(47.6105, last.getLatitude(), 1e-9);
        assertEquals(-122.3365, last.getLongitude(), 1e-9);
        // Records are matched on the exact string "47.6105", so any other formatting of the
        // latitude by the app would never match and the wait would time out. Vehicle id 101 is the
        // van logIn sets, and a wrong field fails at once rather than waiting.
        DriverSession.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JsonElement e : DriverSession.serverRecords("vehicle_location_logs")) {
                    JsonObject log = e.getAsJsonObject();
                    if ("47.6105".equals(log.get("latitude").getAsString())) {
                        assertEquals("-122.3365", log.get("longitude").getAsString());
                        assertEquals("101", log.get("vehicle_id").getAsString());
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
