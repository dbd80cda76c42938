/*
 * Stand-in for android.net.http.AndroidHttpClient, which the platform removed (API 23). The code
 * only declares one and closes it; none is ever made, so it holds no connection to close.
 */
package android.net.http;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * Empty here; the platform class releases its connections and memory.
	 */
	public void close() {
	}
}
