package at.talbeno.util;

import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

/**
 * Whether the backend answers at all; each test keeps "serverReachability" in SharedPreferences "sharedPref" current.
 */
public class ReachabilityTest {
	private static final int TIMEOUT = 3000;

	public static boolean isURLReachable(Context context, String url) {
		boolean reachable = false;
		if (url != null) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.getResponseCode();
				reachable = true;
				connection.disconnect();
			} catch (Exception e) {
				reachable = false;
			}
		}
		context.getSharedPreferences("sharedPref", Context.MODE_PRIVATE).edit()
				.putBoolean("serverReachability", reachable).commit();
		return reachable;
	}
}
