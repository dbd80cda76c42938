/*
 * A WebView that starts invisible and wraps every client it is given. init installs a default
 * client through the overridden setWebViewClient, so a wrapper is always present. The wrapper
 * makes the view visible in onPageFinished before forwarding it. Only the three overridden
 * callbacks reach the caller's client; the others keep WebViewClient's default behaviour.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that stays invisible until its first page has finished loading, so the user never
 * sees a blank or half-drawn page. The client set by the caller is wrapped: its answers are
 * passed on unchanged.
 */
public class WebViewShowWhenLoaded extends WebView {

	public WebViewShowWhenLoaded(Context context) {
		super(context);
		init();
	}

	public WebViewShowWhenLoaded(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewShowWhenLoaded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setVisibility(View.INVISIBLE);
		// Goes through the override below, so the view becomes visible even if no caller ever sets
		// a client.
		setWebViewClient(new WebViewClient());
	}

	@Override
	public void setWebViewClient(final WebViewClient client) {
		super.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return client.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on every finished page; after the first, the view is already visible and
				// nothing changes.
				setVisibility(View.VISIBLE);
				client.onPageFinished(view, url);
			}
		});
	}
}
