// Stand-in for Play services' GoogleApiClient (real names; the short-named calls are those of f).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;

public class GoogleApiClient extends f {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder extends f.a_2 {

        public Builder(Context context) {
            super(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return (GoogleApiClient) b();
        }
    }

    GoogleApiClient(Context context, List<Object> callbacks) {
        super(context, callbacks);
    }

    public void connect() {
        b();
    }

    public boolean isConnected() {
        return d();
    }

    public void disconnect() {
        c();
    }
}
