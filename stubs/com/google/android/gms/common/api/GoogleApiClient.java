// Stand-in for Google Play services' GoogleApiClient (Play services is not served by any registry
// here and Google sign-in is unreachable). Sign-in is not rebuilt: connect() always succeeds. It
// lets each added Api load what it needs on a worker thread, then calls onConnected on the main
// looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Api> mApis;
    private boolean mConnecting;
    private boolean mConnected;
    /** Counts connect and disconnect calls, so a connect overtaken by a disconnect is dropped. */
    private int mAttempt;

    private GoogleApiClient(Builder builder) {
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mApis = new ArrayList<Api>(builder.mApis);
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        final int attempt = ++mAttempt;
        new Thread(new Runnable() {
            public void run() {
                for (Api api : mApis) {
                    api.onConnecting(GoogleApiClient.this);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (attempt != mAttempt) {
                            return;
                        }
                        mConnecting = false;
                        mConnected = true;
                        for (ConnectionCallbacks callbacks : mCallbacks) {
                            callbacks.onConnected(null);
                        }
                    }
                });
            }
        }).start();
    }

    public void disconnect() {
        mAttempt++;
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Kept for the callers: the stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * The scope is dropped here, while the real client asks for it at sign-in.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Builds with no Api too, unlike the real builder, which throws unless addApi was called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
