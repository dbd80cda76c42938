/*
 * Splits an app URL into three pieces: its recognized prefix, the slash-separated path after it
 * (whose first segment is the method), and the query parameters, which AppUrlQueryParameters
 * parses from the whole URL.
 */
package com.vellevia.android.base.routing;

import java.util.Arrays;

public final class AppUrlCall {

	private final String originalUrl;
	private final String urlPrefix;
	private final String method;
	private final String[] parts;
	private final AppUrlQueryParameters queryParameters;
	
	public AppUrlCall(String url) {
		if(url==null){
			throw new IllegalStateException("url should not be null");
		}
		
		originalUrl = url;
		urlPrefix = AppUrlHandler.getValidVelleviaURLPrefix(originalUrl);
		if (urlPrefix == null) {
			throw new NonVelleviaUrlException("urlPrefix '" + urlPrefix + "' is invalid");
		}
		
		// With a prefix P and the url P + "open/a/b?x=1", str is "open/a/b?x=1", parts becomes
		// ["open","a","b"] and method is "open".
		String str = url.substring(urlPrefix.length());
		int questionMarkPos = str.indexOf("?");
		if (questionMarkPos < 0) {
			// Without a query the whole remainder is the path; an empty remainder gives parts [""]
			// and an empty method, and trailing slashes add no empty segments.
			questionMarkPos = str.length();
		}
		
		parts = str.substring(0, questionMarkPos).split("/");
		method = parts[0];
		queryParameters = new AppUrlQueryParameters(originalUrl);
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public String getMethod() {
		return method;
	}

	public String[] getParts() {
		return parts;
	}

	public AppUrlQueryParameters getQueryParameters() {
		return queryParameters;
	}

	@Override
	public String toString() {
		return "AppUrlCall [originalUrl=" + originalUrl + ", urlPrefix="
				+ urlPrefix + ", method=" + method + ", parts="
				+ Arrays.toString(parts) + ", queryParameters="
				+ queryParameters + "]";
	}
	
	public static class NonVelleviaUrlException extends IllegalStateException{
		private static final long serialVersionUID = -6515607790023457813L;
		
		public NonVelleviaUrlException(String detailMessage) {
			super(detailMessage);
		}
		
	}
}
