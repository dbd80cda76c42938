/*
 * Hosts a web sign-in flow in a WebView and turns the page's navigation to the custom auth scheme
 * into an activity result. onCreate configures the WebView and its two clients, then load posts
 * the form body from getPostData to the URI passed in the extras. When the page navigates to a URI
 * with the auth prefix, shouldOverrideUrlLoading stops that load and passes it to
 * handleVelleviaUri. That method either finishes with RESULT_CANCELED, or fetches the profile,
 * sends it back through an update task and routes home. The back key walks the WebView history
 * before finishing.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.WebViewShowWhenLoaded;
import com.vellevia.android.tasks.GetProfileTask;
import com.vellevia.android.tasks.UpdateProfileTask;
import com.vellevia.models.GetProfile;
import com.vellevia.models.UserProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import junit.framework.Assert;

import org.apache.http.util.EncodingUtils;

public class ActWebViewAuthentication extends BetterActivity {
	/**
	 * Compared against the lowercased URL in shouldOverrideUrlLoading, so it must itself stay
	 * lowercase to ever match.
	 */
	public static final String URI_PREFIX_VELLEVIA_AUTH = "vellevia-auth://";
	/**
	 * Matched anywhere in the stripped URI, and everything after its last occurrence becomes the
	 * message, e.g. "error?errorMessage=Denied" yields "Denied".
	 */
	private static final String URI_KEYWORD_ERROR = "error?errorMessage=";
	/**
	 * Matched only at the end of the stripped URI, so "password/reset" also counts as a reset.
	 */
	private static final String URI_KEYWORD_RESET = "reset";
	private static final String URI_KEYWORD_SIGN_IN = "sign-in";
	private static final String URI_KEYWORD_SIGN_UP = "sign-up";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_webview);

		@SuppressWarnings("unused")
		String title = extras().getString("title");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
				try {
					// Enable remote WebView debugging for debuggable builds
					Class<?> wbClass = Class.forName("android.webkit.WebView");
					Method wvDebugEnabled = null;
					// The method is static, which is why invoke receives null as its target; any
					// lookup or call failure leaves debugging off.
					wvDebugEnabled = wbClass.getMethod("setWebContentsDebuggingEnabled", new Class[] { boolean.class });
					wvDebugEnabled.invoke(null, true);
				} catch (Exception e) {
				}
			}
		}

		// A wide viewport together with overview mode lays pages out at their own width and zooms
		// out to fit the screen.
		getWebView().getSettings().setUseWideViewPort(true);
		getWebView().getSettings().setLoadWithOverviewMode(true);

		getWebView().setBackgroundColor(Color.WHITE);
		getWebView().getSettings().setJavaScriptEnabled(true);
		getWebView().setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (Logger.LOG)
					Logger.Log(ActWebViewAuthentication.class, "shouldInterceptRequest", url);
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the WebView's own navigation, so auth-scheme URIs never
				// load a page and only drive the result handling.
				if (url.toLowerCase().startsWith(URI_PREFIX_VELLEVIA_AUTH)) {
					handleVelleviaUri(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A title beginning with "http" is taken to be the page URL rather than a real
				// title, and the header is left unchanged.
				if (view.getTitle() != null && !view.getTitle().startsWith("http")) {
					findTextViewById(R.id.title).setText(view.getTitle());
				}
			}
		});
		getWebView().setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (Logger.LOG) {
					Logger.Log(ActWebViewAuthentication.class, "WebView#Console", consoleMessage.message(), " -- From line ",
							consoleMessage.lineNumber(), " of ", consoleMessage.sourceId());
				}
				// Console lines starting with "unsafe" in any case are reported as handled so
				// default console output skips them; they are still logged above when logging is
				// on.
				if (consoleMessage.message() != null && consoleMessage.message().toLowerCase().startsWith("unsafe")) {
					return true; // avoid "Unsafe".
				}

				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				if (Logger.LOG) {
					Logger.Log(ActWebViewAuthentication.class, "WebView#Console", message, " -- From line ", lineNumber, " of ", sourceID);
				}
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});

		// Must come after the clients are set, otherwise redirects from the first page would not
		// pass through shouldOverrideUrlLoading.
		load();

		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	private void load() {
		String uri = extras().getString("INTENT_VELLEVIA_URI");
		// Both branches post the same body; getPostData makes its own credential check to decide
		// whether uId and token are included.
		if (!CommonUtils.isEmptyOrNull(VelleviaSharedPreferences.getUId(getActivity())) && !CommonUtils.isEmptyOrNull(VelleviaSharedPreferences.getAccessToken(getActivity()))) {
			/* Add social */
			if (Logger.LOG)
				Logger.Log(getClass(), "constructor", "Add social using URL:", uri);
			getWebView().postUrl(uri, EncodingUtils.getBytes(getPostData(), "BASE64"));
		} else {
			/* Log in via social */
			if (Logger.LOG)
				Logger.Log(getClass(), "constructor", "Log in via social using URL:", uri);

			getWebView().postUrl(uri, EncodingUtils.getBytes(getPostData(), "BASE64"));
		}
	}

	/**
	 * With both a uId and an access token stored, token "a+b" and uId "42" give
	 * "accessToken=a%2Bb&uId=42&version=" followed by the version name, which is not encoded;
	 * otherwise only the version field is sent.
	 */
	protected String getPostData() {
		if (!CommonUtils.isEmptyOrNull(VelleviaSharedPreferences.getUId(getActivity())) && !CommonUtils.isEmptyOrNull(VelleviaSharedPreferences.getAccessToken(getActivity()))) {
			return "accessToken=" + formEncode(VelleviaSharedPreferences.getAccessToken(getApplicationContext())) + "&uId=" + formEncode(VelleviaSharedPreferences.getUId(getApplicationContext())) + "&version="
					+ StaticTools.getVersionName();
		} else {
			return "version=" + StaticTools.getVersionName();
		}
	}

	private static String formEncode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback below returns
			// the raw value only in theory.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Click handler: opened with the "from_activities_router" extra it goes home; otherwise it
	 * simply finishes.
	 */
	public void close(View v) {
		if (extras().containsKey("from_activities_router")) {
			ActivitiesRouter.gotoHome(this);
		} else {
			finish();
		}
	}

	private WebViewShowWhenLoaded getWebView() {
		// Looked up on every call rather than cached; the cast requires the layout's webview to be
		// this custom view.
		return (WebViewShowWhenLoaded) findViewById(R.id.webview);
	}

	@Override
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		// Back moves within page history first; with no history left it finishes the activity, so
		// the key is always consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ((getWebView() != null) && getWebView().canGoBack()) {
				getWebView().goBack();
				if (!getWebView().canGoBack()) {
					// FIXME : check if it is working
					getWebView().clearHistory();
					getWebView().clearCache(true);
				}
				return true;
			} else {
				finish();
				return true;
			}
		}

		return super._onKeyDown(keyCode, event);
	}

	private void handleVelleviaUri(String uri) {
		if (Logger.LOG)
			Logger.Log(ActWebViewAuthentication.class, "handleVelleviaUri", uri);
		Assert.assertTrue(uri.startsWith(URI_PREFIX_VELLEVIA_AUTH));
		uri = uri.substring(URI_PREFIX_VELLEVIA_AUTH.length());

		// Error is checked first, so an error URI whose message ends in "reset" is still reported
		// as an error.
		if (uri.contains(URI_KEYWORD_ERROR)) {
			if (Logger.LOG)
				Logger.Log(ActWebViewAuthentication.class, "handleVelleviaUri", "ERROR");
			/* Invalid authentication */
			String errorMessage = uri.substring(uri.lastIndexOf(URI_KEYWORD_ERROR) + URI_KEYWORD_ERROR.length());
			Intent intent = new Intent();
			intent.putExtra("errorMessage", errorMessage);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		} else if (uri.endsWith(URI_KEYWORD_RESET)) {
			if (Logger.LOG)
				Logger.Log(ActWebViewAuthentication.class, "handleVelleviaUri", "RESET");
			// Cancelled without an errorMessage extra, which lets the caller tell a reset from an
			// error.
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			if (Logger.LOG)
				Logger.Log(ActWebViewAuthentication.class, "handleVelleviaUri", "SUCCESS");
			// Every other URI, including sign-in and sign-up ones, is treated as success.
			new GetProfileTask<ActWebViewAuthentication>() {

				@Override
				protected boolean shouldRefreshConfigurationProfile() {
					return true;
				}

				@Override
				protected ActWebViewAuthentication getActivity() {
					return ActWebViewAuthentication.this;
				}

				// Wraps the base fetch: when a profile comes back it starts an UpdateProfileTask
				// with it without waiting for it, then returns the profile unchanged.
				protected GetProfile _doInBackground(Void... params) throws IOException, BusinessException {
					GetProfile getProfile = super._doInBackground(params);

					if (getProfile != null) {
						new UpdateProfileTask<BetterActivity>() {

							@Override
							protected BetterActivity getActivity() {
								return ActWebViewAuthentication.this;
							}

						}.executeIt(getProfile.toUserProfile());
					}
					return getProfile;
				}

				protected void _onPostExecute(GetProfile result) {
					super._onPostExecute(result);
					// The result is set before routing home so a caller waiting on it sees
					// RESULT_OK; on error the activity cancels and closes instead.
					if (!hasError()) {
						ActWebViewAuthentication.this.setResult(Activity.RESULT_OK);
						ActivitiesRouter.gotoHome(ActWebViewAuthentication.this);
					} else {
						ActWebViewAuthentication.this.setResult(Activity.RESULT_CANCELED);
						ActWebViewAuthentication.this.finish();
					}
				}

			}.executeIt();
		}
	}
}
