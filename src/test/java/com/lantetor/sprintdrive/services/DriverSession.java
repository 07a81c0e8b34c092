package com.lantetor.sprintdrive.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantetor.sprintdrive.BuildConfig;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.LoginSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoginSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.ApiMode;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.services.location.SprintDriveLocationService;
import com.lantetor.sprintdrive.services.location.VehicleLocationLogService;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.services.navigator.NavigatorService;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.services.useractivity.UserInteractionTimer;
import com.lantetor.sprintdrive.services.usersession.UserSessionManager;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import server.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the background services: the replacement server, a fresh process's singletons
 * and the seeded driver logged in by the app's own login chain.
 */
public final class DriverSession {
    private static ReplacementServer server;

    public static void startServer() throws Exception {
        server = ReplacementServer.start(0);
        System.setProperty("sprintdrive.baseUrl", server.url());
        System.setProperty("sprintdrive.googleUrl", server.url());
        // Left set when the server stops: unset, the app would dial Pusher's own host.
        System.setProperty("sprintdrive.pusherHost", server.pusherHost());
    }

    public static void stopServer() {
        settle();
        System.clearProperty("sprintdrive.baseUrl");
        System.clearProperty("sprintdrive.googleUrl");
        server.stop();
    }

    /**
     * Lets the app's work still under way (a log being sent, a list being refreshed) end while this
     * test's application exists: until ~0.5 s pass with no background task running and nothing due on
     * the main looper, at most ~10 s. Its replies would otherwise run at the next test's start, before
     * that test's application is made, and fail that test.
     */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, quiet = 0; quiet < 25 && i < 500; i++) {
            LockSupport.parkNanos(20000000L);
            quiet = tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The app's singletons outlive each test's application: drops them as a new process would,
     * then logs driver1 in as the splash does, with van 101 checked out and the shift clocked in.
     */
    public static void logIn(Context context) throws Exception {
        for (Class<?> c : new Class<?>[]{SprintDriveLocationService.class, MasterBgService.class,
                VehicleLocationLogService.class, TrackingLogService.class, UserSessionManager.class,
                LogService.class, SprintDriveAPIWrapper.class, SprintDriveDb.class, AppSettingsModel.class,
                AppStateModel.class, UserInteractionTimer.class, SprintListViewData.class, DsaSprintListViewData.class,
                NavigatorService.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppData appData = AppData.getInstance();
        appData.setUserData(null);
        appData.setVehicle_load_list_id(null);
        AppStateUtils.setApiMode(context, BuildConfig.IS_BETA ? ApiMode.TEST.getValue() : ApiMode.LIVE.getValue());
        appData.setBaseUrl(server.url());
        final String[] outcome = new String[1];
        ILoginSyncManagerCallback callback = new ILoginSyncManagerCallback() {
            public void onLoginOk() { outcome[0] = "ok"; }
            public void onLoginFailed(String error_message) { outcome[0] = error_message; }
            public void onLoginFailed(String error_message, boolean retry) { outcome[0] = error_message; }
            public void showMessage(String message) { }
        };
        // Background work left from an earlier test's application can, rarely, leave this login
        // with that test's session, which this server never issued: log in once more.
        for (int attempt = 0; attempt < 2 && !"ok".equals(outcome[0]); attempt++) {
            outcome[0] = null;
            new LoginSyncManager(context, "driver1", "pass1", callback).start();
            waitFor(new Callable<Boolean>() { public Boolean call() { return outcome[0] != null; } });
        }
        assertTrue(outcome[0], "ok".equals(outcome[0]));
        appData.setIs_clocked_in(true);
        appData.setVehicle_id(101L);
    }

    /** The records of one kind the server has received (GET /state). */
    public static JsonArray serverRecords(String kind) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(server.url() + "/state").openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray(kind);
        }
    }

    /**
     * Offers the load list on the Pusher replacement's channel, as the dispatch side does, once the
     * app's PusherService has subscribed to it.
     */
    public static void offer(String loadListId) throws Exception {
        String data = "{\"result\":\"success\",\"details\":[{\"vehicle_load_list_id\":\"" + loadListId + "\",\"operating_location_id\":\"1\","
                + "\"driver_id\":\"0\",\"zone_number\":\"5\",\"delivery_date\":\"2024-05-01\",\"total_packages\":\"1\",\"server_url\":\"127.0.0.1\"}]}";
        int[] reached = {0}; // published once: until a socket is reached, no one receives it
        waitFor(() -> reached[0] > 0 || (reached[0] = publish("lantetor_loadlist", "lantetor_offer_event", data)) > 0);
    }

    /** Publishes an event on the replacement's Pusher channel, as a dispatcher's backend does; the sockets it reached. */
    private static int publish(String channel, String event, String data) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/pusher/publish").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("channel=" + channel + "&event=" + event + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        try (InputStreamReader in = new InputStreamReader(post.getInputStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject().get("sockets").getAsInt();
        }
    }

    /** The next screen of this app that {@code from} starts (a permission request is skipped), within ~10 s. */
    public static Intent nextScreen(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(from).getNextStartedActivity();
                if (i != null && i.getComponent() != null && i.getComponent().getPackageName().equals(from.getPackageName())) {
                    next[0] = i;
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The server's load list with this id (GET /state), or null. */
    public static JsonObject serverLoadList(String id) throws Exception {
        for (JsonElement list : serverRecords("load_lists")) {
            if (list.getAsJsonObject().get("vehicle_load_list_id").getAsString().equals(id)) return list.getAsJsonObject();
        }
        return null;
    }

    /**
     * Runs the main looper, letting the app's threads and timers go on, until done (at most ~30 s of
     * real time). Its clock moves no faster than real time, so the app's own timers (load-list
     * re-syncs, session renewal, the idle badge) come due no sooner than on a device.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }
}
