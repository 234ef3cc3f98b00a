/*
 * Robolectric tests that drive the app's screens in trial mode and in offline full mode, then
 * check the local "Orderman" SQLite database (through rows), the table plan's drawables (through
 * background) and the stub backend's recorded orders and prints. Trial tests begin at trialLogin,
 * which resets the screens and logs in as Max. Offline tests share the server and port fields:
 * offlineOrder logs in against a running backend, stops it, takes orders and keeps its port.
 * syncStartedByTablePlan then restarts it on that port and catches the OrderSynchService start
 * that runSync runs. backgroundDone is how every test waits for the app's AsyncTasks before
 * asserting.
 */
package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import at.talbeno.backend.BackendServer;
import at.talbeno.dto.Configuration;
import at.talbeno.dto.Order;
import at.talbeno.facades.TrialVersionFacade;
import at.talbeno.util.ReachabilityTest;
import java.time.Duration;
import java.time.Instant;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Trial mode and offline mode on the local database, and the upload of offline orders. */
@RunWith(RobolectricTestRunner.class)
public class TrialOfflineTest {
	/**
	 * The stub backend of an offline test, or null while it is down; each place that stops it also
	 * sets it to null, so stopBackend never stops it twice.
	 */
	private BackendServer server;
	/**
	 * Set by offlineOrder and reused on restart, so the restarted backend answers at the same
	 * address the app logged in against.
	 */
	private int port;

	/**
	 * Trial tests never start a backend, so server stays null for them.
	 */
	@After
	public void stopBackend() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void trialOrderIsSavedLocallyAndShownAgainOnItsTakenTable() {
		// Taps Bier twice and Wein once, which gives three order_pos rows but, on reopening, only
		// two list rows, with the two Bier grouped as "2x".
		OrderPage page = FullMode.open(trialLogin(), 1);
		page.findViewById(101).performClick();
		page.findViewById(101).performClick();
		page.findViewById(102).performClick();
		page.findViewById(R.id.ok).performClick();

		TableLayoutsActivity plan = Screens.next(TableLayoutsActivity.class);
		assertEquals(R.drawable.table_taken, background(plan, 1));
		assertEquals(List.of("1 Max"), rows("SELECT table_id, user FROM order_head"));
		assertEquals(List.of("Bier", "Bier", "Wein"), rows("SELECT itemName FROM order_pos ORDER BY id"));
		// the order was taken a while ago: the table shows its stored time, as Date.toString wrote it
		Date taken = new Date(1_000_000_000_000L);
		// The table is already saved, so its time is rewritten straight in the database; the
		// connection is closed before the order page reads the row again.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Screens.app().getDatabasePath("Orderman").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE order_head SET time = ?", new Object[] {String.valueOf(taken)});
		db.close();

		page = FullMode.open(plan, 1);
		ListView ordered = (ListView) page.findViewById(R.id.listviewItem);
		assertEquals(2, ordered.getAdapter().getCount());
		assertEquals("2x", page.aList.get(0).get("quantity"));
		assertTrue(page.aList.get(0).get("item").endsWith("Bier"));
		assertEquals(taken, page._currentOrder.time);
		assertEquals(taken, page._currentOrder.positions.get(0).time);

		// positions added to the stored order keep their VAT multiplier apart from the item's
		page.findViewById(102).performClick();
		page.findViewById(R.id.ok).performClick();
		Screens.next(TableLayoutsActivity.class);
		// Four positions: the three saved ones and the Wein just added.
		assertEquals(List.of("1.0", "1.0", "1.0", "1.0"), rows("SELECT vatMultiplier FROM order_pos ORDER BY id"));
	}

	/** The trial facade loads a stored order (time saved as Date.toString() text) with that time, not the load time. */
	@Test
	public void trialOrderLoadsWithItsStoredTime() {
		OrderPage page = FullMode.open(trialLogin(), 1);
		page.findViewById(101).performClick();
		page.findViewById(R.id.ok).performClick();
		Screens.next(TableLayoutsActivity.class);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Screens.app().getDatabasePath("Orderman").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// The text names its zone as UTC, so the expected millis below come from the matching ISO
		// instant whatever the machine's default zone is.
		db.execSQL("UPDATE order_head SET time = 'Thu Dec 17 14:16:30 UTC 2026'");
		db.close();
		Order order = new TrialVersionFacade(Screens.app()).getOrder(1).get(0);
		long stored = Instant.parse("2026-12-17T14:16:30Z").toEpochMilli();
		assertEquals(stored, order.time.getTime());
		assertEquals(stored, order.positions.get(0).time.getTime());
	}

	@Test
	public void trialImmediateBillBillsLocallyAndLeavesTheTable() {
		OrderPage page = FullMode.open(trialLogin(), 2);
		page.findViewById(101).performClick();
		page.findViewById(R.id.immidiate_bill).performClick();

		TableLayoutsActivity plan = Screens.next(TableLayoutsActivity.class);
		assertEquals(List.of("2 Max"), rows("SELECT tableid, user FROM bill_head"));
		assertEquals(List.of("Bier 4.2"), rows("SELECT itemname, price FROM bill_pos"));
		assertEquals(List.of(), rows("SELECT id FROM order_head"));
		// After an immediate bill the table is marked LEAVING locally, with nothing left in
		// order_head.
		assertEquals(List.of("LEAVING"), rows("SELECT offline_status FROM table_names WHERE table_id = 2"));
		assertEquals(R.drawable.leaving_gradiant, background(plan, 2));
	}

	@Test
	public void trialBillScreensBillTheOrderLocallyAndClearIt() throws Exception {
		BillPropertiesActivity properties = billScreen(trialOrder(1, 102, 103));
		// Wein and Mineral on table 1, shown with a decimal comma: 3,20 + 2,80 = 6,00, taking Wein
		// as 3,20 from the total of 7,40 for Bier (4,20) and Wein further down.
		assertEquals("EUR 6,00", total(properties));
		properties.findViewById(R.id.ok).performClick();

		TableLayoutsActivity plan = Screens.next(TableLayoutsActivity.class);
		assertEquals(List.of("1 Max"), rows("SELECT tableid, user FROM bill_head"));
		assertEquals(List.of("Wein", "Mineral"), rows("SELECT itemname FROM bill_pos ORDER BY id"));
		assertEquals(List.of(), rows("SELECT id FROM order_head"));
		assertEquals(List.of(), rows("SELECT id FROM order_pos"));
		assertEquals(R.drawable.leaving_gradiant, background(plan, 1));
	}

	/** Bill on a taken table with items added just now saves them first and bills them with the rest. */
	@Test
	public void trialBillOfAnOrderWithNewItemsBillsThemToo() throws Exception {
		OrderPage page = FullMode.open(trialLogin(), 4);
		page.findViewById(101).performClick();
		page.findViewById(R.id.ok).performClick();
		page = FullMode.open(Screens.next(TableLayoutsActivity.class), 4);
		page.findViewById(102).performClick();
		// Wein is not confirmed with OK first; the bill itself must save it, so the total below is
		// 4,20 + 3,20 = 7,40.
		page.findViewById(R.id.immidiate_bill).performClick();

		BillPropertiesActivity properties = billProperties();
		assertEquals("EUR 7,40", total(properties));
		properties.findViewById(R.id.ok).performClick();
		Screens.next(TableLayoutsActivity.class);
		assertEquals(List.of("Bier", "Wein"), rows("SELECT itemname FROM bill_pos ORDER BY id"));
	}

	/** A split bill bills the moved part (the table's second order) and keeps the rest open. */
	@Test
	public void trialSplitBillBillsTheMovedPartAndKeepsTheRest() throws Exception {
		BillActivity bill = trialOrder(3, 101, 102);
		// Clicking the first row (Bier) moves it to the part to bill; Screens.idle lets the
		// click's posted work run before Bill is tapped.
		shadowOf((ListView) bill.findViewById(R.id.listviewItem)).performItemClick(0);
		Screens.idle();
		BillPropertiesActivity properties = billScreen(bill);
		assertEquals("EUR 4,20", total(properties));
		properties.findViewById(R.id.ok).performClick();

		bill = Screens.next(BillActivity.class);
		assertEquals(List.of("Bier"), rows("SELECT itemname FROM bill_pos"));
		assertEquals(List.of("Wein"), rows("SELECT itemname FROM order_pos"));
		assertEquals(List.of("1.0"), rows("SELECT vatMultiplier FROM order_pos"));
		assertEquals(1, ((ListView) bill.findViewById(R.id.listviewItem)).getAdapter().getCount());
	}

	@Test
	public void offlineOrderIsKeptLocallyAndUploadedWhenTheBackendAnswersAgain() throws Exception {
		TableLayoutsActivity plan = offlineOrder();
		assertEquals(R.drawable.table_taken, background(plan, 1));
		assertEquals(List.of("1 Anna", "2 Anna"), rows("SELECT table_id, user FROM order_head ORDER BY id"));
		// The stored time is Date.toString text, so it is parsed with the same pattern in
		// Locale.US to compare it with the times the backend received.
		Date taken = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(rows("SELECT time FROM order_head ORDER BY id").get(0));

		runSync(syncStartedByTablePlan());
		assertEquals(2, server.orders().size());
		assertEquals(1L, server.orders().get(0).table.id);
		assertEquals(2, server.orders().get(0).positions.size());
		assertEquals(taken, server.orders().get(0).time);
		assertEquals(taken, server.orders().get(0).positions.get(1).time);
		assertEquals(2L, server.orders().get(1).table.id);
		assertEquals(List.of("GET /orders/" + server.orders().get(0).id + "/print",
				"GET /orders/" + server.orders().get(1).id + "/print"), server.printLog());
		assertEquals(List.of(), rows("SELECT id FROM order_head"));
		assertEquals(List.of(), rows("SELECT id FROM order_pos"));
	}

	/** The backend drops again after the table plan started the upload, then refuses it: the local order waits for the next one. */
	@Test
	public void failedUploadKeepsTheLocalOrder() throws Exception {
		offlineOrder();
		Intent sync = syncStartedByTablePlan();
		// The intent was caught while the backend ran; stopping it now makes this first sync run
		// with nothing listening.
		server.stop();
		server = null;

		runSync(sync);
		assertEquals(List.of("1 Anna", "2 Anna"), rows("SELECT table_id, user FROM order_head ORDER BY id"));
		// Bier, Wein and Mineral are still there.
		assertEquals(3, rows("SELECT id FROM order_pos").size());

		server = BackendServer.start(port);
		// The stub answers the create call with this body instead, and the local order must still
		// survive this refused upload.
		server.reply("PUT /orders", "{\"error\":\"refused\"}");
		runSync(sync);
		assertEquals(List.of("1 Anna", "2 Anna"), rows("SELECT table_id, user FROM order_head ORDER BY id"));
		assertEquals(3, rows("SELECT id FROM order_pos").size());
	}

	/**
	 * Each call starts the app again from the splash screen and logs in as Max with no password.
	 */
	static TableLayoutsActivity trialLogin() {
		Screens.reset();
		Robolectric.buildActivity(SplashScreen.class).setup();
		Screens.next(ModeSelectionActivity.class).findViewById(R.id.trial_version).performClick();
		return FullMode.login(Screens.next(LoginActivity.class), "Max", null);
	}

	/** Orders the items on the table, saves, opens the table again and taps Bill. */
	static BillActivity trialOrder(int tableId, int... items) {
		OrderPage page = FullMode.open(trialLogin(), tableId);
		for (int item : items) {
			page.findViewById(item).performClick();
		}
		page.findViewById(R.id.ok).performClick();
		page = FullMode.open(Screens.next(TableLayoutsActivity.class), tableId);
		page.findViewById(R.id.immidiate_bill).performClick();
		return Screens.next(BillActivity.class);
	}

	static BillPropertiesActivity billScreen(BillActivity bill) throws InterruptedException {
		bill.findViewById(R.id.ok).performClick();
		return billProperties();
	}

	/** The bill screen once it has loaded its order in the background. */
	static BillPropertiesActivity billProperties() throws InterruptedException {
		// The total is filled in only once the background load has ended, so reading it earlier
		// would give the wrong text.
		BillPropertiesActivity properties = Screens.next(BillPropertiesActivity.class);
		backgroundDone();
		return properties;
	}

	static String total(BillPropertiesActivity properties) {
		// For example "EUR 6,00".
		return ((TextView) properties.findViewById(R.id.total)).getText().toString();
	}

	/** Full mode with offline mode on: login, the backend stops, table 1 gets Bier and Wein, table 2 Mineral. */
	private TableLayoutsActivity offlineOrder() throws Exception {
		server = FullMode.startBackend();
		// Set before setup and login, so the flag is already in place whenever the app reads it
		// from the backend.
		server.setProperty("enable_android_offline_mode", "1");
		LoginActivity login = FullMode.setUp(server);
		// Logging in while the backend answers, then asserting it no longer does, makes sure the
		// orders below are taken offline.
		assertTrue(reachable());
		TableLayoutsActivity plan = FullMode.login(login, "Anna", "1111");
		port = server.port();
		server.stop();
		server = null;
		assertFalse(reachable());

		OrderPage page = FullMode.open(plan, 1);
		page.findViewById(11).performClick();
		page.findViewById(12).performClick();
		page.findViewById(R.id.ok).performClick();
		page = FullMode.open(Screens.next(TableLayoutsActivity.class), 2);
		page.findViewById(13).performClick();
		page.findViewById(R.id.ok).performClick();
		return Screens.next(TableLayoutsActivity.class);
	}

	/** The backend answers again on its port; the table plan's next poll starts OrderSynchService. */
	private Intent syncStartedByTablePlan() throws Exception {
		server = BackendServer.start(port);
		// Ten seconds of main-looper time lets the table plan's periodic poll run, see the backend
		// again and start the sync service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Other services started meanwhile are skipped; if the queue runs empty without
		// OrderSynchService, the test fails.
		for (Intent started; (started = shadowOf(Screens.app()).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(OrderSynchService.class.getName())) {
				return started;
			}
		}
		throw new AssertionError("OrderSynchService was not started");
	}

	/** Runs the started service as the system would and waits for its upload task to end. */
	static void runSync(Intent started) throws InterruptedException {
		// create and then startCommand with flags 0 and start id 1 mimic the system's start of the
		// service; the upload itself runs as an AsyncTask.
		Robolectric.buildService(OrderSynchService.class, started).create().startCommand(0, 1);
		backgroundDone();
	}

	/** Waits for the AsyncTasks started so far (they run one after another), then runs what they posted. */
	static void backgroundDone() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countDown runs only after
		// every task queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// A task that hangs fails the test after 30 seconds instead of blocking it.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// Runs the results the tasks posted to the main looper, such as onPostExecute.
		Screens.idle();
	}

	/** What ReachabilityService tests every few seconds. */
	static boolean reachable() {
		return ReachabilityTest.isURLReachable(Screens.app(), Configuration.baseRestUrl);
	}

	static int background(TableLayoutsActivity plan, int tableId) {
		assertNotNull(plan.findViewById(tableId));
		// Table views carry their table id as view id; the shadow gives the drawable resource the
		// background was made from, which is compared with R.drawable ids.
		return shadowOf(plan.findViewById(tableId).getBackground()).getCreatedFromResId();
	}

	/** The rows of a query on the app's database, each row's columns joined by a space. */
	static List<String> rows(String sql) {
		// Opened read-only and closed after each query, so the app's own connection sees no open
		// write handle from the test.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Screens.app().getDatabasePath("Orderman").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// For example "SELECT table_id, user" gives "1 Max"; a null column comes out
					// as the text "null", and no matching rows give an empty list.
					row.append(i > 0 ? " " : "").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			db.close();
		}
		return rows;
	}
}
