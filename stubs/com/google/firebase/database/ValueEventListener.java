// Stand-in for Firebase Realtime Database's ValueEventListener (the library can't be had here).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
