/*
 * Reports whether the device has a usable network by scanning each NetworkInfo from
 * ConnectivityManager, answering true at the first one connected or connecting. It answers false
 * only when some network info exists and none is connected; with no manager, no info, or an
 * exception (sent to BugHandler) it answers true.
 */
package com.vellevia.android.base.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellevia.android.exceptions.BugHandler;

public class NetworkChecker {

	public static boolean CheckConnection(Context applicationContext) {
		boolean toReturn = true;
		try {
			
			ConnectivityManager connec = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			// stays true while no network info was found at all
			boolean first = true;
			if (connec != null && connec.getAllNetworkInfo()!=null) {
				for (NetworkInfo networkInfo : connec.getAllNetworkInfo()) {
					if (networkInfo != null) {
						first = false;
						if (!networkInfo.isConnectedOrConnecting()) {
							if (Logger.LOG) Logger.Log(NetworkChecker.class, "CheckConnection", "NetworkInfo:", networkInfo.getTypeName(), " is not connected");
						} else {
							return true;
						}
					}
				}
			}
			
			// first is false here only if a non-null NetworkInfo was seen and none returned true.
			if (!first) {
				return false;
			}			
			
		} catch (Exception e) {
			BugHandler.sendException(e);
			if (Logger.LOG) Logger.report(NetworkChecker.class, "CheckConnection", e);
		}
		return toReturn;
	}

}
