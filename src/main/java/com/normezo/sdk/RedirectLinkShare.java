/*
 * One ShareChannel: it appends "c=r" to the base URL, so the base must already end in '?' or '&'.
 */
package com.normezo.sdk;

/**
 * Asks the share server for a redirect and takes the short link from its Location header.
 */
final class RedirectLinkShare implements ShareChannel {
	private final String baseShareUrl;

	RedirectLinkShare(String baseShareUrl) {
		this.baseShareUrl = baseShareUrl;
	}

	@Override
	public String share(RequestSender sender) throws Exception {
		int status = sender.get(this.baseShareUrl + "c=r", false);
		// Only a 3xx answer counts; redirects are not followed, so the Location header stays
		// readable.
		if (status < 300 || status > 399) return null;
		String location = sender.getHeader("Location");
		return location == null ? null : location.trim();
	}
}
