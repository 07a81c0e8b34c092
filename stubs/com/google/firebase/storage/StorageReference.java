// Stand-in for Firebase Cloud Storage's StorageReference (the library can't be had here): a path
// in the local bucket folder.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    /**
     * Copies the content at uri to the reference's file before returning, through a file in the
     * cache, so that the file appears whole, as an uploaded object does; the task tells how it went.
     */
    public UploadTask putFile(Uri uri) {
        Context context = FirebaseInitProvider.appContext();
        if (context == null) {
            return new UploadTask(new IllegalStateException("Firebase is not initialized"));
        }
        File target = new File(new File(context.getFilesDir(), "firebase-storage"), path);
        File part = new File(context.getCacheDir(), "firebase-upload-" + Thread.currentThread().getId());
        try {
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
            return new UploadTask(null);
        } catch (Exception e) {
            part.delete();
            return new UploadTask(e);
        }
    }
}
