package com.lantetor.sprintdrive.views.dialogs;

/**
 * Adds a Delete action to the submit and cancel callbacks of text input.
 */
public interface IAntechPickupQtyInputDialogListener extends ITextInputDialogListener {
    void onPressDelete();
}
