/*
 * Four no-argument handlers for addon, print, scan and call presses, implemented by the
 * controller.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters.controller;

public interface IPhoneFinishSprintFragmentAdapterController {
    void onPressAddons();
    void onPressPrint();
    void onPressScan();
    void onPressCall();
}
