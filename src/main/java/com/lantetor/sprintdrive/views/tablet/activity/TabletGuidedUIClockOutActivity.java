/*
 * onCreate loads the guided-UI layout and opens the clock-out fragment in mainContent. The action
 * bar's up arrow and the back key share one exit path through onBackPressed. fragmentStack belongs
 * to the base activity and decides whether back pops a fragment or leaves the screen.
 */
package com.lantetor.sprintdrive.views.tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.tablet.TabletGuidedUIMainActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.TabletClockOutFragment;

/**
 * Tablet guided-UI screen hosting the clock-out fragment. Back, up and a finished clock-out return
 * to the main guided UI once fragmentStack is empty.
 */
public class TabletGuidedUIClockOutActivity extends TabletGuidedUIBaseActivity {
    public static final String TAG = TabletGuidedUIClockOutActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tablet_guided_ui);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected sends to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        openFragment(new TabletClockOutFragment(), R.id.mainContent, TabletClockOutFragment.TAG, false, null);
    }

    @Override
    public void onBackPressed() {
        // Zero means no pushed fragment is left to pop, so back leaves for the main screen.
        if (fragmentStack.size() == 0) {
            Intent windowIntent = new Intent(this, TabletGuidedUIMainActivity.class);
            startActivity(windowIntent);
            // finish removes this screen from the task, so it does not stay behind the main
            // screen.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true consumes the event, so the base class does not handle up a second
            // time.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The clock-out fragment asks for no tab; it leaves through onBackPressed.
     */
    @Override
    public void switchToTab(MainMenuTabTablet tab) {

    }
}
