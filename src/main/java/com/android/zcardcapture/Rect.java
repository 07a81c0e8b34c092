/*
 * Declares an empty public class with no members of its own.
 */
package com.android.zcardcapture;

public class Rect {
}
