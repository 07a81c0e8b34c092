/*
 * One callback that shows or hides a capture screen's hold-steady indicator.
 */
package com.norvirel.mobilesdk.detect;

public interface CameraCardDetectBase {
	void setHoldSteadyTextVisibility(int visibility);
}
