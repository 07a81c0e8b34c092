/*
 * Base activity that sets up shared app state on create, checks location permission and settings
 * on every start to launch background services, and runs its own fragment navigation beside the
 * FragmentManager back stack. Fragments opened onto the back stack are tracked by tag in
 * fragmentStack, with the entry name each was added under kept in backMap; onBackPressed and
 * replaceTopFragment act on the newest of them, while fragments opened without back stack replace
 * a single currentFragment. Fragment changes are posted with runOnUiThread and skipped once state
 * is saved. The active flag gates progress dialogs and toasts.
 */
package com.lantetor.sprintdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.location.SprintDriveLocationService;
import com.lantetor.sprintdrive.utils.AppInfoUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.dialogs.ProgressDialog;
import com.lantetor.sprintdrive.views.phone.fragment.PhoneDriverBadgeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract public class BaseSprintDriveActivity extends AppCompatActivity {

    /**
     * Request code for the combined permission request made in checkLocationPermission;
     * onRequestPermissionsResult handles only this code itself and hands every other code to the
     * superclass.
     */
    protected static final int PERMISSION_REQUEST_LOCATION = 2001;
    protected static final int REQUEST_CODE_SCHEDULE_ALARM = 422;

    /**
     * Maps each back-stacked fragment tag to the back-stack entry name it was added under, built
     * as sourceTag + "_" + tag, so sourceTag "list" and tag "detail" map detail to "list_detail".
     */
    protected HashMap<String, String> backMap;
    /**
     * Tags of fragments opened with addToBackStack, oldest first; the last element is the one
     * onBackPressed and replaceTopFragment act on, and entries are added to and removed from this
     * list and backMap together.
     */
    protected List<String> fragmentStack;
    /**
     * Tag of the latest fragment opened without back stack; that fragment is removed when the next
     * such fragment opens, or on a back press while fragmentStack is empty.
     */
    protected String currentFragment;
    /**
     * True from onSaveInstanceState until the next onStart; while set, openFragment and
     * replaceTopFragment do nothing, since a plain commit after state is saved throws
     * IllegalStateException.
     */
    protected boolean savedInstanceState;
    /**
     * Process-wide singleton shared with the rest of the app, filled in onCreate and reset by
     * clearUserData.
     */
    protected AppData appData;
    /**
     * True between onStart and onStop. showProgress and toast calls are dropped while this is
     * false; hideProgress is deferred to the next onStart.
     */
    protected boolean active;

    /**
     * Opens the database singleton and fills AppData before any subclass code runs, then creates
     * empty navigation collections; these are not restored from the Bundle, so a recreated
     * activity starts with no tracked fragments.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SprintDriveDb.getInstance(this); // load db

        appData = AppData.getInstance();
        AppInfoUtils.initAppData(appData, this);

        fragmentStack = new ArrayList<>();
        backMap = new HashMap<>();
    }

    /**
     * Clears savedInstanceState because commits are allowed again, replays a hideProgress that
     * arrived while stopped, and re-checks location on every start, so services start or the
     * permission prompt appears each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        savedInstanceState = false;
        if (hideProgressPending) {
            hideProgressPending = false;
            // onStart runs on the UI thread, so runOnUiThread executes the hide immediately rather
            // than queuing it.
            runOnUiThread(hideProgressRunnable);
        }
        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onStart");
        checkLocationPermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedInstanceState = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onStop");
        // Cleared after super.onStop; from here showProgress and showToast calls are dropped and
        // hideProgress is deferred.
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onDestroy");
    }

    /**
     * Stores the current epoch-millisecond time in private preferences on every key, touch or
     * trackball event; commit writes synchronously, so the value is on disk before the method
     * returns.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SharedPreferences sharedPref = getSharedPreferences(
                "9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("2379280a0c54f3713c44ccdc08009e25", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Lets outside callers check whether fragment transactions requested now would be skipped.
     */
    public boolean hasSavedInstanceState() {
        return savedInstanceState;
    }

    /**
     * Starts services only when fine location is granted and a location provider is on; otherwise
     * requests fine location, storage read and write, and camera together. The same request is
     * made when permission is already granted but location is off, and the result handler then
     * starts services without re-checking the setting.
     */
    protected void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && isLocationEnabled()) {
            startServices();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.CAMERA
                    }, PERMISSION_REQUEST_LOCATION);
        }
    }

    /**
     * Starts services only when the first four results are granted; their order matches the array
     * in checkLocationPermission: fine location, read storage, write storage, camera. Any denial
     * leaves services off until the next onStart asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                startServices();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * On KitKat and later reads LOCATION_MODE; if the setting is missing the default
     * LOCATION_MODE_OFF stays and the result is false. Older versions count any non-empty list of
     * allowed providers as enabled, and null or empty as disabled.
     */
    @SuppressWarnings("deprecation")
    protected boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Reached only after the permission and location checks pass; subclasses may override it to
     * change what starts.
     */
    protected void startServices() {
        BgServicesStarter.activate(this);
    }

    /**
     * The soft keyboard is closed through the focused view's window token, so with no focused view
     * nothing happens; HIDE_NOT_ALWAYS leaves a keyboard open that the user explicitly forced to
     * show.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Replaces the contents of containerViewId with f. With addToBackStack the transaction goes on
     * the back stack and tag is pushed onto fragmentStack; without it the previous currentFragment
     * is removed and tag becomes currentFragment, leaving fragmentStack unchanged. Calls after
     * onSaveInstanceState are dropped, not queued.
     */
    public void openFragment(
            Fragment f,
            int containerViewId,
            String tag,
            boolean addToBackStack,
            String sourceTag) {

        if(!savedInstanceState) {
            // A new instance for each call, so run() reads the fields set by this call.
            OpenFragmentRunnable openFragmentRunnable = new OpenFragmentRunnable();
            openFragmentRunnable.setFragment(f);
            openFragmentRunnable.setContainerViewId(containerViewId);
            openFragmentRunnable.setTag(tag);
            openFragmentRunnable.setAddToBackStack(addToBackStack);
            openFragmentRunnable.setSourceTag(sourceTag);
            runOnUiThread(openFragmentRunnable);
        }
    }

    /**
     * Carries one openFragment call's arguments to the UI thread; all updates to fragmentStack,
     * backMap and currentFragment happen inside run, on that thread.
     */
    private class OpenFragmentRunnable implements Runnable {
        private Fragment fragment;
        private int containerViewId;
        private String tag;
        private String sourceTag;
        private boolean addToBackStack;

        public void setFragment(Fragment f) {
            fragment = f;
        }

        public void setContainerViewId(int id) {
            containerViewId = id;
        }

        public void setTag(String t) {
            tag = t;
        }

        public void setAddToBackStack(boolean add) {
            addToBackStack = add;
        }

        public void setSourceTag(String sTag) {
            sourceTag = sTag;
        }

        @Override
        public void run() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(containerViewId, fragment, tag);
            if(addToBackStack) {
                // String concatenation turns a null sourceTag into "null", so tag "detail" with no
                // source gives "null_detail".
                String backTag = sourceTag + "_" + tag;
                ft.addToBackStack(backTag);
                fragmentStack.add(tag);
                backMap.put(tag, backTag);
                Log.d(BaseSprintDriveActivity.class.getSimpleName(), "openFragment backTag=" + backTag + ", tag=" + tag);
            } else {
                // ft.replace already removes fragments in the same container; this explicit remove
                // also covers a currentFragment held in another container.
                if(currentFragment != null) {
                    Fragment activeFragment = fragmentManager.findFragmentByTag(currentFragment);
                    if(activeFragment != null) {
                        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "openFragment remove activeFragment=" + currentFragment);
                        ft.remove(activeFragment);
                    }
                }
                currentFragment = tag;
            }
            // commit is asynchronous: the tracking fields above are already updated before the
            // FragmentManager applies the transaction.
            ft.commit();
        }
    }

    /**
     * One instance reused by every replaceTopFragment call; run reads whichever arguments were set
     * last.
     */
    private ReplaceTopRunnable replaceTopRunnable = new ReplaceTopRunnable();
    /**
     * Swaps the newest back-stacked fragment for f and maps the new tag to the old entry name, so
     * a later back press pops to the same point as before. With an empty fragmentStack it falls
     * back to openFragment without back stack, making f the currentFragment.
     */
    public void replaceTopFragment(
            Fragment f,
            int containerViewId,
            String tag) {

        if(!savedInstanceState) {
            replaceTopRunnable.setFragment(f);
            replaceTopRunnable.setContainerViewId(containerViewId);
            replaceTopRunnable.setTag(tag);
            runOnUiThread(replaceTopRunnable);
        }
    }

    private class ReplaceTopRunnable implements Runnable {
        private Fragment fragment;
        private int containerViewId;
        private String tag;

        public void setFragment(Fragment f) {
            fragment = f;
        }

        public void setContainerViewId(int id) {
            containerViewId = id;
        }

        public void setTag(String t) {
            tag = t;
        }

        @Override
        public void run() {
            Log.d(BaseSprintDriveActivity.class.getSimpleName(), "replaceTopFragment stack=" + fragmentStack.size());
            if(fragmentStack.size() > 0) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();

                // Worked case: fragmentStack [a, b] with b mapped to "a_b" and new tag c ends as
                // [a, c] with c mapped to "a_b"; b is gone from both structures.
                int lastIndex = fragmentStack.size() - 1;
                String lastTag = fragmentStack.get(lastIndex);
                String backTag = backMap.get(lastTag);
                fragmentStack.remove(lastIndex);
                backMap.remove(lastTag);

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(containerViewId, fragment, tag);

                // The old top is removed explicitly in case it sits outside containerViewId, where
                // replace would not reach it.
                Fragment topFragment = fragmentManager.findFragmentByTag(lastTag);
                if(topFragment != null) {
                    ft.remove(topFragment);
                    Log.d(BaseSprintDriveActivity.class.getSimpleName(), "replaceTopFragment remove=" + lastTag);
                }

                Log.d(BaseSprintDriveActivity.class.getSimpleName(),
                        "lastIndex=" + lastIndex + ", lastTag=" + lastTag + ", backTag=" + backTag + ", tag=" + tag);
                fragmentStack.add(tag);
                backMap.put(tag, backTag);
                ft.commit(); //using this will throw an exception if the activiy is gone
            } else {
                // openFragment re-checks savedInstanceState and posts a new runnable; called here
                // on the UI thread, runOnUiThread runs it immediately.
                openFragment(fragment, containerViewId, tag, false, null);
            }
        }
    }

    /**
     * Pops every back-stack entry synchronously, stopping early if a pop throws
     * IllegalStateException, then removes any fragments still found under tags in fragmentStack
     * with a commit that tolerates saved state, and finally empties fragmentStack and backMap.
     * currentFragment is left as it is. Must run on the UI thread, because popBackStackImmediate
     * executes transactions directly.
     */
    public void clearBackStack() {
        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "clearBackStack");
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager != null) {
            while (fragmentManager.getBackStackEntryCount() != 0) {
                try {
                    fragmentManager.popBackStackImmediate();
                } catch(IllegalStateException ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            for(String tag : fragmentStack) {
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if(fragment != null) {
                    ft.remove(fragment);
                }
            }
            ft.commitAllowingStateLoss();

            fragmentStack.clear();
            backMap.clear();
        }
    }

    /**
     * With a non-empty fragmentStack whose top fragment is still found, pops to that fragment's
     * entry, drops its tag from both structures and returns without calling super. If the top
     * fragment is not found, nothing is popped, the tag stays in fragmentStack, and super handles
     * the press. With an empty fragmentStack, currentFragment is removed before super runs.
     */
    @Override
    public void onBackPressed() {
        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "backStack=" + fragmentStack.size());

        FragmentManager fragmentManager = getSupportFragmentManager();

        if(fragmentStack.size() > 0) {

            int lastIndex = fragmentStack.size() - 1;
            String lastTag = fragmentStack.get(lastIndex);

            Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onBackPressed lastTag=" + lastTag);

            Fragment fragment = fragmentManager.findFragmentByTag(lastTag);
            if(fragment != null) {
                String backTag = backMap.get(lastTag);

                Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onBackPressed backTag=" + backTag);

                // INCLUSIVE pops the named entry and every entry added after it; for entries
                // "home_list" then "list_detail" and top tag detail, only "list_detail" goes. The
                // pop is asynchronous, so the lookup below still finds the fragment.
                fragmentManager.popBackStack(backTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                fragmentStack.remove(lastIndex);
                backMap.remove(lastTag);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                Fragment topFragment = fragmentManager.findFragmentByTag(lastTag);
                if(topFragment != null) {
                    Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onBackPressed remove=" + lastTag);
                    ft.remove(topFragment);
                }

                ft.commit();
                return;
            }
        } else if(currentFragment != null) {
            Fragment activeFragment = fragmentManager.findFragmentByTag(currentFragment);
            if(activeFragment != null) {
                Log.d(BaseSprintDriveActivity.class.getSimpleName(), "onBackPressed remove activeFragment=" + currentFragment);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(activeFragment);
                // Applied synchronously so the removal is finished before super.onBackPressed
                // handles the press.
                ft.commitNowAllowingStateLoss();
            }
        }
        super.onBackPressed();
    }

    private void removeActiveFragment() {
        Log.d(BaseSprintDriveActivity.class.getSimpleName(), "removeActiveFragment");
        if(currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment activeFragment = fm.findFragmentByTag(currentFragment);
            if (activeFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(activeFragment);
                ft.commit();

                Log.d(BaseSprintDriveActivity.class.getSimpleName(), "removeActiveFragment currentFragment=" + currentFragment);
            }
        }
    }

    /**
     * Returns early when a badge dialog is already registered under its tag, so repeated calls
     * while one is shown do not stack dialogs; the dialog itself is created when the runnable
     * runs.
     */
    protected void showBadge() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag(PhoneDriverBadgeDialog.TAG) != null) {
            return;
        }
        runOnUiThread(showBadgeRunnable);
    }

    private Runnable showBadgeRunnable = new Runnable(){
        @Override
        public void run() {
            final PhoneDriverBadgeDialog dialog = new PhoneDriverBadgeDialog();
            // Retained so the same dialog instance survives configuration changes instead of being
            // recreated.
            dialog.setRetainInstance(true);
            dialog.show(getSupportFragmentManager(), PhoneDriverBadgeDialog.TAG);
        }
    };

    /**
     * Clears driver, vehicle, route and load-list state in AppData, the saved user in the database
     * and the persisted route and load-list values, deletes the stored driver photo and pauses
     * location updates. vehicleChecklistDone is set to true and finishingSprint to false rather
     * than nulled.
     */
    protected void clearUserData() {
        appData.setUserData(null);
        appData.setDriver_profile(null);
        appData.setDriverPhotoPath(null);
        SprintDriveDb db = SprintDriveDb.getInstance(this);
        db.clearSavedUser();

        appData.setVehicle_id(null);
        appData.setVehicle_profile(null);
        appData.setTrackingLogTypes(null);
        appData.setVehicle_load_list_id(null);
        appData.setRoute_code(null);
        appData.setClients_name(null);

        AppStateUtils.setVehicle_load_list_id(getApplicationContext(), null);
        AppStateUtils.setRouteCode(getApplicationContext(), "");

        appData.setHqLocation(null);

        appData.setVehicleChecklistDone(true);

        appData.setFinishingSprint(false);

        appData.setBaseUrl(null);

        ImageUtils.deleteImageFile(getApplicationContext(), "driver.jpg");

        SprintDriveLocationService locationService = SprintDriveLocationService.getInstance(this);
        // When getInstance returns no service there are no updates to pause.
        if(locationService != null) {
            locationService.pauseLocationUpdate();
        }
    }

    /**
     * Clears user data first, then removes two keys from the same preferences file
     * onUserInteraction writes to; the interaction timestamp key is kept.
     */
    protected void logOff() {
        clearUserData();

        SharedPreferences sharedPref = getSharedPreferences(
                "9cf9f4c0e37854a150b35150f5355ee6",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("b64145fa89623d0c45c96380bc2bbe78");
        editor.remove("7a00fe47f5643751ff232c0bde3bfe13");
        editor.commit();
    }

    /**
     * Dropped while the activity is stopped. If the dialog already exists only its message
     * changes, so repeated calls update the text instead of opening a second dialog.
     */
    public void showProgress(String message) {
        if(!active) return;

        showProgressRunnable.setMessage(message);
        runOnUiThread(showProgressRunnable);
    }

    private class ShowProgressRunnable implements Runnable {
        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            FragmentManager fm = getSupportFragmentManager();
            ProgressDialog progressDialog =
                    (ProgressDialog) fm.findFragmentByTag(ProgressDialog.TAG);
            if (progressDialog == null) {
                progressDialog = new ProgressDialog();
                progressDialog.setRetainInstance(true);
                progressDialog.setDefaultMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show(fm, ProgressDialog.TAG);
                // Makes the show take effect at once, so a following run finds the dialog by tag
                // and only updates its message instead of adding a duplicate.
                fm.executePendingTransactions();
            } else {
                progressDialog.setMessage(message);
            }
        }
    }

    /**
     * Reused by every showProgress call; run uses the message set most recently.
     */
    private ShowProgressRunnable showProgressRunnable = new ShowProgressRunnable();

    /**
     * Set by hideProgress while stopped and cleared in onStart when the hide is run; repeated
     * hides while stopped collapse into one.
     */
    private boolean hideProgressPending;

    public void hideProgress() {
        // When stopped, the call is deferred until the next onStart.
        if(!active) {
            hideProgressPending = true;
            return;
        }

        runOnUiThread(hideProgressRunnable);
    }

    /**
     * dismissAllowingStateLoss does not throw when state is already saved; nothing happens when no
     * progress dialog is registered.
     */
    private Runnable hideProgressRunnable = new Runnable(){
        @Override
        public void run() {
            FragmentManager fm = getSupportFragmentManager();
            ProgressDialog progressDialog =
                    (ProgressDialog) fm.findFragmentByTag(ProgressDialog.TAG);
            if(progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        }
    };

    /**
     * Dropped while stopped, with no deferral as hideProgress has; the string is resolved on the
     * UI thread and the short toast is centred on screen.
     */
    public void showToast(final int resId) {
        if(!active) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(resId);
                Toast toast = Toast.makeText(BaseSprintDriveActivity.this, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Same as the resource-id form, for literal text.
     */
    public void showToast(final String message) {
        if(!active) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BaseSprintDriveActivity.this, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
