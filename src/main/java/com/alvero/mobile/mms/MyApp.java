/*
 * Holds app-wide settings in static fields shared with the activity: page charset, server base
 * URL, tablet flag, OS version as a float and the default SharedPreferences. onCreate fills in the
 * version, preferences and tablet flag. initApp must run after that because it reads the
 * preferences; it then picks CHARSET from the saved choice or the device locale and applies the
 * matching Chinese locale to the app resources. Base64 helpers and a device ID lookup are also
 * provided.
 */
package com.alvero.mobile.mms;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.util.Locale;

public class MyApp extends Application {

	public static final String VERSION = "1.1";
	/**
	 * "GBK" selects simplified Chinese; resetAppCharset and the activity treat any other value
	 * like "BIG5".
	 */
	public static String CHARSET = "BIG5";
	public static String web_host = "https://www.mms-host.example/mms/";
	public static boolean is_tablet = false;
	private static SharedPreferences prefs = null;//Use for whole app, store config info.
	/**
	 * Default until onCreate parses the real release string.
	 */
	public static float sysVersion = 6;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig != null) {
			Resources res = this.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			res.updateConfiguration(newConfig, dm);
		}
	}

	public void initApp() {
		// prefs is set in onCreate, so calling this earlier throws a NullPointerException.
		String charset = prefs.getString("charset", null);
		if (charset != null && charset.length() > 0) {
			MyApp.CHARSET = charset;
		} else {
			Resources res = this.getResources();
			Locale loc;
			// From API 24 the configuration holds a locale list; its first entry is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				loc = res.getConfiguration().getLocales().get(0);
			} else{
				loc = res.getConfiguration().locale;
			}
			String country = loc.getCountry();
			// zh with CN or SG gives GBK; other Chinese regions and all other languages give BIG5.
			if (loc.getLanguage().equals("zh")) {
				if (country.equals("CN") || country.equals("SG")) {
					MyApp.CHARSET = "GBK";
				} else {
					MyApp.CHARSET = "BIG5";
				}
			} else {
				MyApp.CHARSET = "BIG5";
			}
		}
		resetAppCharset();
	}
	
	public void resetAppCharset() {
		if (MyApp.CHARSET.equals("GBK")) {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		} else {
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		}
		Configuration config = this.getResources().getConfiguration();
		if (MyApp.CHARSET.equals("GBK")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			config.locale = Locale.TRADITIONAL_CHINESE;
		}
		// Routing through the override calls updateConfiguration, so later getResources lookups
		// return strings for the new locale.
		this.onConfigurationChanged(config);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Keep only "major.minor" of the release string so it parses as a float
		String version = Build.VERSION.RELEASE;
		// Example: "8.1.0" gives p=1, rest "1.0", index 1, so version becomes "8.1"; "13" or "4.4"
		// pass through unchanged and parse as 13.0 and 4.4.
		int p = version.indexOf('.');
		if (p > 0) {
			String rest = version.substring(p + 1);
			int index = rest.indexOf('.');
			if (index > 0) {
				String prefix = version.substring(0, p + 1);
				version = prefix + rest.substring(0, index);
			}
		}
		MyApp.sysVersion = Float.parseFloat(version);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Resources res = this.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// Tablet when the shorter side exceeds 702 dp; for example 1600x2560 pixels at density 2.0
		// is 800 dp.
		if (Math.min(dm.widthPixels, dm.heightPixels) / dm.density > 702) {
			MyApp.is_tablet = true;
		}
	}
	
	public static SharedPreferences getSharedPreferences() {
		return prefs;
	}
	
	public String getDeviceID() {
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	    
	/**
	 * Base64-encodes the UTF-8 bytes with the URL-safe alphabet; returns "" if anything throws,
	 * such as null input.
	 */
	public static String encodeStr(String info) {
		String result = "";
		try {
			byte[] bytes = Base64.encode(info.getBytes("UTF-8"), Base64.URL_SAFE);
			result = new String(bytes, "UTF-8");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reverses encodeStr; returns "" when the input is null or not valid Base64.
	 */
	public static String decodeStr(String info) {
		String result = "";
		try {
			byte[] bytes = Base64.decode(info.getBytes("UTF-8"), Base64.URL_SAFE);
			result = new String(bytes, "UTF-8");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Encodes like encodeStr, then remaps the encoded bytes; null input gives "".
	 */
	public static String mixInfo(String info) {
		String result = "";
		if (info != null) {
			try {
				byte[] bytes = Base64.encode(info.getBytes("UTF-8"), Base64.URL_SAFE);
				mixBytes(bytes);
				result = new String(bytes, "UTF-8");
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Rewrites each byte in place: characters listed in the switch take their fixed replacement,
	 * other letters c–z and C–Z move back two places, and all remaining bytes are left unchanged.
	 */
	private static void mixBytes(byte[] bytes) {
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i ++) {
				char ch = (char)bytes[i];
				switch (ch) {
				case 'a': bytes[i] = '='; break;
				case 'b': bytes[i] = 'y'; break;
				case 'A': bytes[i] = 'Y'; break;
				case 'B': bytes[i] = 'Z'; break;
				case '=': bytes[i] = 'z'; break;
				case '1': bytes[i] = '7'; break;
				case '2': bytes[i] = '4'; break;
				case '3': bytes[i] = '2'; break;
				case '4': bytes[i] = '8'; break;
				case '5': bytes[i] = '6'; break;
				case '6': bytes[i] = '1'; break;
				case '7': bytes[i] = '3'; break;
				case '8': bytes[i] = '9'; break;
				case '9': bytes[i] = '0'; break;
				case '0': bytes[i] = '5'; break;
				default:
					if (ch >= 'c' && ch <= 'z') {
						bytes[i] = (byte)(ch - 2);
					} else if (ch >= 'C' && ch <= 'Z') {
						bytes[i] = (byte)(ch - 2);
					}
					break;
				}
			}
		}
	}
}
