/*
 * Receives captured bytes: JPEG in manual capture, a preview frame in automatic capture.
 */
package com.norvirel.mobilesdk.detect;

import android.hardware.Camera;

public interface PictureTakenListener
{
	void processPictureTaken(Camera camera, byte[] photo);
}
