/*
 * Measures the hours elapsed since a stored first-launch time of day and, once four or more hours
 * have passed, offers a contact dialog that sends an e-mail. onStart must run before
 * showContactDialogIfNeeded, because onStart writes the hour count to the RateThisApp preferences
 * and copies it into the static mLaunchTimes that the check reads. Cancelling the dialog erases
 * the stored start time, so the next onStart records a fresh one and counting begins again.
 * Submitting leaves the stored start time in place.
 */
package at.talbeno.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.talbeno.iqdroid.LoginActivity;
import at.talbeno.iqdroid.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * ContactUs.java This class tracks how long the app has been in use since the
 * first launch and shows a contact dialog that sends an e-mail once that time
 * is long enough.
 * 
 */
public class ContactUs {

	private static final String TAG = ContactUs.class.getSimpleName();

	// Preference Constants
	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";

	public static final int INSTALL_DAYS = 7;
	public static final int LAUNCH_TIMES = 10;

	public static final boolean DEBUG = false;

	/**
	 * onStart replaces this with the date stored under KEY_INSTALL_DATE, which is the epoch when
	 * that key is absent.
	 */
	private static Date mInstallDate = new Date();
	/**
	 * shouldShowContactDialog reads this, and cancelling the dialog zeroes it; onStart refreshes
	 * it only on launches after the one that stored the start time.
	 */
	public static long mLaunchTimes = 0;
	private static boolean mOptOut = false;

	Date now;
	String strTime;

	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();

		Date d1 = null, d2 = null;

		Date now = new Date();
		// Only the time of day is stored and compared, so both parsed values fall on the same base
		// day and their difference stays within one day.
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		String strTime = sdfTime.format(now);

		String time_firstlaunch = pref.getString("time_firstlaunch", "0");

		// A stored value of "0" means no start time exists yet: the else branch records the
		// current time and leaves the static fields unchanged.
		if (!time_firstlaunch.equals("0")) {
			try {
				d1 = sdfTime.parse(time_firstlaunch); // start time
				d2 = sdfTime.parse(strTime); // end time

			} catch (ParseException e) {
				e.printStackTrace();
			}

			long diff = d2.getTime() - d1.getTime();
			// Example: a start of 09:15:00 and a current time of 13:20:00 differ by 4 h 5 min, so
			// diffHours is 4 and the dialog qualifies. A current time of 08:00:00 gives -75
			// minutes, which truncates to -1 hour, so no dialog is shown.
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffMinutes = diff / (60000) % 60;

			// the stored "launch count" is the number of hours since the first launch
			long launch_count = diffHours;
			editor.putLong("launch_count", launch_count);
			editor.commit();

			mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));

			mLaunchTimes = pref.getLong("launch_count", 0);

			mOptOut = pref.getBoolean(KEY_OPT_OUT, false);
		} else {
			now = new Date();
			strTime = sdfTime.format(now);
			editor.putString("time_firstlaunch", strTime);
			editor.commit();
		}

	}

	public static void showContactDialogIfNeeded(final LoginActivity context) {
		if (shouldShowContactDialog()) {
			showContactDialog(context);
		}
	}

	private static boolean shouldShowContactDialog() {
		// True once at least four whole hours separate the current time from the stored start time
		// of day.
		return mLaunchTimes >= 4;
	}

	public static void showContactDialog(final LoginActivity context) {
		final Dialog dialogbox = new Dialog(context);
		dialogbox.setContentView(R.layout.contact_popup);
		dialogbox.setTitle(R.string.contact_us);
		dialogbox.setCancelable(true);

		Button submit = (Button) dialogbox.findViewById(R.id.submit);
		Button cancel = (Button) dialogbox.findViewById(R.id.cancel);
		final EditText subject = (EditText) dialogbox.findViewById(R.id.subject);
		final EditText name = (EditText) dialogbox.findViewById(R.id.name);
		final EditText phone = (EditText) dialogbox.findViewById(R.id.phone);
		final EditText message = (EditText) dialogbox.findViewById(R.id.message);

		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogbox.dismiss();
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The recipients depend on the activity's lang_code: "de" selects one pair of
				// addresses, and any other value selects the other pair.
				if (context.lang_code.equals("de")) {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
							"contact@support.example", "office@support.example" });
				} else {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"contact@support-intl.example", "team@support-intl.example" });
				}
				intent.putExtra(Intent.EXTRA_SUBJECT,
					"From IQDroid application contact us test mail" + subject.getText().toString());
				intent.putExtra(Intent.EXTRA_TEXT, "Name: " +name.getText().toString()+"\n"+"Phone: "+phone.getText().toString()+"\n"+message.getText().toString());
				intent.setType("message/rfc822");
				context.startActivity(Intent.createChooser(intent,"Choose an Email client :"));
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling resets the timer rather than opting out, so the dialog returns four
				// hours after the start time that the next onStart records.
				clearSharedPreferences(context);
				dialogbox.dismiss();
			}
		});

		dialogbox.show();
	}

	private static void clearSharedPreferences(Context context) {
		// Resets the first-launch time and the counter so the dialog
		// is shown again later.
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("time_firstlaunch");
		editor.putLong("launch_count", 0);
		editor.commit();
		mLaunchTimes = 0;
		mLaunchTimes = pref.getLong("launch_count", 0);

	}

	private static void setOptOut(Context context, boolean optOut) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		// On launches after the first, onStart reads this flag into mOptOut.
		editor.putBoolean(KEY_OPT_OUT, optOut);
		editor.commit();
	}

	/**
	 * Print out the values for the current app rating status
	 */
	private static void printStatus(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				0);
		log("*** RateThisApp Status ***");
		log("Install Date: " + new Date(prefs.getLong(KEY_INSTALL_DATE, 0)));
		log("Launch Times: " + prefs.getInt(KEY_LAUNCH_TIMES, 0));
		log("Opt out: " + prefs.getBoolean(KEY_OPT_OUT, false));
	}

	private static void log(String message) {
	}
}
