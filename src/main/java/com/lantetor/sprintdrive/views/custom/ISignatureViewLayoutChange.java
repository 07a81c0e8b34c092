/*
 * Callback that passes on a changed flag and left, top, right and bottom coordinates.
 */
package com.lantetor.sprintdrive.views.custom;

public interface ISignatureViewLayoutChange {
    void onUpdate(boolean changed, int left, int top, int right, int bottom);
}
