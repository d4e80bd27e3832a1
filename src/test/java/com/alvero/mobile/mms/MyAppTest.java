/*
 * Checks MyApp's static startup values, its resource update on a locale change and its string
 * helpers under Robolectric. The first test reads the values set when Robolectric created the app,
 * then changes the OS release and screen and calls onCreate again to derive them anew.
 */
package com.alvero.mobile.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

	/**
	 * The cast holds only because the Robolectric application is MyApp.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	@Test
	public void startReadsVersionPrefsAndPhoneSize() {
		assertEquals(15.0f, MyApp.sysVersion, 0);
		assertNotNull(MyApp.getSharedPreferences());
		assertEquals(false, MyApp.is_tablet);
		ShadowBuild.setVersionRelease("4.4.2");
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
		// Calling onCreate again re-reads the release, so 4.4.2 yields 4.4f.
		app.onCreate();
		assertEquals(4.4f, MyApp.sysVersion, 0);
		assertEquals(false, MyApp.is_tablet);
	}

	@Test
	public void configurationChangeUpdatesResources() {
		Configuration config = new Configuration(app.getResources().getConfiguration());
		config.setLocale(Locale.SIMPLIFIED_CHINESE);
		app.onConfigurationChanged(config);
		assertEquals("正在载入，请稍候…", app.getResources().getString(R.string.info_loading));
	}

	@Test
	public void encodeDecodeAndMix() {
		// The round trip covers both Chinese scripts, plain ASCII and a question mark.
		String text = "繁體中文 and 简体?";
		assertEquals(text, MyApp.decodeStr(MyApp.encodeStr(text)));
		// Malformed escapes decode to an empty string, and mixInfo also returns an empty string
		// for null.
		assertEquals("", MyApp.decodeStr("%%%"));
		assertEquals("bUjiNRCky2K0WU6iak0nXAYvLOzz\n", MyApp.mixInfo("uid=1&os=android 15"));
		assertEquals("", MyApp.mixInfo(null));
	}
}
