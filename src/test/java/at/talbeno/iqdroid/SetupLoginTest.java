/*
 * Drives setup, login, admin entry and settings against the backend, and checks the outcome both
 * on screen and in the app's SQLite database through the rows helper, which returns the first
 * column of each result row. Most tests start from FullMode.setUp or from restart, which launches
 * the splash screen again and waits for the login it leads to, and then follow the app screen by
 * screen via Screens.next. Backend failures are made either by stopping the backend or by pointing
 * at the port of a ServerSocket that was opened and closed at once, so nothing listens there.
 * Requests the backend received are checked by prefix with requested.
 */
package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import at.talbeno.db.DatabaseManager;
import at.talbeno.services.MasterSyncService;
import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Setup, login, admin entry and settings against the backend replacement (full mode). */
@RunWith(RobolectricTestRunner.class)
public class SetupLoginTest extends FullMode {

	@Test
	public void fullSetupFillsTheDatabaseAndLoginListsTheServersUsers() {
		// Making the sync log's path a directory means the log file cannot be written there; setup
		// must still complete and fill the database.
		assertTrue("a sync log that cannot be written", new File(Environment.getExternalStorageDirectory(), "Android/data/SyncLog3.txt").mkdirs());
		LoginActivity login = FullMode.setUp(server);
		ListView users = (ListView) login.findViewById(R.id.l1);
		// The login list shows all three users the backend serves.
		assertEquals(3, users.getAdapter().getCount());
		String url = "http://127.0.0.1:" + server.port();
		// The five Host_info columns are joined with '|' in SQL, so a single string checks the
		// stored URLs, language and country at once.
		assertEquals(url + "/iqos/mvc|" + url + "|English|en|AT", rows("SELECT Host_name || '|' || Host_name1 || '|' || "
				+ "Language || '|' || Language_code || '|' || countryCode FROM Host_info").get(0));
		assertEquals("[1234]", rows("SELECT value FROM configuration_properties WHERE name='password'").toString());
		assertEquals("[on]", rows("SELECT mobilePassword FROM OrdermanConfiguration").toString());
		// Each table must hold at least one row; COUNT(*) comes back as the string "0" when it is
		// empty.
		for (String table : new String[] {"properties", "Customer", "table_layout", "table_names", "Item_groups", "Item_list",
				"Price", "Item_addition", "Special_configuration"}) {
			assertFalse(table, "0".equals(rows("SELECT COUNT(*) FROM " + table).get(0)));
		}
		// the first preposition of the Desserts has no name: it is stored under its display text, and the rest follow
		assertEquals("[Sahne, dazu, mit, ohne]", rows("SELECT name FROM Special_configuration WHERE group_id = '3' ORDER BY rowid").toString());
	}

	/** The backend does not answer setup's property requests: no garbage is stored, the admin PIN is stored as none. */
	@Test
	public void failedPropertyRequestsStoreEmptyValues() throws Exception {
		// Port 0 lets the system pick a free port, and the socket closes when the try block ends,
		// leaving a URL that nothing answers.
		try (ServerSocket socket = new ServerSocket(0)) {
			at.talbeno.dto.Configuration.baseRestUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/iqos/mvc";
		}
		// The two setup steps are called directly, with no activity, so only their own handling of
		// the failed requests is tested.
		MasterSyncService sync = new MasterSyncService(Screens.app());
		sync.addConfigProperties();
		sync.addOrdermanConfiguration();
		// ifnull turns SQL NULL into the text 'null', which keeps a password stored as NULL apart
		// from the empty strings of the other properties.
		assertEquals("[type_15=, mult_20=, password=null, oman_tables_orderid=]", rows("SELECT name || '=' || ifnull(value, 'null') "
				+ "FROM configuration_properties WHERE name IN ('type_15', 'mult_20', 'password', 'oman_tables_orderid')").toString());
		assertEquals(List.of(""), rows("SELECT mobilePassword FROM OrdermanConfiguration"));
	}

	@Test
	public void setupRefusesADeviceTheServerDoesNotListAndAHostThatDoesNotAnswer() throws Exception {
		// An address the backend does not list makes setup refuse with ip_not_found and start no
		// activity.
		FullMode.setDeviceAddress("10.0.2.99");
		Settings settings = settings(server.port());
		settings.findViewById(R.id.ok).performClick();
		assertIpNotFound();

		FullMode.setDeviceAddress(FullMode.DEVICE_IP);
		int closedPort;
		// Same trick as above: the port is free but closed by the time setup connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		settings = settings(closedPort);
		settings.findViewById(R.id.ok).performClick();
		assertIpNotFound();
		// After both refusals the Host_info table was never created, so sqlite_master has no entry
		// for it.
		assertEquals("[0]", rows("SELECT COUNT(*) FROM sqlite_master WHERE name='Host_info'").toString());
	}

	@Test
	public void waiterLoginAsksThePinOfAUserThatHasOneAndNoneOfOneWithout() {
		LoginActivity login = FullMode.setUp(server);
		FullMode.online();
		// Tapping a user who has a PIN opens the PIN dialog; 9999 is wrong, so the error shows,
		// the dialog stays open and no screen starts.
		tap(login, "Anna");
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.pin_no)).setText("9999");
		pin.findViewById(R.id.ok).performClick();
		Screens.idle();
		assertEquals(View.VISIBLE, pin.findViewById(R.id.error).getVisibility());
		assertTrue(pin.isShowing());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		((EditText) pin.findViewById(R.id.pin_no)).setText("1111");
		pin.findViewById(R.id.ok).performClick();
		TableLayoutsActivity tables = Screens.next(TableLayoutsActivity.class);
		assertTrue(Screens.dump(tables).contains("\n  Anna\n"));
		assertEquals("Anna", ((IQDroidApplication) tables.getApplication()).getCurrentUser());
		assertTrue(requested("GET /iqos/mvc/login/Anna"));

		// After a restart, a user without a PIN logs in without a new dialog: the count of shown
		// dialogs stays the same.
		login = restart();
		int dialogs = ShadowDialog.getShownDialogs().size();
		tables = FullMode.login(login, "Bernd", null);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(Screens.dump(tables).contains("\n  Bernd\n"));
		assertEquals("Bernd", ((IQDroidApplication) tables.getApplication()).getCurrentUser());
		assertTrue(requested("GET /iqos/mvc/login/Bernd"));
	}

	@Test
	public void mobilePasswordOffLogsAUserWithAPinInWithoutAskingIt() {
		// With mobile_passwd off, even a user who has a PIN logs in without the dialog, given no
		// PIN.
		server.setProperty("mobile_passwd", "off");
		LoginActivity login = FullMode.setUp(server);
		FullMode.online();
		int dialogs = ShadowDialog.getShownDialogs().size();
		TableLayoutsActivity tables = FullMode.login(login, "Anna", null);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("Anna", ((IQDroidApplication) tables.getApplication()).getCurrentUser());
	}

	@Test
	public void adminEntryRefusesAWrongPasswordListsTheReportsAndCancelReturnsToLogin() {
		LoginActivity login = FullMode.setUp(server);
		// The admin button reveals the PIN field; 4321 is refused with login_failed and no
		// activity starts.
		login.findViewById(R.id.admin).performClick();
		EditText pin = (EditText) login.findViewById(R.id.pin_no);
		assertEquals(View.VISIBLE, pin.getVisibility());
		pin.setText("4321");
		login.findViewById(R.id.ok).performClick();
		Screens.idle();
		assertEquals(login.getString(R.string.login_failed), message());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());

		pin.setText("1234");
		login.findViewById(R.id.ok).performClick();
		AdminActivity admin = Screens.next(AdminActivity.class);
		ListView reports = (ListView) admin.findViewById(R.id.listView);
		// The admin list holds seven reports, current day sales first.
		assertEquals(7, reports.getAdapter().getCount());
		assertEquals(admin.getString(R.string.current_day_sales), reports.getAdapter().getItem(0));
		admin.findViewById(R.id.cancel).performClick();
		Screens.next(LoginActivity.class);
	}

	@Test
	public void loginMenuShowsTheBatteryAndTheVersionAndOpensTheSettings() {
		LoginActivity login = FullMode.setUp(server);
		// Level 21 of scale 50 is 21 * 100 / 50 = 42, shown as "42%".
		Screens.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
		menu(login, R.id.battery_percentage);
		assertEquals(login.getString(R.string.battery_msg) + ": 42%", message());
		menu(login, R.id.about);
		assertEquals("Version : 1.0\nVersion code : 1", message());
		menu(login, R.id.menu_settings);
		UpdateSettings settings = Screens.next(UpdateSettings.class);
		assertEquals("http://127.0.0.1:" + server.port(), ((TextView) settings.findViewById(R.id.host_name)).getText().toString());
	}

	@Test
	public void updateSettingsStoresTheLanguageAndChangeServerStartsSetupAgain() {
		LoginActivity login = FullMode.setUp(server);
		menu(login, R.id.menu_settings);
		UpdateSettings settings = Screens.next(UpdateSettings.class);
		Spinner languages = (Spinner) settings.findViewById(R.id.languages);
		assertEquals("English", languages.getSelectedItem());
		// Index 1 of the language spinner is German; after ok both the database and the app's
		// locale show it.
		languages.setSelection(1);
		settings.findViewById(R.id.ok).performClick();
		login = Screens.next(LoginActivity.class);
		assertEquals("[German|de]", rows("SELECT Language || '|' || Language_code FROM Host_info").toString());
		assertEquals("de", login.getResources().getConfiguration().locale.getLanguage());

		menu(login, R.id.menu_settings);
		settings = Screens.next(UpdateSettings.class);
		// Change server must be confirmed; then the reachability service is stopped, the Orderman
		// database deleted, and the app starts again at the splash and mode selection.
		settings.findViewById(R.id.change_server).performClick();
		Screens.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Intent stopped = shadowOf(Screens.app()).getNextStoppedService();
		assertEquals(ReachabilityService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(Screens.app().getDatabasePath("Orderman").exists());
		Screens.next(SplashScreen.class);
		Screens.next(ModeSelectionActivity.class);
	}

	@Test
	public void appUpdateDownloadsTheApkAndRemindLaterWipesWhenTheServerAsksForIt() {
		// With updates enabled, the restart asks the backend for the version and downloads the APK
		// to external storage before the update alert shows.
		server.setProperty("enable_application_update", "1");
		FullMode.setUp(server);
		FullMode.online();
		restart();
		AlertDialog update = waitForAlert(R.string.update_available);
		assertTrue(requested("POST /iqos/mvc/android/version"));
		assertTrue(requested("GET /iqos/OrderManager/IQDroid.apk"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "IQDroid.apk").length() > 0);
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// The positive button resets the update flag on the backend to 0.
		assertTrue(requested("POST /iqos/mvc/properties/set/bypost value=0&name=force_android_application_version_10.0.2.15"));
		// the stub's APK is an empty archive: the signature check refuses to hand it to the installer
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());

		// With the sync-records flag set, remind later on the update alert leads to the
		// force_update alert, whose positive button resets the flag, deletes the database and
		// starts over.
		server.setProperty("force_android_sync_records_10.0.2.15", "1");
		restart();
		waitForAlert(R.string.update_available).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		AlertDialog wipe = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(wipe.getContext().getString(R.string.force_update), shadowOf(wipe).getMessage().toString());
		wipe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(requested("POST /iqos/mvc/properties/set/bypost value=0&name=force_android_sync_records_10.0.2.15"));
		assertFalse(Screens.app().getDatabasePath("Orderman").exists());
		Screens.next(SplashScreen.class);
		Screens.next(ModeSelectionActivity.class);
	}

	@Test
	public void onlineStateFollowsTheBackendOnLoginAndTablePlan() {
		FullMode.setUp(server);
		FullMode.online();
		LoginActivity login = restart();
		assertEquals(R.drawable.online, icon(login));
		TableLayoutsActivity tables = FullMode.login(login, "Bernd", null);
		assertEquals(R.drawable.online, icon(tables));

		server.stop();
		FullMode.awaitReachability(false);
		// idleFor moves the main looper's clock ten seconds on, so delayed work the table plan
		// posted runs and shows the new state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(R.drawable.offline, icon(tables));
		assertEquals(R.drawable.offline, icon(restart()));
	}

	@Test
	public void trialContactDialogAfterItsIntervalHandsAnEmailAndCancelResetsTheTimer() {
		// The default time zone is JVM-wide, so it is saved here and restored in finally for later
		// tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// the dialog compares times of day: a zone where it is noon now keeps five hours back on the same day
			int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
			// The offset is 12 minus the current UTC hour: at 20:00 UTC the zone is GMT-8, where
			// it is noon, so five hours back is 07:00 on the same day.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
			Robolectric.buildActivity(SplashScreen.class).setup();
			Screens.next(ModeSelectionActivity.class).findViewById(R.id.trial_version).performClick();
			Screens.next(LoginActivity.class);
			SharedPreferences timer = Screens.app().getSharedPreferences("RateThisApp", 0);
			assertNotNull(timer.getString("time_firstlaunch", null));
			// The first launch time is stored as a time of day, five hours before now.
			timer.edit().putString("time_firstlaunch", new SimpleDateFormat("HH:mm:ss")
					.format(new Date(System.currentTimeMillis() - 5 * 3600 * 1000))).commit();

			// The restart shows the contact dialog; submit hands a send intent inside a chooser,
			// with the typed subject at its end.
			restart();
			Dialog contact = ShadowDialog.getLatestDialog();
			((EditText) contact.findViewById(R.id.subject)).setText(" Offer");
			contact.findViewById(R.id.submit).performClick();
			Intent chooser = shadowOf(Screens.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("contact@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Offer"));

			// Cancel clears the first launch time and sets the launch count to 0.
			restart();
			contact = ShadowDialog.getLatestDialog();
			contact.findViewById(R.id.cancel).performClick();
			assertFalse(contact.isShowing());
			assertNull(timer.getString("time_firstlaunch", null));
			assertEquals(0, timer.getLong("launch_count", -1));
			restart();
			// The next restart shows no new dialog, so the latest one is still the cancelled one.
			assertSame("after Cancel the dialog waits its four hours again", contact, ShadowDialog.getLatestDialog());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void countrySettingListsTheCountriesOfItsScriptAndGoesOnToModeSelection() {
		// CountrySetting is built directly from an explicit intent, not reached from the splash
		// screen.
		CountrySetting setting = Robolectric.buildActivity(CountrySetting.class,
				new Intent(Screens.app(), CountrySetting.class)).setup().get();
		Spinner countries = (Spinner) setting.findViewById(R.id.country);
		Spinner languages = (Spinner) setting.findViewById(R.id.languages);
		assertEquals(5, countries.getAdapter().getCount());
		assertEquals("Austria", countries.getAdapter().getItem(0));
		assertEquals(3, languages.getAdapter().getCount());
		// Country index 2 and language index 1 are handed on as the extras "India" and "German".
		countries.setSelection(2);
		languages.setSelection(1);
		setting.findViewById(R.id.next).performClick();
		ModeSelectionActivity mode = Screens.next(ModeSelectionActivity.class);
		assertEquals("India", mode.getIntent().getStringExtra("country"));
		assertEquals("German", mode.getIntent().getStringExtra("language"));
	}

	/** Launcher, "full version" and Settings with the local host and the given port typed in. */
	private static Settings settings(int port) {
		// Each call starts from the splash screen, so it can run again after an earlier refusal.
		Robolectric.buildActivity(SplashScreen.class).setup();
		Screens.next(ModeSelectionActivity.class).findViewById(R.id.full_version).performClick();
		Settings settings = Screens.next(Settings.class);
		((EditText) settings.findViewById(R.id.host_name)).setText("127.0.0.1");
		((EditText) settings.findViewById(R.id.port_no)).setText(String.valueOf(port));
		return settings;
	}

	/**
	 * Idling lets the refusal alert show before it is read; the null check on started activities
	 * proves setup went no further.
	 */
	private static void assertIpNotFound() {
		Screens.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alert.getContext().getString(R.string.ip_not_found), shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
	}

	/** The app started anew from its launcher, which goes on to login as the database is set up. */
	private static LoginActivity restart() {
		// The splash screen is built by hand as on a launch; Screens.next fails if it does not
		// lead to login.
		Robolectric.buildActivity(SplashScreen.class).setup();
		return Screens.next(LoginActivity.class);
	}


	/**
	 * The adapter's items are maps whose "txt" entry holds the user name; every matching item is
	 * clicked, then the looper is idled.
	 */
	private static void tap(LoginActivity login, String user) {
		ListView users = (ListView) login.findViewById(R.id.l1);
		for (int i = 0; i < users.getAdapter().getCount(); i++) {
			if (user.equals(((java.util.Map<?, ?>) users.getAdapter().getItem(i)).get("txt"))) {
				shadowOf(users).performItemClick(i);
			}
		}
		Screens.idle();
	}

	/** Opens login's menu button and picks the item. */
	private static void menu(LoginActivity login, int item) {
		login.findViewById(R.id.btnMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the item found by id, as a tap on that menu
		// entry would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		Screens.idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits, bounded, for the background work that ends in the alert with this title. */
	private static AlertDialog waitForAlert(int title) {
		// At most 200 rounds of 50 ms, about ten seconds; String.valueOf turns a missing title
		// into "null", so it never throws, it only fails to match.
		String expected = Screens.app().getString(title);
		for (int i = 0; i < 200; i++) {
			Screens.idle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (alert != null && alert.isShowing() && expected.equals(String.valueOf(shadowOf(alert).getTitle()))) {
				return alert;
			}
			Screens.sleep(50);
		}
		throw new AssertionError("no alert " + expected);
	}

	private static int icon(android.app.Activity activity) {
		// The resource id the state view's background drawable was created from, compared with the
		// online and offline drawables.
		return shadowOf(activity.findViewById(R.id.state).getBackground()).getCreatedFromResId();
	}

	/** Whether the backend received a request that starts so. */
	private boolean requested(String request) {
		// A request matches when it starts with the given text, so trailing parameters need not be
		// spelled out.
		for (String r : server.requests()) {
			if (r.startsWith(request)) {
				return true;
			}
		}
		return false;
	}

	/** The first column of each row the query gives, from the app's database. */
	private static List<String> rows(String sql) {
		// Opens the database for the query and, in finally, closes both the cursor and the
		// database, even when reading fails; only column 0 is read.
		DatabaseManager db = DatabaseManager.getInstance(Screens.app());
		db.openDb();
		Cursor cursor = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
			db.closeDb();
		}
		return rows;
	}
}
