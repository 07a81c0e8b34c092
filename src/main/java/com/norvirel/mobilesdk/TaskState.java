package com.norvirel.mobilesdk;

/**
 * State of one of the SDK's background tasks, kept in AppContext.
 */
public enum TaskState {
    NEVER_STARTED, RUNNING, COMPLETED, FAILED, CANCELED
}
