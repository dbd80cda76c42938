/*
 * A ShareChannel that gets a short link with one GET request. The base URL must already end so
 * that "c=d" can be appended as a query parameter, for example with "?" or "&". Surrounding
 * whitespace is trimmed from the returned body.
 */
package com.normezo.sdk;

import java.net.HttpURLConnection;

/**
 * Asks the share server for the short link as the body of a 200 answer.
 */
final class DirectLinkShare implements ShareChannel {
	private final String baseShareUrl;

	DirectLinkShare(String baseShareUrl) {
		this.baseShareUrl = baseShareUrl;
	}

	@Override
	public String share(RequestSender sender) throws Exception {
		if (sender.get(this.baseShareUrl + "c=d", false) != HttpURLConnection.HTTP_OK) return null;
		String body = sender.readBody();
		return body == null ? null : body.trim();
	}
}
