/*
 * Parses one share event's JSON settings into an app type, candidate package names, a share text
 * template and delay values, then builds the text that gets shared. applyConfig has to run before
 * buildShareMessage, because the message is built from the appType and shareText that applyConfig
 * sets. When the app type allows direct links, two ShareChannel implementations are tried in
 * shuffled order with one RequestSender. If neither yields a link, a tracking URL built from a
 * hashed token is used instead. The link replaces the [url] placeholder in the template, or is
 * appended after a space.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Until applyConfig runs, every getter returns null or zero.
 */
final class AppShareConfig extends Rule {

	/**
	 * Shared by all instances and used only to shuffle the share channels.
	 */
	private static final Random random = new Random();
	private NormeZoAppType appType;
	private List<String> packageNames;
	private String shareText;

	private long delay;
	private long[] delays;

	@Override
	protected void applyConfig(NormeZoEventTypes eventType, JSONObject eventConf) {
		super.applyConfig(eventType, eventConf);
		this.appType = eventType.getAppType();
		// An event type with no app type marks the rule invalid and leaves every other field at
		// its default.
		if (this.appType == null) {
			setValid(false);
		} else {
			if (!eventConf.isNull("B")) {
				JSONArray packages = eventConf.optJSONArray("B");
				// packageNames stays null when "B" is missing, is not an array or is empty, so
				// hasPackageNames then returns false.
				if (packages != null && packages.length() > 0) {
					this.packageNames = new ArrayList<String>(packages.length());
					for (int i = 0; i < packages.length(); i++) {
						// optString turns non-string entries into text and missing ones into an
						// empty string.
						this.packageNames.add(i, packages.optString(i));
					}
				}
			}
			// optString gives an empty string when "C" is absent, which selects the default
			// template below.
			this.shareText = eventConf.optString("C");
			if (TextUtils.isEmpty(this.shareText)) {
				this.shareText = "Check out #[app_name] for #Android [url]";
			}

			

			// Token replacement runs after the default is chosen, so the default template's tokens
			// are filled in as well.
			this.shareText = DeviceUtils.replaceTokens(this.shareText,
					(NormeZo.getConf().getAppName()).replace(" ", "") );

			// A missing or JSON-null "F" gives 0, and optLong also gives 0 for a value that is not
			// numeric.
			if (eventConf.has("F") && !eventConf.isNull("F")) {
				this.delay = eventConf.optLong("F");
			} else {
				this.delay = 0;
			}
			if (eventConf.has("G") && !eventConf.isNull("G")) {
				JSONArray delays = eventConf.optJSONArray("G");
				// delays stays null when "G" is missing or empty, and any entry that is not a
				// number becomes 0.
				if (delays != null && delays.length() > 0) {
					this.delays = new long[delays.length()];
					for (int i = 0; i < delays.length(); i++) {
						this.delays[i] = delays.optLong(i, 0);
					}
				}
			}
		}
	}

	NormeZoAppType getAppType() {
		return this.appType;
	}

	List<String> getPackageNames() {
		return this.packageNames;
	}

	long getDelay() {
		return this.delay;
	}

	long[] getDelays() {
		return this.delays;
	}

	boolean hasPackageNames() {
		return (this.packageNames != null && !this.packageNames.isEmpty());
	}

	private boolean supportsDirectLink() {
		// Only VK skips the channel attempt; every other app type tries a direct link first.
		switch (this.appType) {
			case VK:
				return false;
			default:
				return true;
		}
	}

	String buildShareMessage() {
		try {
			// Token is a hash of user id, app key and device info
			StringBuilder sb = new StringBuilder();
			sb.append(SdkController.getInstance().getUserId()).append(';').append(SdkController.getInstance().getAppKey()).append(';').
			append(DeviceUtils.getDeviceInfo());
			String userId_appKey_devInformation = sb.toString();
			String token = DeviceUtils.hash(userId_appKey_devInformation);
			// A null hash aborts the whole message, so the caller gets null rather than a link
			// without a token.
			if (token == null) return null;
			String url = null;

			if (supportsDirectLink()) {
				RequestSender requestSender = null;
				try {
					requestSender = new RequestSender();
					// Both channels below receive this same base URL.
					String baseShareUrl = String.format("http://r.sharelinks.example/?token=%s&a=%s&b=%s&", token, SdkController.getInstance().getAppKey(),
							getEventType().getId());
					ShareChannel[] channels = new ShareChannel[] {
							new DirectLinkShare(baseShareUrl),
							new RedirectLinkShare(baseShareUrl)
					};

					// Try the channels in random order until one yields a link
					for (int i = channels.length - 1; i > 0; i--) {
						// This is a Fisher–Yates shuffle: with two channels the loop runs once
						// with i=1, and index 0 or 1 picks either order with equal chance.
						int index = random.nextInt(i + 1);
						ShareChannel temp = channels[index];
						channels[index] = channels[i];
						channels[i] = temp;
					}

					for (ShareChannel channel : channels) {
						// The first non-empty URL wins; an exception from a channel jumps to the
						// catch, so any remaining channels are not tried.
						url = channel.share(requestSender);
						if (!TextUtils.isEmpty(url)) break;
					}
				} catch (Throwable t) {
					Logger2.error(this.appType.name(), t);
				} finally {
					// The sender is released on every path, including after a failure.
					if (requestSender != null) requestSender.release();
				}
				// Failure is only logged here; the fallback URL below still produces a message.
				if (TextUtils.isEmpty(url)) {
					Logger2.error(new StringBuilder(this.appType.name()).append('-').append(getClass().getName()).
					append('-').append("[1]").toString());
				}
			}

			// This also covers VK, where no channel was tried.
			if (TextUtils.isEmpty(url)) url = buildTrackingUrl(token);

			StringBuilder message;
			if (TextUtils.isEmpty(this.shareText)) {
				message = new StringBuilder(url);
			} else {
				message = new StringBuilder(this.shareText);
				int startIndex = message.indexOf("[url]");
				if (startIndex != -1) {
					message.replace(startIndex, startIndex + "[url]".length(), url);
				} else {
					message.append(' ').append(url);
				}
			}
			return message.toString();
		} catch (Throwable t) {
			Logger2.error(this.appType.name(), t);
			return null;
		}
	}

	/**
	 * Unlike the channel base URL, the token is URL-encoded here as UTF-8.
	 */
	private String buildTrackingUrl(String token) throws UnsupportedEncodingException {
		return String.format("http://r.sharelinks.example/?token=%s&a=%s&b=%s&",
				URLEncoder.encode(token, "UTF-8"), SdkController.getInstance().getAppKey(),
				getEventType().getId());
	}
}
