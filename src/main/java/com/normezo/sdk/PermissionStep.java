/*
 * Reads the permission name once at construction; validity is checked on each call against the
 * app's own package info through a weak context reference, so the answer can change between calls.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Names a permission (param 10). The step is valid only when the app requests that permission.
 */
final class PermissionStep extends Step {
	private final String permission;
	/**
	 * Weak so the step does not hold the context; once it is cleared isValid returns false.
	 */
	private final WeakReference<Context> contextRef;

	PermissionStep(long id, short type, int level, Map<Short, String> params, WeakReference<Context> contextRef) {
		super(id, type, level, params);
		this.permission = getParam(PARAM_PERMISSION);
		this.contextRef = contextRef;
	}

	String getPermission() {
		return this.permission;
	}

	@Override
	boolean isValid() {
		Context context = this.contextRef == null ? null : this.contextRef.get();
		if (this.permission == null || context == null) return false;
		try {
			// GET_PERMISSIONS fills requestedPermissions; a null array or a missing package both
			// end in false.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String requested : info.requestedPermissions) {
					if (this.permission.equals(requested)) return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.error(e);
		}
		return false;
	}
}
