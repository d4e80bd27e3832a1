package com.alvero.mobile.mms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

	protected WebView _browser;
	protected WebView _infoView;
	protected FrameLayout _pageView;
	private Resources _res;
	/**
	 * A single client instance is set on both views, so its callbacks compare the view argument
	 * with _browser to tell them apart.
	 */
	private MyWebViewClient _myWebClient = new MyWebViewClient();
	protected String _webURL;
	/**
	 * Set by onReceivedError and cleared by reloadPage; while it is true, onPageFinished leaves
	 * the cover in place so the error message and retry link stay visible.
	 */
	private boolean _hasError = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp appCtx = (MyApp)getApplicationContext();
		// Must run before CHARSET is read below and before resources are fetched, because it sets
		// CHARSET and the resource locale.
		appCtx.initApp();

		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		_res = appCtx.getResources();
		_pageView = this.findViewById(R.id.vPage);
		_browser = this.findViewById(R.id.vBrowser);
		_browser.setBackgroundColor(Color.TRANSPARENT);
		_browser.getSettings().setJavaScriptEnabled(true);
		_browser.getSettings().setDomStorageEnabled(true);
		
		_browser.setWebViewClient(_myWebClient);
		// "BIG5" selects the tc page; any other charset, such as "GBK", selects the sc page.
		if (MyApp.CHARSET.equals("BIG5")) {
			_webURL = MyApp.web_host + "tc/index.jsp?os=android";
		} else {
			_webURL = MyApp.web_host + "sc/index.jsp?os=android";
		}
		// The cover is built before the load starts, so it stays up until onPageFinished removes
		// it.
		showLaunchInfo(_res.getString(R.string.info_loading), false);
		reloadPage();
	}
	
	private void showLaunchInfo(String info, boolean isError) {
		// The first call builds the cover view; later calls only rewrite the message and show or
		// hide the retry link through JavaScript.
		if (_infoView == null) {
			String html = "<html><head>"
					+ "<meta name='viewport' content='width=device-width,initial-scale=1.0,user-scalable=no'/>"
					+ "<style>BODY{font-size:16px}</style></head>"
					+ "<body><table border=0 cellspacing=0 style='width:100%;height:100%;position:absolute;top:0;left:0;background-color:#fff;font-family:Verdana,Geneva,sans-serif'><tr><td height='60%' align=center><img src='logo.png'></td></tr>"
					+ "<tr><td height='15%' align=center style='font-size:3em;color:#666'>"+_res.getString(R.string.app_name)+"</td></tr>"
					+ "<tr><td align=center vAlign=top style='font-size:1.5em;color:#666'><p id=msg>"+info+"</p><a id=btn_retry href='act://reload' style='display:none;color:#666'>"+_res.getString(R.string.btn_retry)+"&gt;&gt;</a></td></tr>"
					+ "</table></body></html>";
			// The retry anchor is the only element whose style contains "display:none", so this
			// replacement reveals just that link.
			if (isError) {
				html = html.replace("display:none", "display:");
			}
			_infoView = new WebView(this);
			_infoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			_infoView.setBackgroundColor(Color.TRANSPARENT);
			_infoView.getSettings().setJavaScriptEnabled(true);
			_infoView.setWebViewClient(_myWebClient);
			// The base URL points at the asset images folder, so the relative logo.png source
			// resolves there.
			_infoView.loadDataWithBaseURL("file:///android_asset/images/", html, "text/html", "utf-8", null);
			// Added as the last child of the frame, so it draws over the views already in it.
			_pageView.addView(_infoView);
		} else {
			String jsCode = "document.getElementById('msg').innerHTML=\""+info+"\";";
			if (isError) {
				jsCode += "document.getElementById('btn_retry').style.display=\"\";";
				_infoView.evaluateJavascript(jsCode, null);
			} else {
				jsCode += "document.getElementById('btn_retry').style.display=\"none\";";
				_infoView.evaluateJavascript(jsCode, null);
			}
		}
	}
	
	private void reloadPage() {
		// For example, sysVersion 13.0 on a tablet gives "Android13.0 HS/5mc1.1 Pad".
		String app = "Android" + MyApp.sysVersion + " HS/5mc" + MyApp.VERSION + (MyApp.is_tablet ? " Pad" : " Phone");
		Map<String, String> extraHeaders = new HashMap<>();
		extraHeaders.put("App", app);
		_browser.loadUrl(_webURL, extraHeaders);
		// Clearing the flag lets the next onPageFinished remove the cover.
		_hasError = false;
		Log.i("HS.mms", "reloadPage:"+_webURL);
	}
	
	/**
	 * Returns "" when decoding throws, for example on a malformed % sequence.
	 */
	private String decodeURL(String url) {
		String s = "";
		try {
			s = URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {}
		return s;
	}

	@Override
	public void onBackPressed() {
		if (_infoView == null) {
			// The callback gets a JSON-encoded result, so only a boolean false arrives as "false"
			// and finishes the activity; any other value keeps it open.
			_browser.evaluateJavascript("dispatchBack()", new ValueCallback<String>() {
				@Override
			    public void onReceiveValue(String result){
					// The page reports "false" when it has nothing left to go back to
					if (result.equals("false")) {
						MainActivity.super.onBackPressed();
					}
			    }
			});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Page hooks are called only once the cover is gone, that is, after the main page has
		// loaded.
		if (_infoView == null) {
			_browser.evaluateJavascript("onResignActive()", null);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_infoView == null) {
			_browser.evaluateJavascript("onBecomeActive()", null);
		}
	}
	
	/**
	 * Returns the text after "name=" up to the next '&', or "" if text is null or has no match.
	 * Example: text "a=1&b=2", name "b" finds index 4, takes substring from 6 and gives "2".
	 */
	private String getParamValue(String text, String name) {
		String result = "";
		if (text != null) {
			int index = text.indexOf(name + "=");
			if (index >= 0) {
				result = text.substring(name.length() + index + 1);
				index = result.indexOf('&');
				if (index >= 0) {
					result = result.substring(0, index);
				}
			}
		}
		return result;
	}
	
	final class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean handled = false;
        	// Strips the six-character scheme, URL-decodes the rest and writes it to the log.
        	if (url.startsWith("log://")) {
        		url = decodeURL(url.substring(6));
        		Log.i("HS.mms", url);
        		handled = true;
        	} else if (url.startsWith("act://")) {
        		url = decodeURL(url.substring(6));
        		if (url.equals("reload")) {
        			showLaunchInfo(_res.getString(R.string.info_updating), false);
        			reloadPage();
        			handled = true;
        		} else if (url.equals("device")) {
        			MyApp appCtx = (MyApp) getApplicationContext();
        			String deviceID = appCtx.getDeviceID();
        			String jsCode = "setDeviceInfo('" + deviceID + "','" + Build.DEVICE + "','" + (int)MyApp.sysVersion + "','" + MyApp.VERSION + "')";
        			_browser.evaluateJavascript(jsCode, null);
        			handled = true;
        		} else if (url.indexOf('?') < 0) {
        			handled = true; // an action without '?' has no parameters to act on
        		} else {
					int p = url.indexOf('?');
					String action = url.substring(0, p);
					String params = url.substring(p);
        			if (action.equals("browser")) {
        				Uri link = Uri.parse(params.substring(1));
        				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, link);
        				MainActivity.this.startActivity(launchBrowser);
        			} else if (action.equals("lang")) {
        				String charset = params.substring(1);
        				MyApp.CHARSET = charset;
        				SharedPreferences prefs = MyApp.getSharedPreferences();
        				SharedPreferences.Editor editor = prefs.edit();
        				editor.putString("charset", charset);
        				// commit writes synchronously, so the choice is stored before the reload.
        				editor.commit();
        				if (MyApp.CHARSET.equals("BIG5")) {
        					_webURL = MyApp.web_host + "tc/index.jsp?os=android";
        				} else {
        					_webURL = MyApp.web_host + "sc/index.jsp?os=android";
        				}
        				MyApp appCtx = (MyApp)getApplicationContext();
        				appCtx.resetAppCharset();
        				_res = appCtx.getResources();
        				showLaunchInfo(_res.getString(R.string.info_loading), false);
        				reloadPage();
        			}
        			// Any action with '?' counts as handled, even an unknown one, so the WebView
        			// never navigates to it.
        			handled = true;
        		}
        	}
            return handled; //true means the host application handles the url
        }
        
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = null;	
			// Main-view requests outside web_host get an empty response; the cover view is not
			// filtered, so its local logo still loads.
			if (view == _browser && !url.startsWith(MyApp.web_host)) {
				response = new WebResourceResponse(null, null, null);//Just discard
			}
			return response;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only a successful load of the main view removes the cover.
			if (_infoView != null && view == _browser && !_hasError) {
				_pageView.removeView(_infoView);
				_infoView = null;
				_hasError = false;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Errors in the cover view are ignored.
			if (view == _browser) {
				_hasError = true;
				showLaunchInfo(_res.getString(R.string.info_error), true);
			}
		}
    }
}
