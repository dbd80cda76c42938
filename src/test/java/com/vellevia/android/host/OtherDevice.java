/*
 * Lets a test act as a second signed-in user by calling the local server's API directly over HTTP,
 * without going through the app's own state. call builds a GET URL from a method name and
 * name/value pairs and parses the whole reply as JSON. send chains two such calls: it adds a
 * transaction, then reads back the new thread's conversation to return the sender's row.
 */
package com.vellevia.android.host;

import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Another user's phone: it calls the local backend API itself, outside the app under test (whose static state
 * belongs to the user signed in on this device).
 */
public final class OtherDevice {

	private OtherDevice() {
	}

	/** One API call with the given name/value pairs; the whole reply (envelope). */
	public static JSONObject call(String method, String... params) throws Exception {
		// "method=" is appended straight after the base URL, so apiBaseUrl() must already end
		// where a query parameter can start.
		StringBuilder url = new StringBuilder(LocalServer.shared().apiBaseUrl()).append("method=").append(method);
		// Names are appended as given and only values are URL-encoded, so ("card", "a b") becomes
		// "&card=a+b"; an odd number of params throws ArrayIndexOutOfBoundsException on params[i +
		// 1].
		for (int i = 0; i < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		// The "\A" delimiter makes the whole body one token; an empty body makes next() throw, and
		// an HTTP error status makes getInputStream() throw before any parsing.
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(s.next());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The sender sends a vellevia to one receiver (network "vellevia" with a user id, "email" or "phone") with
	 * this custom data; the sender's row of it: its "trId", with "threadId" added.
	 */
	public static JSONObject send(UpdateProfile sender, int velleviaId, String network, String id, String customData) throws Exception {
		JSONObject reply = call("Transaction.add", "uId", sender.getVelleviaId(), "accessToken", sender.getAccessToken(),
				"giphtId", Integer.toString(velleviaId), "customData", customData,
				"receivers", new JSONArray().put(new JSONObject().put("network", network).put("id", id)).toString());
		// Only the first thread of the reply is used, since the sender names exactly one receiver.
		String threadId = reply.getJSONObject("data").getJSONArray("threads").getJSONObject(0).getString("threadId");
		JSONArray rows = call("Thread.conversation", "uId", sender.getVelleviaId(), "accessToken", sender.getAccessToken(), "tId", threadId)
				.getJSONObject("data").getJSONArray("conversation");
		// The last conversation row is taken as the one just sent; put changes that row object and
		// returns it.
		return rows.getJSONObject(rows.length() - 1).put("threadId", threadId);
	}
}
