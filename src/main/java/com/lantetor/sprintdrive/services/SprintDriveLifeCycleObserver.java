/*
 * Copies a lifecycle owner's resume, pause, stop and destroy events into the shared AppData state.
 * Create and start events are not recorded, so the state keeps its earlier value until the first
 * resume.
 */
package com.lantetor.sprintdrive.services;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import com.lantetor.sprintdrive.models.AppData;

public class SprintDriveLifeCycleObserver implements LifecycleObserver {

    public enum AppState {
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    private String observable;
    /**
     * The AppData singleton is captured once, when the observer is constructed.
     */
    private AppData appData = AppData.getInstance();

    public SprintDriveLifeCycleObserver(String observable) {
        this.observable = observable;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void didResume() {
        appData.setAppState(AppState.RESUMED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void didPause() {
        appData.setAppState(AppState.PAUSED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void didStop() {
        appData.setAppState(AppState.STOPPED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void didDestroy() {
        appData.setAppState(AppState.DESTROYED);
    }
}
