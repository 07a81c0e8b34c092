/*
 * Declares JNI methods whose bodies live in native code. The static block loads cvlibbase and then
 * zcard when the class is initialized, so a failed load makes class initialization fail and no
 * method here can be called.
 */
package com.android.zcardcapture;

public class zcard {
    public native int create(int width, int height, double ratio, int allow_flip);
    public native int detect(byte[] src_bits);
    public native int isUseful();
    public native int getCropWidth();
    public native int getCropHeight();
    public native int[] crop(byte[] src_bits, int rotation_mode);
    public native void release();
    
    public native int considierRegionX();
    public native int considierRegionY();
    public native int considierRegionWidth();
    public native int considierRegionHeight();
    
    public native int isTouchedLeft();
    public native int isTouchedUp();
    public native int isTouchedRight();
    public native int isTouchedDown();
        
    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zcard");
    }
    
    final static public int LANDSCAPE_MODE = 0;
    final static public int PHOTO_MODE = 1;
}
