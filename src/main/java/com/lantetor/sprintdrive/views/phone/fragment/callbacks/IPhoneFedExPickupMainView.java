/*
 * Lets a caller set, through a boolean flag, whether the implementer should reset.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneFedExPickupMainView {
    void setShouldReset(boolean shouldReset);
}
