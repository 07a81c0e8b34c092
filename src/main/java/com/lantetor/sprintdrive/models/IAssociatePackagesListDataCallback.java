/*
 * Single no-argument callback signalling that associated package list data has changed.
 */
package com.lantetor.sprintdrive.models;

public interface IAssociatePackagesListDataCallback {
    
    void onUpdateData();
    
}
