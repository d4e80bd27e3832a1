package com.alvero.mobile.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Main page URLs built on MyApp.web_host; tests compare the browser's last loaded URL against
	 * one of these.
	 */
	private static final String TC = MyApp.web_host + "tc/index.jsp?os=android";
	private static final String SC = MyApp.web_host + "sc/index.jsp?os=android";
	/**
	 * Loading-message fragments in traditional and simplified Chinese script; the launch screen's
	 * HTML must contain the one matching the page that is loading.
	 */
	private static final String TC_LOADING = "正在載入";
	private static final String SC_LOADING = "正在载入";

	/**
	 * Set by start(); the helpers below read these fields, so a test has to call start() before
	 * using them.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebViewClient client;

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The client comes from the browser's shadow, so page events happen only when a test
		// invokes its callbacks.
		client = shadowOf(activity._browser).getWebViewClient();
	}

	/**
	 * Reports the main URL as finished, which is what makes the activity drop its launch screen.
	 */
	private void pageFinished() {
		client.onPageFinished(activity._browser, activity._webURL);
	}

	/**
	 * True means the activity handled the link itself; false leaves the WebView to load it.
	 */
	private boolean open(String url) {
		return client.shouldOverrideUrlLoading(activity._browser, url);
	}

	private String launchHtml() {
		return shadowOf(activity._infoView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Returns null when nothing has been evaluated, which the back and pause tests rely on.
	 */
	private String js(WebView view) {
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	private String appHeader() {
		return shadowOf(activity._browser).getLastAdditionalHttpHeaders().get("App");
	}

	@Test
	public void launchLoadsTraditionalPageWithAppHeader() {
		start();
		assertTrue(activity.getApplication() instanceof MyApp);
		assertEquals(TC, shadowOf(activity._browser).getLastLoadedUrl());
		assertTrue(TC.startsWith("https://"));
		// The Phone suffix is expected at default screen size; tabletSendsPadInAppHeader expects
		// Pad instead.
		assertEquals("Android15.0 HS/5mc1.1 Phone", appHeader());
		// The launch view shares the browser's container, which is why removing it leaves one
		// child.
		assertSame(activity._pageView, activity._infoView.getParent());
	}

	@Test
	public void launchScreenShowsLogoNameAndMessage() throws Exception {
		start();
		assertEquals("file:///android_asset/images/", shadowOf(activity._infoView).getLastLoadDataWithBaseURL().baseUrl);
		assertNotNull(activity.getAssets().open("images/logo.png"));
		String html = launchHtml();
		assertTrue(html.contains("<img src='logo.png'>"));
		// A null result lets the WebView load the bundled logo itself, unlike outside hosts, which
		// get an empty response.
		assertNull(client.shouldInterceptRequest(activity._infoView, "file:///android_asset/images/logo.png"));
		assertTrue(html.contains(">MMS<"));
		assertTrue(html.contains(TC_LOADING));
		// The retry link is present from the start but hidden until an error.
		assertTrue(html.contains("id=btn_retry href='act://reload' style='display:none"));
	}

	/**
	 * The saved charset wins when it is set: en-rUS with GBK gives the sc page and zh-rCN with
	 * BIG5 gives tc. With no charset or an empty one, only zh-rCN gives sc, while zh-rTW and
	 * en-rUS give tc.
	 */
	@Test
	public void languageRuleChoosesUrlAndStrings() {
		// qualifiers, saved charset, expected URL, expected loading text
		String[][] cases = {
				{"zh-rCN", null, SC, SC_LOADING},
				{"zh-rTW", null, TC, TC_LOADING},
				{"en-rUS", null, TC, TC_LOADING},
				{"en-rUS", "GBK", SC, SC_LOADING},
				{"zh-rCN", "BIG5", TC, TC_LOADING},
				{"zh-rCN", "", SC, SC_LOADING}};
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			// commit() writes synchronously, so the activity started next reads the value;
			// putString with null removes the key.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("charset", c[1]).commit();
			start();
			// The message names the qualifier and charset so that a failing loop case can be
			// identified.
			assertEquals(c[0] + " " + c[1], c[2], shadowOf(activity._browser).getLastLoadedUrl());
			assertTrue(c[0] + " " + c[1], launchHtml().contains(c[3]));
		}
	}

	/**
	 * MyApp.is_tablet is static and would carry over into later tests, so it is reset in finally
	 * even when the assertion fails.
	 */
	@Test
	@Config(qualifiers = "w703dp-h1000dp")
	public void tabletSendsPadInAppHeader() {
		try {
			start();
			assertEquals("Android15.0 HS/5mc1.1 Pad", appHeader());
		} finally {
			MyApp.is_tablet = false;
		}
	}

	@Test
	public void pageFinishedRemovesLaunchScreen() {
		start();
		pageFinished();
		// The launch view is removed and its field cleared, leaving one child in the container.
		assertNull(activity._infoView);
		assertEquals(1, activity._pageView.getChildCount());
	}

	@Test
	public void loadErrorShowsRetryAndReloadLoadsAgain() {
		start();
		WebView info = activity._infoView;
		// An error before the page finishes keeps the launch view and turns it into an error
		// screen, with its text and the retry link's visibility changed through JavaScript.
		client.onReceivedError(activity._browser, WebViewClient.ERROR_HOST_LOOKUP, "no host", TC);
		pageFinished();
		assertSame(info, activity._infoView);
		assertTrue(js(info).contains("無法連線"));
		assertTrue(js(info).contains("getElementById('btn_retry').style.display=\"\""));

		// A different URL is loaded first, so the later URL check proves the retry loaded the main
		// page again.
		activity._browser.loadUrl("about:blank");
		// The retry click arrives from the launch view; it is consumed, restores the updating
		// text, hides the link and reloads the browser.
		assertTrue(client.shouldOverrideUrlLoading(info, "act://reload"));
		assertTrue(js(info).contains("正在更新"));
		assertTrue(js(info).contains("style.display=\"none\""));
		assertEquals(TC, shadowOf(activity._browser).getLastLoadedUrl());
		pageFinished();
		assertNull(activity._infoView);

		// With the launch view already gone, an error rebuilds it with new HTML whose retry link
		// is visible from the start.
		client.onReceivedError(activity._browser, WebViewClient.ERROR_HOST_LOOKUP, "no host", TC);
		assertTrue(launchHtml().contains("無法連線"));
		assertTrue(launchHtml().contains("style='display:;"));
	}

	@Test
	public void logLinkWritesDecodedText() {
		start();
		// %20 decodes to a space, %3A to a colon and %E4%B8%AD to the UTF-8 bytes of 中, so the
		// text logged under HS.mms reads as below.
		assertTrue(open("log://page%20ready%3A%20%E4%B8%AD"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HS.mms");
		assertEquals("page ready: 中", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void deviceLinkCallsSetDeviceInfo() {
		// The Android ID is seeded before start; the page call carries it first, then
		// Build.DEVICE.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		start();
		assertTrue(open("act://device"));
		assertEquals("setDeviceInfo('a1b2','" + Build.DEVICE + "','15','1.1')", js(activity._browser));
	}

	@Test
	public void browserLinkOpensOutsideBrowser() {
		start();
		// With no query the link is still consumed but starts nothing; with one, the
		// percent-decoded query becomes the data of a VIEW intent.
		assertTrue(open("act://browser"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(open("act://browser?https%3A%2F%2Fexample.org%2Fa%3Fb%3D1"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/a?b=1", intent.getDataString());
	}

	/**
	 * The first switch comes after the page has finished, so the launch view is rebuilt with HTML;
	 * the second finds it present and updates its text through JavaScript.
	 */
	@Test
	public void langLinkSavesCharsetAndReloads() {
		start();
		pageFinished();
		assertTrue(open("act://lang?GBK"));
		assertEquals("GBK", MyApp.getSharedPreferences().getString("charset", null));
		assertEquals(SC, shadowOf(activity._browser).getLastLoadedUrl());
		assertTrue(launchHtml().contains(SC_LOADING));

		assertTrue(open("act://lang?BIG5"));
		assertEquals("BIG5", MyApp.getSharedPreferences().getString("charset", null));
		assertEquals(TC, shadowOf(activity._browser).getLastLoadedUrl());
		assertTrue(js(activity._infoView).contains(TC_LOADING));
	}

	@Test
	public void requestFilterAndUnhandledLinks() {
		start();
		// Outside web_host a request gets a response with no data in place of the resource;
		// own-host requests get null and load normally.
		WebResourceResponse outside = client.shouldInterceptRequest(activity._browser, "http://ads.example/x.js");
		assertNotNull(outside);
		assertNull(outside.getData());
		assertNull(client.shouldInterceptRequest(activity._browser, MyApp.web_host + "tc/app.js"));
		assertFalse(open(MyApp.web_host + "tc/next.jsp"));
	}

	@Test
	public void backAsksPageOnceShown() {
		// Once the page is shown, back is passed to dispatchBack(); the reply "true" keeps the
		// activity open and "false" finishes it.
		start();
		pageFinished();
		activity.onBackPressed();
		assertEquals("dispatchBack()", js(activity._browser));
		shadowOf(activity._browser).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.isFinishing());
		shadowOf(activity._browser).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnLaunchScreenClosesAtOnce() {
		// Before the page finishes, back finishes at once without asking the page.
		start();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(js(activity._browser));
	}

	@Test
	public void pauseAndResumeCallPageOnlyOnceShown() {
		// Pause and resume send nothing while the launch screen shows.
		start();
		controller.pause().resume();
		assertNull(js(activity._browser));
		pageFinished();
		controller.pause();
		assertEquals("onResignActive()", js(activity._browser));
		controller.resume();
		assertEquals("onBecomeActive()", js(activity._browser));
	}
}
