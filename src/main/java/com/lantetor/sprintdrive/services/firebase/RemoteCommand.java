/*
 * Holds the command names that the messaging service matches against incoming messages.
 */
package com.lantetor.sprintdrive.services.firebase;

public class RemoteCommand {
    public static final String PUSH_LOGS = "PUSH_LOGS";
}
