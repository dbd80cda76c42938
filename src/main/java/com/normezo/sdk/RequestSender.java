/*
 * Wraps one HttpURLConnection at a time: get opens it, and fetch, getBitmap, readBody and
 * getHeader read the answer of that last request. Callers release it in a finally block once done.
 */
package com.normezo.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs for the share and config servers. One sender keeps its last connection open
 * until the next request or release().
 */
final class RequestSender {
	private static final int TIMEOUT_MS = 10000;
	/**
	 * Null before the first get and after release; readBody needs a prior get.
	 */
	private HttpURLConnection connection;

	RequestSender() {
	}

	/**
	 * Sends the GET and returns the status code; redirects are followed only when asked.
	 */
	int get(String url, boolean followRedirects) throws IOException {
		// Closes the previous connection first, so reusing a sender for another URL does not leave
		// the first one open.
		release();
		this.connection = (HttpURLConnection) new URL(url).openConnection();
		this.connection.setInstanceFollowRedirects(followRedirects);
		this.connection.setConnectTimeout(TIMEOUT_MS);
		this.connection.setReadTimeout(TIMEOUT_MS);
		this.connection.setUseCaches(false);
		// getResponseCode sends the request and blocks up to the timeouts: 10 s to connect and 10
		// s per read.
		return this.connection.getResponseCode();
	}

	String getHeader(String name) {
		return this.connection == null ? null : this.connection.getHeaderField(name);
	}

	/**
	 * The body of the last answer as UTF-8 text.
	 */
	String readBody() throws IOException {
		InputStream in = this.connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 4 KB chunks until end of stream; the stream is closed even if reading
			// fails.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The body when the server answers 200, else null.
	 */
	String fetch(String url) throws IOException {
		return get(url, true) == HttpURLConnection.HTTP_OK ? readBody() : null;
	}

	/**
	 * The decoded image when the server answers 200, else null.
	 */
	Bitmap getBitmap(String url) throws IOException {
		// A non-200 answer returns before the stream is opened; decodeStream yields null for data
		// it cannot decode.
		if (get(url, true) != HttpURLConnection.HTTP_OK) return null;
		InputStream in = this.connection.getInputStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	void release() {
		if (this.connection != null) {
			this.connection.disconnect();
			this.connection = null;
		}
	}
}
