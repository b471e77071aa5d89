// Stand-in for Google Play services' Google+ People API (Play services is not served by any
// registry here and Google+ is unreachable). It does the real work over HTTP: a GET of JSON in the
// People API's shape from the base address in the system property "plus.api.url":
//   <base>/people/me                  one person, loaded on the client's worker thread at connect
//   <base>/people/me/people/visible   {"items": [person, ...]} (pageToken as a query parameter)
// A person is {"id", "displayName", "nickname", "image": {"url"}, "objectType", "gender",
// "birthday"}. With no property, no server or no JSON the current person is null and
// loadVisible's status is not SUCCESS.
package com.google.android.gms.plus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class People {

    /**
     * There is no next page token here; the real result also carries getNextPageToken.
     */
    public interface LoadPeopleResult {
        Status getStatus();

        PersonBuffer getPersonBuffer();
    }

    private static final String TAG = "People";

    private final Map<GoogleApiClient, Person> mCurrentPeople =
            Collections.synchronizedMap(new WeakHashMap<GoogleApiClient, Person>());

    People() {
    }

    /** The signed-in person loaded when the client connected, or null if it could not be had. */
    public Person getCurrentPerson(GoogleApiClient client) {
        return mCurrentPeople.get(client);
    }

    void loadCurrentPerson(GoogleApiClient client) {
        try {
            mCurrentPeople.put(client, new Person(new JSONObject(get("people/me"))));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no current person: " + e);
            mCurrentPeople.remove(client);
        }
    }

    /** Fetches the visible people on a worker thread; the callback runs on the main looper. */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, final String pageToken) {
        // The client is ignored, so the request starts at once, while the real call is queued on
        // the client.
        final Pending pending = new Pending();
        new Thread(new Runnable() {
            public void run() {
                int code = CommonStatusCodes.SUCCESS;
                List<Person> people = new ArrayList<Person>();
                try {
                    String path = "people/me/people/visible";
                    if (pageToken != null) {
                        path += "?pageToken=" + URLEncoder.encode(pageToken, "UTF-8");
                    }
                    JSONArray items = new JSONObject(get(path)).optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        people.add(new Person(items.getJSONObject(i)));
                    }
                } catch (IOException e) {
                    code = CommonStatusCodes.NETWORK_ERROR;
                } catch (JSONException e) {
                    code = CommonStatusCodes.INTERNAL_ERROR;
                }
                if (code != CommonStatusCodes.SUCCESS) {
                    Log.w(TAG, "visible people not loaded, status " + code);
                    people.clear();
                }
                pending.post(new Result(new Status(code), new PersonBuffer(people)));
            }
        }).start();
        return pending;
    }

    private static String get(String path) throws IOException {
        String base = System.getProperty("plus.api.url");
        if (base == null) {
            throw new IOException("system property plus.api.url is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base.replaceAll("/+$", "") + "/" + path).openConnection();
        try {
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

    private static final class Result implements LoadPeopleResult {
        private final Status mStatus;
        private final PersonBuffer mPersonBuffer;

        Result(Status status, PersonBuffer personBuffer) {
            mStatus = status;
            mPersonBuffer = personBuffer;
        }

        public Status getStatus() {
            return mStatus;
        }

        public PersonBuffer getPersonBuffer() {
            return mPersonBuffer;
        }
    }

    /** Both methods run on the main looper: the result is kept until a callback is set. */
    private static final class Pending extends PendingResult<LoadPeopleResult> {
        private ResultCallback<LoadPeopleResult> mCallback;
        private LoadPeopleResult mResult;

        void post(final LoadPeopleResult result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    mResult = result;
                    if (mCallback != null) {
                        mCallback.onResult(result);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<LoadPeopleResult> callback) {
            mCallback = callback;
            if (mResult != null) {
                callback.onResult(mResult);
            }
        }
    }
}
