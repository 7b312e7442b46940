// Stand-in for Play services' GoogleApiClient under its short names (builder f.a_2, callbacks f.b_2, failure
// listener f.c): connecting always succeeds and calls the connection callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class f {

    public interface b_2 {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    public interface c {
        void a(com.google.android.gms.common.a_2 result);
    }

    public static class a_2 {
        final Context context;
        final List<Object> callbacks = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(b_2 callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public a_2 a(c listener) {
            return this;
        }

        public a_2 a(Api api) {
            return this;
        }

        public f b() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    final Context context;
    private final List<Object> callbacks;
    private boolean connected;

    f(Context context, List<Object> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) return;
            connected = true;
            for (Object callback : callbacks) {
                if (callback instanceof b_2) ((b_2) callback).a((Bundle) null);
                else ((GoogleApiClient.ConnectionCallbacks) callback).onConnected(null);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public boolean d() {
        return connected;
    }

    public void c() {
        connected = false;
    }
}
