// Stand-in for Firebase Authentication: an anonymous sign-in that gives
// one generated user id for the process, reported to the auth-state listeners on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<AuthStateListener>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener hears the current state, then every change. */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Keeps the user already signed in. */
    public void signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
            for (AuthStateListener listener : listeners) post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
