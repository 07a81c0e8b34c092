/*
 * Runs work on the UI thread of a fragment's activity, but only while that activity is resumed.
 */
package com.lantetor.sprintdrive.utils;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class FragmentUtils {
    private static final String TAG = FragmentUtils.class.getSimpleName();

    public static final void runOnUiThread(Fragment fragment, Runnable runnable){
        if(fragment == null) return;
        if(!fragment.isAdded()) return;
        FragmentActivity act = fragment.getActivity();
        if(act != null){
            Lifecycle lifecycle = act.getLifecycle();
            if(lifecycle != null){
                Lifecycle.State state = lifecycle.getCurrentState();
                Log.d(TAG, "runOnUiThread state=" + state);
                // A runnable that arrives while the activity is not resumed, or while the fragment
                // is not added, is dropped rather than queued. If no lifecycle is available, the
                // runnable still runs.
                if(state != Lifecycle.State.RESUMED){
                    return;
                }
            }
            act.runOnUiThread(runnable);
        }
    }
}
