/*
 * Single no-argument callback the implementer receives when details are saved.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneDsaAntechItemDetailsFragmentCallback {
    void onSave();
}
