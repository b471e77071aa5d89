package com.cyvalor.screencaller.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain HTTP(S) GETs and the network state. The fetches give null instead of throwing when the
 * request fails, so callers test the stream for null.
 */
public class ConnectionHelper {

	private static final int TIMEOUT = 10000;

	/** The body of a GET of url, or null when the request fails or the server answers an error. */
	public static InputStream fetchSecure(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// The caller owns the returned stream and must close it; the connection is not
			// disconnected here.
			return connection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** An image's bytes, or null on failure. */
	public static InputStream getBitmapFromURL(String url) {
		return fetchSecure(url);
	}

	/** The address of the large profile picture of a Facebook id. */
	public static URL getBitmapURL(String facebookId) throws MalformedURLException {
		// The id is appended as is, so it must already be URL-safe.
		return new URL("https://graph.facebook.com/" + facebookId + "/picture?type=large");
	}

	/** Reads the stream as UTF-8 text, line by line, and closes it; what was read on an error. */
	public static String ResponseToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings. Adding "\n" back makes any non-empty result end
				// with a newline.
				sb.append(line).append("\n");
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/** Whether a network (Wi-Fi or mobile) is connected. */
	public static boolean HaveNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * A stream whose skip goes on until n bytes are skipped or the end is reached, as
	 * BitmapFactory.decodeStream needs on slow network streams.
	 */
	public static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n) {
				long step = in.skip(n - skipped);
				// When a skip makes no progress, one byte is read to tell a stall from the end.
				// Example: n is 100 and the skips give 60, then 0. The read succeeds, so 61 bytes
				// are skipped so far and the loop goes on.
				if (step == 0) {
					if (read() < 0) break;
					step = 1;
				}
				skipped += step;
			}
			return skipped;
		}
	}
}
