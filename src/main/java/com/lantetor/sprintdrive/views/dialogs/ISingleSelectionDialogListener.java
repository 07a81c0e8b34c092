package com.lantetor.sprintdrive.views.dialogs;

/**
 * Single-choice result: the selected index on Yes, or No with no index.
 */
public interface ISingleSelectionDialogListener {
    void onYesPress(int selected);
    void onNoPress();
}
