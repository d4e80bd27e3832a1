package com.alvero.mobile.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String TC = MyApp.web_host + "tc/index.jsp?os=android";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebViewClient client;

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		client = shadowOf(activity._browser).getWebViewClient();
	}

	private String appHeader() {
		return shadowOf(activity._browser).getLastAdditionalHttpHeaders().get("App");
	}

	@Test
	public void launchLoadsTraditionalPageWithAppHeader() {
		start();
		assertTrue(activity.getApplication() instanceof MyApp);
		assertEquals(TC, shadowOf(activity._browser).getLastLoadedUrl());
		assertEquals("Android15.0 HS/5mc1.1 Phone", appHeader());
		assertSame(activity._pageView, activity._infoView.getParent());
	}
}
