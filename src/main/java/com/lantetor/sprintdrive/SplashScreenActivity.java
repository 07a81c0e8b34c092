package com.lantetor.sprintdrive;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.LoginSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoginSyncManagerCallback;
import com.lantetor.sprintdrive.models.ApiMode;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.phone.PhoneMainActivity;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.tablet.TabletMainActivity;

/**
 * Launcher. With no stored user it shows the login form; with one it logs in again with the
 * stored credentials, as UserSessionManager does. Either way LoginSyncManager runs the login
 * chain, and on success the main activity for this screen and UI mode opens.
 */
public class SplashScreenActivity extends BaseSprintDriveActivity {

    public static final String TAG = SplashScreenActivity.class.getSimpleName();

    private View llLoginForm;
    private EditText etUserName;
    private EditText etPassword;
    private TextView tvMessage;

    /**
     * Kept in a field: LoginSyncManager holds its callback weakly. Results may arrive off the main
     * thread, so views are touched through runOnUiThread.
     */
    private ILoginSyncManagerCallback loginCallback = new ILoginSyncManagerCallback() {
        @Override
        public void onLoginOk() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    startActivity(new Intent(SplashScreenActivity.this, getMainActivityClass()));
                    finish();
                }
            });
        }

        @Override
        public void onLoginFailed(String error_message) {
            showLoginError(error_message);
        }

        @Override
        public void onLoginFailed(String error_message, boolean retry) {
            showLoginError(error_message);
        }

        @Override
        public void showMessage(String message) {
            showProgress(message);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        llLoginForm = findViewById(R.id.llLoginForm);
        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        tvMessage = (TextView) findViewById(R.id.tvMessage);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = etUserName.getText().toString().trim();
                String password = etPassword.getText().toString();
                // An empty field is refused before any request is made.
                if (userName.length() == 0 || password.length() == 0) {
                    tvMessage.setText(R.string.splash_error_message_empty_login);
                    return;
                }
                hideKeyboard();
                login(userName, password);
            }
        });

        // A stored session (user id above 0 and its base URL) logs in again without typing.
        UserData userData = UserDataUtils.getUserData(this);
        if (userData != null) {
            llLoginForm.setVisibility(View.GONE);
            login(userData.username, userData.password);
        }
    }

    /**
     * Sets the API mode and the base URL for it, rebuilds the API clients on that URL, then starts
     * the login chain. The system property sprintdrive.baseUrl, when set, replaces the build's URL.
     */
    private void login(String userName, String password) {
        String apiMode = BuildConfig.IS_BETA ? ApiMode.TEST.getValue() : ApiMode.LIVE.getValue();
        AppStateModel.getInstance(getApplicationContext()).setApiMode(getApplicationContext(), apiMode);
        String baseUrl = BuildConfig.IS_BETA ? BuildConfig.BASE_URL_TEST : BuildConfig.BASE_URL_PROD;
        appData.setBaseUrl(System.getProperty("sprintdrive.baseUrl", baseUrl));
        SprintDriveAPIWrapper.getInstance(getApplicationContext()).reset();

        tvMessage.setText("");
        new LoginSyncManager(getApplicationContext(), userName, password, loginCallback).start();
    }

    private void showLoginError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                llLoginForm.setVisibility(View.VISIBLE);
                tvMessage.setText(message);
            }
        });
    }

    /**
     * A large screen is a tablet; the UI mode setting picks the classic or the guided shell.
     */
    private Class<?> getMainActivityClass() {
        boolean tablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean tabbed = AppSettingsModel.getInstance(getApplicationContext()).getUiModeTabbed();
        if (tablet) {
            return tabbed ? TabletGuidedUIMainActivity.class : TabletMainActivity.class;
        }
        return tabbed ? PhoneGuidedUIMainActivity.class : PhoneMainActivity.class;
    }
}
