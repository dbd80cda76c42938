/*
 * Static device helpers for the rule engine: token replacement in texts, a device description
 * string, SHA-256 hashing, package lookups and the wall-clock time used for the SDK's stored
 * times.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * Puts the app name in place of each "[app_name]"; "[url]" is left for the link.
	 */
	static String replaceTokens(String text, String appName) {
		// A null app name replaces the token with an empty string.
		return text == null ? null : text.replace("[app_name]", appName == null ? "" : appName);
	}

	/**
	 * manufacturer;model;OS version;API level
	 */
	static String getDeviceInfo() {
		return Build.MANUFACTURER + ';' + Build.MODEL + ';' + Build.VERSION.RELEASE + ';' + Build.VERSION.SDK_INT;
	}

	/**
	 * Lowercase hex SHA-256 of the UTF-8 text, or null when it can't be made.
	 */
	static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first. Masking with 0xf drops the
				// sign extension, so the byte 0xAB yields "a" and then "b".
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (Throwable t) {
			// A null text throws inside the try, so it also returns null.
			Logger2.error(t);
			return null;
		}
	}

	static boolean isPackageInstalled(Context context, String packageName) {
		if (context == null || packageName == null || packageName.length() == 0) return false;
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * True when an installed package's name contains the keyword, ignoring case.
	 */
	static boolean isPresent(Context context, String keyword) {
		if (context == null || keyword == null || keyword.trim().length() == 0) return false;
		// Locale.US keeps the lowercasing independent of the device locale, and the trim lets "
		// Foo " match "com.foo.app".
		String word = keyword.trim().toLowerCase(Locale.US);
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		if (packages != null) {
			for (PackageInfo info : packages) {
				if (info.packageName != null && info.packageName.toLowerCase(Locale.US).contains(word)) return true;
			}
		}
		return false;
	}
}
