// Stand-in for Firebase Cloud Storage's UploadTask (the library can't be had here): the finished
// outcome of an upload; each listener added is called once, on the main looper, if its outcome is
// the one that happened.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    private final Exception error;

    UploadTask(Exception error) {
        this.error = error;
    }

    public UploadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        if (error == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(new TaskSnapshot());
                }
            });
        }
        return this;
    }

    public UploadTask addOnFailureListener(final OnFailureListener listener) {
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(error);
                }
            });
        }
        return this;
    }
}
