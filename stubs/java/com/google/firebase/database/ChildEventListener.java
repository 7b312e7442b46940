// Stand-in for the Firebase Realtime Database's ChildEventListener: the app implements either the real or the short names.
package com.google.firebase.database;

public interface ChildEventListener {

    /** onChildAdded */
    void a(DataSnapshot snapshot, String previousChildName);

    /** onChildChanged */
    void b(DataSnapshot snapshot, String previousChildName);

    /** onChildMoved */
    void c(DataSnapshot snapshot, String previousChildName);

    default void onChildRemoved(DataSnapshot snapshot) {
        a(snapshot);
    }

    /** onChildRemoved */
    default void a(DataSnapshot snapshot) {
    }

    default void onCancelled(DatabaseError error) {
        a(error);
    }

    /** onCancelled */
    default void a(DatabaseError error) {
    }
}
