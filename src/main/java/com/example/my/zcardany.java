/*
 * Loads the cvlibbase and zcardany native libraries once, when the class is first initialized, and
 * declares instance methods implemented in native code.
 */
package com.example.my;

public class zcardany {

    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zcardany");
    }

    public native void create();

    public native int detect(String imagePath);

    public native int detectBuffer(int[] buffer, int width, int height);

    public native int[] crop(int index);

    public native int getCropWidth();

    public native int getCropHeight();

    public native void release();

}
