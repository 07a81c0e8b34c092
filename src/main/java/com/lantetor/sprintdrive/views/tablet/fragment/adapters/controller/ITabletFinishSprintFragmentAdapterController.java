/*
 * Four press handlers that take no arguments and return nothing; implementers decide what each one
 * does.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller;

public interface ITabletFinishSprintFragmentAdapterController {
    public void onPressCall();
    public void onPressAddons();
    public void onPressScan();
    public void onPressPrint();
}
