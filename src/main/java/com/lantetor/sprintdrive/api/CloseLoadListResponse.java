package com.lantetor.sprintdrive.api;

/**
 * Parses into the inherited base fields only.
 */
public class CloseLoadListResponse extends SprintDriveAPIBaseResponse  {
	// data should be nothing...
}
