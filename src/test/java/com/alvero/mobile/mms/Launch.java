/*
 * Starts the app's launcher activity under Robolectric and prints the URL and App header that its
 * web view was last asked to load, so startup can be run and inspected without a device.
 */
package com.alvero.mobile.mms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: plays Android's part with Robolectric as host. Run with: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the package's launch intent rather than a fixed name, so whichever
		// activity the manifest marks as launcher is the one built.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so its first load has
		// happened before the view is read.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		WebView browser = activity.findViewById(R.id.vBrowser);
		System.out.println(shadowOf(browser).getLastLoadedUrl());
		System.out.println("App: " + shadowOf(browser).getLastAdditionalHttpHeaders().get("App"));
	}
}
