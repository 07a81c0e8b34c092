/*
 * Holds bold, light and regular Typeface instances, each null until assigned.
 */
package com.lantetor.sprintdrive.models;

import android.graphics.Typeface;

public class FontData {
    public Typeface bold;
    public Typeface light;
    public Typeface regular;
}
