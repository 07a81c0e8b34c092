// Stand-in for Firebase Cloud Storage's FirebaseStorage (the library can't be had here): the
// bucket is the folder firebase-storage in the app's files dir.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
