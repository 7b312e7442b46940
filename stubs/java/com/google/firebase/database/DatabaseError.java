// Stand-in for the Firebase Realtime Database's DatabaseError: the in-process database cancels no listener.
package com.google.firebase.database;

public class DatabaseError {
}
