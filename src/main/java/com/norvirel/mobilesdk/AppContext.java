/*
 * Keeps process-wide state in a lazily created singleton: four TaskState values that start as
 * NEVER_STARTED, a cropping flag and a shared Camera. The TaskState accessors synchronize on the
 * instance; the cropping flag and camera methods do not. getCamera opens the camera on first use
 * and caches it. releaseCamera closes it and clears the reference, after which the next getCamera
 * opens it again.
 */
package com.norvirel.mobilesdk;

import android.hardware.Camera;
import android.util.Log;

import com.norvirel.mobilesdk.detect.CameraCardDetectPopover;

/**
 * This is application context singleton that keeps the current
 * task states and the camera object.
 */
public class AppContext {

    private static final String className = AppContext.class.getName();
    
    private static AppContext instance = null;
    
    private Camera camera;

    private boolean cropping = false;

    private TaskState validationState = null;

    private TaskState activationState = null;

    private TaskState croppingState = null;
    
    private TaskState cardProcessingState = null;
    
    private CameraCardDetectPopover popover = null;
            
    private AppContext() {
        validationState = TaskState.NEVER_STARTED;
        activationState = TaskState.NEVER_STARTED;
        croppingState = TaskState.NEVER_STARTED;
        cardProcessingState = TaskState.NEVER_STARTED;
    }
    
    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        
        return instance;
    }

    public boolean isCropping() {
        return cropping;
    }

    public void setCropping(boolean cropping) {
        this.cropping = cropping;
    }


    /**
     * The task-state getters and setters lock the instance, so a read on one thread sees a write
     * made through a setter on another.
     */
    public synchronized TaskState getValidationState() {
        return validationState;
    }

    public synchronized void setValidationState(TaskState validationState) {
        this.validationState = validationState;
    }

    public synchronized TaskState getActivationState() {
        return activationState;
    }

    public synchronized void setActivationState(TaskState activationState) {
        this.activationState = activationState;
    }

    public synchronized TaskState getCroppingState() {
        return croppingState;
    }

    public synchronized void setCroppingState(TaskState croppingState) {
        this.croppingState = croppingState;
    }
    
    public synchronized TaskState getCardProcessingState() {
        return cardProcessingState;
    }

    public synchronized void setCardProcessingState(TaskState state) {
        cardProcessingState = state;
    }

    public Camera getCamera() {
        if (camera == null) {
            try {
                // Opens camera id 0. If that throws, the error is logged and null is returned, so
                // callers must check for null; the next call tries again.
                camera = Camera.open(0);
            } catch (Exception e){
                Log.v(className, "Error opening the camera.", e);
            }
        }
        
        return camera;
    }
    
    public void releaseCamera() {
        if (camera != null) {
            Log.v(className, "if (camera != null), releasing camera ...");
            // Each teardown step has its own try, so a failure in one still lets the later steps
            // run. The finally block clears the reference even when release throws.
            try {
                camera.stopPreview();
            }
            catch (Exception e) {
                Log.v(className, "Problem while releasing camera.", e);
            }
            try {
                camera.setPreviewCallback(null);
            }
            catch (Exception e) {
                Log.v(className, "Problem while releasing camera.", e);
            }
            try {
                camera.release();
            }
            catch (Exception e) {
                Log.v(className, "Problem while releasing camera.", e);
            }
            finally {
                camera = null;
            }
        }
    }
    
}
