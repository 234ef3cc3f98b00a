/*
 * Loads a key-to-text table from a properties asset chosen by the system language and serves
 * lookups from it. getInstance creates one shared instance from the application context, and the
 * constructor fills the map before any lookup can run. Asset names follow the pattern
 * IQOSBundle_<lang>_AT.properties with the country fixed. When that asset cannot be opened, the
 * de_AT bundle is used instead.
 */
package at.talbeno.util;

import android.content.Context;
import android.util.Log;

import at.talbeno.services.SystemService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * This class loads the I18n data in appropriate locale. The *.properties file
 * used is based on the configuration of system language.
 */

public class I18nServiceImpl {

	private HashMap<String, String> map;
	private final Context context;

	/**
	 * Being volatile lets the double-checked lock in getInstance publish a fully built instance to
	 * other threads.
	 */
	private volatile static I18nServiceImpl singleInstance = null;

	private I18nServiceImpl(Context context) {
		this.context = context;
		initi18nContent();
	}

	public static I18nServiceImpl getInstance(Context context) {
		if (singleInstance == null) {
			synchronized (I18nServiceImpl.class) {
				if (singleInstance == null) {
					// Only the first caller's context counts; later calls return the existing
					// instance whatever context they pass.
					singleInstance = new I18nServiceImpl(
							context.getApplicationContext());
				}
			}
		}
		return singleInstance;
	}

	/**
	 * This method is public, so calling it again replaces the map with a freshly read one for the
	 * current language.
	 */
	public void initi18nContent() {
		SystemService systemService = SystemService.getInstance(this.context);
		String lang = systemService.getLanguageCode();
		String country = "AT";
		Log.i("I18nServiceImpl", "initi18nContent() lang - " + lang
				+ " | country - " + country);
		map = new HashMap<String, String>();
		InputStream is = null;
		try {
			is = this.context.getAssets().open(
					"IQOSBundle_" + lang + "_" + country + ".properties");
			Log.e("I18nServiceImpl", "initi18nContent() - Using [" + lang + " "
					+ country + "].");
		} catch (Exception e) {
			// try a default
			Log.e("I18nServiceImpl",
					"initi18nContent() - Unkown language or country. language - "
							+ lang + " | country - " + country);
			Log.e("I18nServiceImpl",
					"initi18nContent() - " + e.toString());

			e.printStackTrace();
			try {
				Log.e("I18nServiceImpl",
						"initi18nContent() - Using default [de AT].");
				is = this.context.getAssets().open("IQOSBundle_de_AT.properties");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (Exception e1) {
			Log.e("I18nServiceImpl",
					"I18nServiceImpl() - " + e1.toString());
			e1.printStackTrace();
		}
		String line = null;
		int i;

		try {
			while ((line = reader.readLine()) != null) {
				i = line.indexOf('=');
				// Each line is split at its first '=', so "a=b=c" gives key "a" and value "b=c";
				// the key is trimmed, but the value keeps its spaces. An empty line fails the -1
				// test before charAt runs, and a later duplicate key overwrites an earlier one.
				if (i != -1 && (line.charAt(0) != '#')) {
					String key = line.substring(0, i).trim();
					String val = line.substring(i + 1);
					this.map.put(key, val);
				}
			}
		} catch (Exception e) {
			Log.e("I18nServiceImpl",
					"initi18nContent() - " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param key
	 * @return the value of the requested key
	 */
	public String getString(String key) {
		String requestedString = this.map.get(key);
		// A missing key comes back as itself, so an untranslated entry shows its key name rather
		// than null.
		if (requestedString == null)
			return key;
		return requestedString;
	}

	/**
	 * This is just a convenience method, it could either call getString(key) or
	 * be the other way around.
	 * 
	 * @param key
	 */
	public String getMessage(String key) {
		return getString(key);
	}

}
