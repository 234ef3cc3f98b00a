package at.talbeno.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import at.talbeno.iqdroid.IQDroidApplication;
import at.talbeno.iqdroid.LoginActivity;

/**
 * Screen size and address of this device, and the alerts that every screen shows.
 */
public class DeviceDetails {
	private final Context context;

	public DeviceDetails(Context context) {
		this.context = context;
	}

	/** "Normal screen", "Large screen" or "Xlarge screen", from the configuration's size class. */
	public String getScreenSize() {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return "Xlarge screen";
		} else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return "Large screen";
		}
		return "Normal screen";
	}

	public int getWidth() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public int getHeight() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/** The device's Wi-Fi IPv4 address, as the server knows the device (androidMobiles, clientId). */
	public static String getIPAddress() {
		WifiManager wm = (WifiManager) IQDroidApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
		return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
	}

	public static void showAlert(Context context, String message) {
		showAlert(context, null, message);
	}

	/** Shows an alert with an OK button; may be called from any thread. */
	public static void showAlert(final Context context, final String title, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public void showBatteryAlert(Context context, String message) {
		showAlert(context, message);
	}

	/** Sends the user back to login when nobody is logged in. */
	public static void checkNullUser(Activity activity) {
		if (((IQDroidApplication) activity.getApplicationContext()).getCurrentUser() == null) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("tableLayout", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
