// Stand-in for Google Play services tasks' OnFailureListener (the library can't be had here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
