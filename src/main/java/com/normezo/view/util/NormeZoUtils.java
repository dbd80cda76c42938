/*
 * Checks whether a given app can receive shared plain text, returning a ready share intent aimed
 * at it, or null.
 */
package com.normezo.view.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class NormeZoUtils {

	private NormeZoUtils() {
	}

	/**
	 * A plain-text ACTION_SEND aimed at the package, or null when the package has no activity that
	 * takes it.
	 */
	public static Intent findIntentForPackage(PackageManager packageManager, String packageName) {
		if (packageManager == null || packageName == null) return null;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(packageName);
		// Flags 0 asks for every matching activity; an empty result means the package is not
		// installed or takes no plain-text share.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		return activities == null || activities.isEmpty() ? null : intent;
	}
}
