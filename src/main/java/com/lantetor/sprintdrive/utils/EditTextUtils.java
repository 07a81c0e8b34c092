/*
 * Opens the soft keyboard for the given text field, and does nothing when either the context or
 * the field is null.
 */
package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {

    public static final void showInput(Context context, EditText edittext) {
        if(context == null) {
            return;
        }
        if(edittext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With SHOW_FORCED the keyboard stays open until it is closed explicitly.
        imm.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
    }

}
