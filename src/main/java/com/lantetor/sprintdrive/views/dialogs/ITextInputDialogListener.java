package com.lantetor.sprintdrive.views.dialogs;

/**
 * Result of a dialog that returns a string: the submitted value or a cancel.
 */
public interface ITextInputDialogListener {
    void onSubmit(String value);
    void onCancel();
}
