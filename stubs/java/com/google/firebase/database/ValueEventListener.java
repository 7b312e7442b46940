// Stand-in for the Firebase Realtime Database's ValueEventListener: the app implements either the real or the short names.
package com.google.firebase.database;

public interface ValueEventListener {

    default void onDataChange(DataSnapshot snapshot) {
        a(snapshot);
    }

    /** onDataChange */
    default void a(DataSnapshot snapshot) {
    }

    default void onCancelled(DatabaseError error) {
        a(error);
    }

    /** onCancelled */
    default void a(DatabaseError error) {
    }
}
