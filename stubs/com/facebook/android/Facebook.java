// Stand-in for the old Facebook Android SDK's Facebook client (no registry here serves an SDK that
// runs without the unserved support library, and Facebook is unreachable). Sign-in is not rebuilt:
// authorize() completes at once with a new token that expires in 60 days. request() does the real
// work: an HTTP GET of <base>/<graphPath>?access_token=<token>&<parameters>, where <base> is the
// system property "facebook.graph.url", and returns the body.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private String mAccessToken;
    private long mAccessExpires;

    /** The app id is only needed by the real sign-in. */
    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /** Time in milliseconds at which the token expires; 0 means it never does. */
    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /**
     * Sets a new token and its expiry, then hands both to onComplete at once, under
     * "access_token" and "expires_in" (seconds).
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        setAccessToken(UUID.randomUUID().toString());
        setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MILLIS / 1000));
        listener.onComplete(values);
    }

    /** authorize() starts no activity, so there is no result to take. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle());
    }

    public String request(String graphPath, Bundle parameters)
            throws MalformedURLException, IOException {
        String base = System.getProperty("facebook.graph.url");
        if (base == null) {
            throw new MalformedURLException("system property facebook.graph.url is not set");
        }
        StringBuilder url = new StringBuilder(base.replaceAll("/+$", "")).append('/').append(graphPath);
        char separator = graphPath.indexOf('?') < 0 ? '?' : '&';
        if (mAccessToken != null) {
            url.append(separator).append("access_token=").append(URLEncoder.encode(mAccessToken, "UTF-8"));
            separator = '&';
        }
        for (String key : parameters.keySet()) {
            url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            // An HTTP error status makes getInputStream throw an IOException here; the SDK's
            // request returned the error body instead.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
