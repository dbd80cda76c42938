package com.vellevia.android.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.LandingActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README), not a test: under Robolectric, the app's host, it starts the local servers, points the
 * app at them, launches LandingActivity as the launcher does (or opens an app URL such as tt://store through
 * the system, which hands it to ActRouter), then follows each activity that the app starts and prints each
 * screen. Run: mvn -B -q test-compile exec:exec [-Dstart=tt://...]
 */
@RunWith(AppRunner.class)
public class AppStart {

	private static final int MOST_SCREENS = 12;

	public static void main(String[] args) {
		System.setProperty("vellevia.start", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The app's schedulers and the servers keep threads alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		System.out.println("Local servers: " + Host.prepare().baseUrl());
		String url = System.getProperty("vellevia.start", "");
		Intent intent = url.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), LandingActivity.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (int shown = 0; intent != null && shown < MOST_SCREENS; shown++) {
			Activity activity = Host.launch(intent);
			if (activity == null) {
				System.out.println("== nothing in the app handles " + intent);
				break;
			}
			System.out.println("== " + Host.screen(activity));
			intent = Host.nextStarted(3000);
		}
	}
}
