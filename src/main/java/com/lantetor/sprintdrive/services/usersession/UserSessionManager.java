/*
 * Periodically logs the stored user in again on a background handler thread. The first run is
 * posted ten minutes after construction. Each run reads the stored user id; when it is positive,
 * the run loads the base URL and user data into AppData and starts a LoginSyncManager with the
 * saved credentials. Every login callback posts the next run twenty minutes later, so the cycle
 * continues only through those callbacks.
 */
package com.lantetor.sprintdrive.services.usersession;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lantetor.sprintdrive.api.syncmanagers.LoginSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoginSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.UserDataUtils;

public class UserSessionManager {
    public static final String TAG = UserSessionManager.class.getSimpleName();

    /**
     * 600,000 ms; WAIT_TIME doubles it to 1,200,000 ms, twenty minutes.
     */
    private static final long WAIT_TIME_INITIAL = (60 * 10) * 1000;
    private static final long WAIT_TIME = WAIT_TIME_INITIAL * 2;

    private static UserSessionManager instance;

    public static UserSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserSessionManager(context);
        }
        return instance;
    }

    private Context context = null;

    private Handler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * Set while a login is in flight and cleared by each callback, so a run arriving meanwhile
     * does nothing.
     */
    private boolean isActive;
    private boolean isFirstLoad;

    private LoginSyncManager syncManager;

    private AppData appData;

    private UserSessionManager(Context context) {
        Log.d(TAG, "init");
        this.context = context;
        this.isFirstLoad = true;
        this.appData = AppData.getInstance();

        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        // Starts the cycle from construction, so calling getInstance is enough to begin renewals.
        execute();
    }

    private void execute() {
        if (isFirstLoad) {//For initial wait of 10mins before renewing session
            isFirstLoad = false;
            handler.postDelayed(executor, WAIT_TIME_INITIAL);
        } else {
            if (isActive) {
                return;
            }
            Log.d(TAG, "Renewing session..." + System.currentTimeMillis());
            SharedPreferences pref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);

            // A missing id reads as 0.
            Long logged_user_id = pref.getLong("b64145fa89623d0c45c96380bc2bbe78", 0);
            // A zero or negative id skips the login, and because only the login callbacks post the
            // next run, renewals stop here.
            if (logged_user_id > 0) {
                isActive = true;
                //set baseUrl
                String baseUrl = UserDataUtils.getBaseUrl(context);
                appData.setBaseUrl(baseUrl);

                UserData userData = UserDataUtils.getUserData(context);
                // Without stored user data no login starts, so no next run is posted either.
                if (userData != null) {
                    appData.setUserData(userData);
                    // Credentials come from the stored user data; the callback below decides when
                    // the next run happens.
                    syncManager = new LoginSyncManager(context, userData.username, userData.password, loginSyncManagerCallback);
                    syncManager.start();
                }
            }
        }
    }

    private Runnable executor = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    private ILoginSyncManagerCallback loginSyncManagerCallback = new ILoginSyncManagerCallback() {

        @Override
        public void onLoginOk() {
            // The next run is scheduled twenty minutes after each login result, whether it
            // succeeded or failed.
            handler.postDelayed(executor, WAIT_TIME);
            isActive = false;
        }

        @Override
        public void onLoginFailed(String error_message) {
            handler.postDelayed(executor, WAIT_TIME);
            isActive = false;
        }

        @Override
        public void onLoginFailed(String error_message, boolean retry) {
            handler.postDelayed(executor, WAIT_TIME);
            isActive = false;
        }

        @Override
        public void showMessage(String message) {

        }
    };
}
