/*
 * Callback that SprintListViewData invokes on the main thread once its package list has been
 * reloaded.
 */
package com.lantetor.sprintdrive.models;

public interface ISprintListViewDataCallback {
    
    void onUpdateData();
    
}
