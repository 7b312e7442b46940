// Stand-in for Firebase Authentication, under the short names the app calls: an anonymous sign-in that gives
// one generated user id for the process, reported to the auth-state listeners on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /** AuthStateListener */
    public interface a_2 {
        void a(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final CopyOnWriteArrayList<a_2> listeners = new CopyOnWriteArrayList<a_2>();
    private l currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** getCurrentUser */
    public l a() {
        return currentUser;
    }

    /** addAuthStateListener: the listener hears the current state, then every change. */
    public void a(final a_2 listener) {
        listeners.add(listener);
        post(listener);
    }

    /** removeAuthStateListener */
    public void b(a_2 listener) {
        listeners.remove(listener);
    }

    /** signInAnonymously: keeps the user already signed in. */
    public void c() {
        if (currentUser == null) {
            currentUser = new l(UUID.randomUUID().toString().replace("-", ""));
            for (a_2 listener : listeners) post(listener);
        }
    }

    private void post(final a_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.a(FirebaseAuth.this);
            }
        });
    }
}
