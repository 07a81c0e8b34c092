/*
 * Tells the implementer an attachment was deleted, passing its destination file name.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneDsaReviewPhotoAttachmentFragmentCallback {
    void didDeleteAttachment(String destFileName);
}
