package com.norvirel.mobilesdk;

/**
 * Options of the card-processing request. One shared instance; callers set every field before
 * each call.
 */
public class ProcessImageRequestOptions {

    private static ProcessImageRequestOptions instance = null;

    /**
     * 0 front only, 1 front and back images, 3 front and PDF417 text.
     */
    public int CSSNCardType;
    public boolean autoDetectState;
    public int stateID;
    public boolean reformatImage;
    public int reformatImageColor;
    public int DPI;
    public boolean cropImage;
    public boolean faceDetec;
    public boolean signDetec;
    public int iRegion;

    private ProcessImageRequestOptions() {
    }

    public static ProcessImageRequestOptions getInstance() {
        if (instance == null) {
            instance = new ProcessImageRequestOptions();
        }
        return instance;
    }
}
