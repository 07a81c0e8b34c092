/*
 * Reports a created file by package instance id and destination file name.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneDsaCreateAttachmentCallback {
    void onFileCreated(String packageInstanceId, String destFileName);
}
