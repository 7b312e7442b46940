// Stand-in for the Firebase Realtime Database's ValueEventListener.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    default void onCancelled(DatabaseError error) {
    }
}
