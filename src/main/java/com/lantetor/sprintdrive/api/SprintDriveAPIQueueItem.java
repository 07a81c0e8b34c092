/*
 * Holds one pending API call: the method to run, its arguments and the callback for the reply.
 * Each constructor fills exactly one of params or multiPartParams and leaves the other null, so a
 * consumer can branch on which one is set.
 */
package com.lantetor.sprintdrive.api;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class SprintDriveAPIQueueItem {
    public SprintDriveAPIQueueItemMethod method;
    /**
     * Uses the raw Callback type, so its response type is not checked at compile time.
     */
    private retrofit2.Callback callback;
    public Map<String, String> params;
    public List<MultipartBody.Part> multiPartParams;

    public SprintDriveAPIQueueItem( SprintDriveAPIQueueItemMethod method, Map<String, String> params, retrofit2.Callback callback ) {
        this.method             = method;
        this.params             = params;
        this.callback           = callback;
        this.multiPartParams    = null;
    }

    public SprintDriveAPIQueueItem( SprintDriveAPIQueueItemMethod method, List<MultipartBody.Part> params, retrofit2.Callback callback ) {
        this.method             = method;
        this.params             = null;
        this.callback           = callback;
        this.multiPartParams    = params;
    }

    public retrofit2.Callback getCallback() {
        return callback;
    }
}
