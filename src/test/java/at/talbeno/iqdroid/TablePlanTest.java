package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Order;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The table plan, opening tables, bill mode, the party screens and bookings against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TablePlanTest extends FullMode {

	@Test
	public void tablePlanListsTheLayoutsAndDrawsTheBackendsStatesEveryTenSeconds() throws Exception {
		// Layouts are listed in their stored order; the user name and the online state come
		// straight after login.
		TableLayoutsActivity plan = login("Anna", "1111");
		Spinner layouts = (Spinner) plan.findViewById(R.id.Spinner1);
		assertEquals(Arrays.asList("Restaurant", "Terrasse", "Stammtische"), items(layouts));
		assertEquals("Anna", ((TextView) plan.findViewById(R.id.user)).getText().toString());
		assertEquals("online", background(plan.findViewById(R.id.state)));
		// Table 1 gets items 11 and 13, table 2 gets item 12 plus a second party with item 14, and
		// table 5 gets item 11.
		plan = order(plan, 1, 11, 13);
		plan = order(plan, 2, 12);
		plan = newParty(plan, 2, 14);
		plan = order(plan, 5, 11);
		// Table 5 is billed through the backend, not through the app, so the plan still shows it
		// as taken until the next refresh.
		bill(ordersOn(5).get(0).id);
		assertEquals("table_taken", background(plan.findViewById(5)));

		// After ten idle seconds the refresh applies the backend's states: one party on table 1,
		// two on table 2, a booking on 3, nothing on 4 and the billed order on 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("table_taken", "table_mutiparty", "booked_gradient", "table_free", "leaving_gradiant"),
				Arrays.asList(background(plan.findViewById(1)), background(plan.findViewById(2)),
						background(plan.findViewById(3)), background(plan.findViewById(4)), background(plan.findViewById(5))));
		layouts = (Spinner) plan.findViewById(R.id.Spinner1);
		layouts.setSelection(1);
		Screens.idle();
		// Table views use the table id as view id; on the second layout table 12 is labelled "T2".
		assertEquals("T2", ((TextView) plan.findViewById(12)).getText().toString());
		assertEquals("table_booking", background(plan.findViewById(12)));
		layouts.setSelection(2);
		Screens.idle();
		assertEquals("Maier", ((TextView) plan.findViewById(21)).getText().toString());

		// With the server stopped, the next ten-second refresh switches the state indicator to
		// offline.
		server.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("offline", background(plan.findViewById(R.id.state)));
	}

	@Test
	public void regularsLayoutIsListedOnlyWhenTheOptionsAllowIt() {
		// With only these two options set, the third layout is left out of the spinner.
		server.setProperty("options", "vatsplit,service");
		TableLayoutsActivity plan = login("Anna", "1111");
		assertEquals(Arrays.asList("Restaurant", "Terrasse"), items((Spinner) plan.findViewById(R.id.Spinner1)));
	}

	@Test
	public void freeTableOpensANewOrderTakenTableItsPartiesAndALockedTableAnAlert() {
		TableLayoutsActivity plan = login("Anna", "1111");
		// Item 11 is tapped twice, so party 1 holds two units of it and one of item 13; party 2
		// gets item 12.
		plan = order(plan, 1, 11, 11, 13);
		plan = newParty(plan, 1, 12);

		OrderPage page = open(plan, 4);
		// A free table opens an empty order whose header carries the table number.
		assertEquals(" 4 - ", ((TextView) page.findViewById(R.id.t1)).getText().toString());
		assertEquals(0, ((ListView) page.findViewById(R.id.listviewItem)).getAdapter().getCount());
		page = open(cancel(page), 1);
		assertEquals(Arrays.asList("Party 1", "Party 2"), items(page.Party));
		String shown = Screens.dump(page);
		// The dump shows party 1 as the default party: two of item 11 ("1/2 Bier") and one of item
		// 13 ("Mineral").
		assertTrue(shown, shown.contains("2x\n  1/2 Bier\n  1x\n  Mineral\n"));
		plan = cancel(page);

		// another device holds the table open while the plan redraws
		synchronized (server) {
			ordersOn(1).get(0).lockedBy = "10.0.2.99";
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("table_mutiparty", background(plan.findViewById(1)));
		// A tap on a table locked by another address stops at an alert naming that address, and no
		// screen is started.
		plan.findViewById(1).performClick();
		Screens.idle();
		assertEquals("Table locked by 10.0.2.99", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		// after the alert the plan takes taps again
		open(plan, 4);
	}

	@Test
	public void takenTableTappedWhileTheServerIsUnreachableShowsAnAlertAndThePlanTakesTapsAgain() {
		// With offline mode switched off and the stored reachability flag false, tapping a taken
		// table only shows the not-reachable alert.
		server.setProperty("enable_android_offline_mode", "0");
		TableLayoutsActivity plan = order(login("Anna", "1111"), 1, 11);
		plan.getSharedPreferences("sharedPref", 0).edit().putBoolean("serverReachability", false).commit();
		plan.findViewById(1).performClick();
		Screens.idle();
		assertEquals(plan.getString(R.string.SERVER_NOT_REACHABLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		// Setting the flag back lets the same plan open the table.
		plan.getSharedPreferences("sharedPref", 0).edit().putBoolean("serverReachability", true).commit();
		open(plan, 1);
	}

	@Test
	public void planIsDrawnWhenTheSyncOfferAnswersEmpty() {
		// An empty body for the properties request must not keep the plan from being drawn.
		server.reply("POST /properties/getbypost", "");
		TableLayoutsActivity plan = login("Anna", "1111");
		assertEquals("table_free", background(plan.findViewById(4)));
	}

	@Test
	public void tablesPlacedBySlotKeepTheTableAfterAnEmptyThirdSlot() {
		server.setProperty("oman_tables_orderid", "on");
		TableLayoutsActivity plan = login("Anna", "1111");
		// slots as the backend gives them, column * 100 + row: table 3 opens row 2, so row 1's third slot is empty
		DatabaseManager db = DatabaseManager.getInstance(plan);
		db.openDb();
		try {
			// Tables 3, 4 and 5 go to row 2 of columns 1, 2 and 3 (102, 202, 302) and table 6 to
			// column 1, row 3 (103); tables 1 and 2 keep their stored slots.
			db.execSQL("UPDATE table_names SET orderId = CASE table_id WHEN 3 THEN 102 WHEN 4 THEN 202 WHEN 5 THEN 302 WHEN 6 THEN 103 "
					+ "ELSE orderId END WHERE layout_id = 1");
		} finally {
			db.closeDb();
		}
		Spinner layouts = (Spinner) plan.findViewById(R.id.Spinner1);
		// The update happened after the plan was drawn, so switching to another layout and back
		// redraws the first layout from the changed rows.
		layouts.setSelection(1);
		Screens.idle();
		layouts.setSelection(0);
		Screens.idle();
		List<String> drawn = new ArrayList<>();
		for (int table = 1; table <= 6; table++) {
			// A table without a view is recorded as "-", so a dropped table shows up in the
			// compared list rather than as a crash.
			drawn.add(plan.findViewById(table) == null ? "-" : ((TextView) plan.findViewById(table)).getText().toString());
		}
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), drawn);
	}

	@Test
	public void euroButtonTogglesBillModeInWhichATakenTableOpensItsBill() {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 1, 11, 11, 13);
		View euro = plan.findViewById(R.id.euro);
		// Each click toggles bill mode: on ("order_euro"), off ("euro_disable"), and on again
		// before the table tap.
		euro.performClick();
		assertEquals("order_euro", background(euro));
		euro.performClick();
		assertEquals("euro_disable", background(euro));
		euro.performClick();
		plan.findViewById(1).performClick();
		BillActivity bill = Screens.next(BillActivity.class);
		String shown = Screens.dump(bill);
		// Totals on the bill: 2 × 4,80 = 9,60, plus 2,90 for the Mineral, gives 12,50.
		assertTrue(shown, shown.contains("2x\n  1/2 Bier\n  9,60\n  1x\n  Mineral\n  2,90\n  12,50\n"));
	}

	@Test
	public void partyMovesToAFreeTableAndOnToATakenOne() {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 1, 11, 13);
		plan = order(plan, 2, 12);
		// The order's id is kept so its path can be followed across both moves.
		long moved = ordersOn(1).get(0).id;
		OrderPage page = open(plan, 1);
		// a new party that is not saved yet cannot move
		assertTrue(menu(page, R.id.menu_context));
		assertTrue(menu(page, R.id.move_Party));
		assertEquals(page.getString(R.string.msg_save_order), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());

		// Cancel and reopen so the saved party, not a fresh one, is open when it moves.
		page = open(cancel(page), 1);
		assertTrue(menu(page, R.id.move_Party));
		// Moving lets the user pick the target on a plan; the order keeps its id on the free table
		// 5 and leaves table 1 empty.
		Screens.next(TableLayoutsActivity.class).findViewById(5).performClick();
		page = Screens.next(OrderPage.class);
		assertEquals(" 5 - ", ((TextView) page.findViewById(R.id.t1)).getText().toString());
		assertTrue(ordersOn(1).isEmpty());
		assertEquals(moved, (long) ordersOn(5).get(0).id);

		assertTrue(menu(page, R.id.move_Party));
		// Moved onto the taken table 2, it becomes party 2 there; `ordersOn` sorts by party, so it
		// sits at index 1.
		Screens.next(TableLayoutsActivity.class).findViewById(2).performClick();
		page = Screens.next(OrderPage.class);
		assertEquals(" 2 - ", ((TextView) page.findViewById(R.id.t1)).getText().toString());
		assertTrue(ordersOn(5).isEmpty());
		assertEquals(moved, (long) ordersOn(2).get(1).id);
		assertEquals(2, ordersOn(2).get(1).party);
	}

	@Test
	public void joinPartyMergesTheTappedPartyIntoTheCurrentOne() {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 2, 12);
		// Table 2 ends with party 1 holding item 12 and party 2 holding item 14 twice.
		plan = newParty(plan, 2, 14, 14);
		OrderPage page = open(plan, 2);
		assertTrue(menu(page, R.id.join_party));
		// The join popup lists only the other party, not the one open.
		ListView parties = (ListView) popup().findViewById(R.id.listviewItem);
		assertEquals(Arrays.asList("Party 2"), items(parties));
		shadowOf(parties).performItemClick(0);
		page = Screens.next(OrderPage.class);
		String shown = Screens.dump(page);
		assertTrue(shown, shown.contains("2x\n  Kaffee\n  1x\n  1/4 Wein\n"));
		// One order remains, holding 1 + 2 = 3 positions.
		assertEquals(1, ordersOn(2).size());
		assertEquals(3, ordersOn(2).get(0).positions.size());
	}

	@Test
	public void separatePartyMovesUnitsBetweenTheListsAndOkLeavesTwoParties() {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 1, 11, 11, 13);
		OrderPage page = open(plan, 1);
		assertTrue(menu(page, R.id.seperate_Party));
		SeparatePartyActivity separate = Screens.next(SeparatePartyActivity.class);
		ListView left = (ListView) separate.findViewById(R.id.listviewItem);
		ListView right = (ListView) separate.findViewById(R.id.listview2);
		// The total starts at 2 × 4,80 + 2,90 = 12,50.
		assertEquals("12,50", ((TextView) separate.findViewById(R.id.total)).getText().toString());
		// Tapping a left row moves one unit to the right: left keeps 4,80 + 2,90 = 7,70, right
		// holds 4,80.
		shadowOf(left).performItemClick(0);
		Screens.idle();
		assertEquals(Arrays.asList("1x 1/2 Bier 4,80", "1x Mineral 2,90"), rows(left));
		assertEquals(Arrays.asList("1x 1/2 Bier 4,80"), rows(right));
		assertEquals("7,70", ((TextView) separate.findViewById(R.id.total)).getText().toString());
		assertEquals("4,80", ((TextView) separate.findViewById(R.id.partial_total)).getText().toString());
		// Tapping the right row moves the unit back; Cancel leaves the order unsplit.
		shadowOf(right).performItemClick(0);
		Screens.idle();
		assertEquals(Arrays.asList("2x 1/2 Bier 9,60", "1x Mineral 2,90"), rows(left));
		assertEquals(0, right.getAdapter().getCount());
		separate.findViewById(R.id.cancel).performClick();
		page = Screens.next(OrderPage.class);
		assertEquals(1, ordersOn(1).size());

		assertTrue(menu(page, R.id.seperate_Party));
		separate = Screens.next(SeparatePartyActivity.class);
		// Moving row 1 (Mineral) and pressing OK creates party 2 at 2,90, while party 1 keeps 2 ×
		// 4,80 = 9,60.
		shadowOf((ListView) separate.findViewById(R.id.listviewItem)).performItemClick(1);
		Screens.idle();
		separate.findViewById(R.id.ok).performClick();
		Screens.next(OrderPage.class);
		List<Order> parties = ordersOn(1);
		assertEquals(2, parties.size());
		assertEquals(Arrays.asList(1, 2), Arrays.asList(parties.get(0).party, parties.get(1).party));
		assertEquals(9.6, parties.get(0).GetTotal(), 0.001);
		assertEquals(2.9, parties.get(1).GetTotal(), 0.001);
	}

	/** A refused create keeps the stored order and the screen with an alert; with the party gone, Cancel still leaves. */
	@Test
	public void separatePartyThatTheBackendRefusesKeepsTheOrder() throws Exception {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 1, 11, 13);
		OrderPage page = open(plan, 1);
		assertTrue(menu(page, R.id.seperate_Party));
		SeparatePartyActivity separate = Screens.next(SeparatePartyActivity.class);
		shadowOf((ListView) separate.findViewById(R.id.listviewItem)).performItemClick(1);
		Screens.idle();
		// The backend's answer to the create request is replaced by "error"; the screen stays open
		// with an alert and the stored order keeps both positions.
		server.reply("PUT /orders", "error");
		separate.findViewById(R.id.ok).performClick();
		Screens.idle();
		assertEquals("Server Not Reachable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(separate.isFinishing());
		assertEquals(2, ordersOn(1).get(0).positions.size());
		server.reply("PUT /orders", null);
		separate.findViewById(R.id.cancel).performClick();

		page = Screens.next(OrderPage.class);
		assertTrue(menu(page, R.id.seperate_Party));
		// The order is billed by the backend while the separate screen is open, so Cancel runs
		// with the party gone.
		bill(ordersOn(1).get(0).id);
		Screens.next(SeparatePartyActivity.class).findViewById(R.id.cancel).performClick();
		Screens.next(OrderPage.class);
	}

	/** A closed order that another device restored first: the popup stays with an alert. */
	@Test
	public void restorePartyOfAnOrderRestoredElsewhereStaysWithAnAlert() throws Exception {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 1, 11);
		long closed = ordersOn(1).get(0).id;
		bill(closed);
		assertTrue(menu(open(plan, 1), R.id.restore_party));
		RestorePartyActivity restore = Screens.next(RestorePartyActivity.class);
		shadowOf((ListView) restore.findViewById(R.id.listviewItem)).performItemClick(0);
		View details = popup();
		// The backend restores the order before the app asks, so the app's OK meets an answer it
		// rejects, and both the screen and the popup stay.
		http("GET", "/closedOrders/dearchive/" + closed + "/Anna", null);
		details.findViewById(R.id.ok).performClick();
		Screens.idle();
		assertFalse(restore.isFinishing());
		assertTrue(details.isShown());
		assertEquals("Json is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void restorePartyReopensAClosedOrderOfTheTable() throws Exception {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan = order(plan, 1, 11, 13);
		long closed = ordersOn(1).get(0).id;
		bill(closed);
		OrderPage page = open(plan, 1);
		assertTrue(menu(page, R.id.restore_party));
		RestorePartyActivity restore = Screens.next(RestorePartyActivity.class);
		ListView list = (ListView) restore.findViewById(R.id.listviewItem);
		assertEquals(1, list.getAdapter().getCount());
		// Each row ends with the waiter and the total, 4,80 + 2,90 = 7,70.
		assertTrue(rows(list).get(0), rows(list).get(0).endsWith(" Anna 7,70"));
		shadowOf(list).performItemClick(0);
		View details = popup();
		assertEquals(Arrays.asList("1x 1/2 Bier 4,80", "1x Mineral 2,90"), rows((ListView) details.findViewById(R.id.listviewItem)));
		details.findViewById(R.id.ok).performClick();
		page = Screens.next(OrderPage.class);
		String shown = Screens.dump(page);
		assertTrue(shown, shown.contains("1x\n  1/2 Bier\n  1x\n  Mineral\n"));
		// The reopened order keeps its id and leaves the server's closed orders empty.
		assertEquals(closed, (long) ordersOn(1).get(0).id);
		assertTrue(server.closedOrders().isEmpty());
	}

	@Test
	public void bookingIsConfirmedFromTheBookingListWithItsTables() {
		TableLayoutsActivity plan = login("Anna", "1111");
		// Built without the extras the plan passes; only its Cancel is checked.
		BookingActivity bare = Robolectric.buildActivity(BookingActivity.class).setup().get();
		bare.findViewById(R.id.cancel).performClick();
		assertTrue("started without its extras, the screen still closes", bare.isFinishing());
		plan.findViewById(R.id.booking).performClick();
		BookingActivity bookings = Screens.next(BookingActivity.class);
		ListView list = (ListView) bookings.findViewById(R.id.booking_list);
		// A header row comes first, then one row per booking with time, table, name and party
		// size.
		assertEquals(Arrays.asList("Time Table Name", "19:30 3 (!) Huber(4)", "20:00 T2 Novak(2)"), rows(list));
		shadowOf(list).performItemClick(2);
		View confirmation = popup();
		assertEquals("20:00 Novak (2)", ((TextView) confirmation.findViewById(R.id.name)).getText().toString());
		// The view of the booked table, id 12, is tagged "True" in the confirmation.
		assertEquals("True", confirmation.findViewById(12).getTag());
		confirmation.findViewById(R.id.ok).performClick();
		plan = Screens.next(TableLayoutsActivity.class);
		assertEquals(1, server.confirmedBookings().size());
		assertEquals("Novak", server.confirmedBookings().get(0).name);
		// The confirmed table ids reach the server comma-wrapped, ",12," for table 12.
		assertEquals(",12,", server.confirmedBookings().get(0).tableid);
	}

	@Test
	public void syncAskedByTheServerReloadsTheMasterDataAndResetsTheFlag() {
		// The flag is keyed by the device's address; set to "1", it makes login ask for an update.
		String flag = "android_sync_records_" + FullMode.DEVICE_IP;
		server.setProperty(flag, "1");
		TableLayoutsActivity plan = login("Anna", "1111");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(plan.getString(R.string.update_alert), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reload runs asynchronously, so the test waits for its toast.
		Screens.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your device is updated successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("0", property(flag));
		DatabaseManager db = DatabaseManager.getInstance(plan);
		db.openDb();
		try {
			// The reload restores the three layouts listed in the plan's spinner.
			assertEquals(3, db.queryNumEntries("table_layout"));
		} finally {
			db.closeDb();
		}
	}

	@Test
	public void logoutAsksAndReturnsToTheLogin() {
		TableLayoutsActivity plan = login("Anna", "1111");
		plan.findViewById(R.id.logout).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(plan.getString(R.string.sign_out), shadowOf(alert).getMessage().toString());
		// The negative button keeps the plan; the positive one finishes it and opens the login.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertFalse(plan.isFinishing());
		plan.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(plan.isFinishing());
		Screens.next(LoginActivity.class);
	}

	private static TableLayoutsActivity cancel(OrderPage page) {
		page.findViewById(R.id.cancel).performClick();
		return Screens.next(TableLayoutsActivity.class);
	}

	/** Opens the table, taps the items (drinks, by item id) and OK; returns the plan shown after. */
	private static TableLayoutsActivity order(TableLayoutsActivity plan, int table, int... items) {
		// The page opened for the table is filled and saved by `save`.
		return save(open(plan, table), items);
	}

	/** Opens the taken table, starts a new party from the menu and orders the items in it. */
	private static TableLayoutsActivity newParty(TableLayoutsActivity plan, int table, int... items) {
		OrderPage page = open(plan, table);
		// `assertTrue` fails the test if the new-party entry is disabled.
		assertTrue(menu(page, R.id.menu_context));
		return save(page, items);
	}

	private static TableLayoutsActivity save(OrderPage page, int... items) {
		for (int item : items) {
			// Items are view ids on the order page; each click adds one unit, so repeated ids give
			// several units.
			page.findViewById(item).performClick();
		}
		page.findViewById(R.id.ok).performClick();
		return Screens.next(TableLayoutsActivity.class);
	}

	/** Chooses an entry of the order page's menu through its popup; false when the entry is disabled. */
	private static boolean menu(OrderPage page, int id) {
		// The button builds a PopupMenu; its click listener is then called directly with the item,
		// since the shadow menu has no clickable views.
		page.findViewById(R.id.btnMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(id);
		// A disabled entry returns before its listener is called, so nothing happens on screen.
		if (!item.isEnabled()) {
			return false;
		}
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		Screens.idle();
		return true;
	}

	/** The content of the window shown last, such as a PopupWindow. */
	private static View popup() {
		Screens.idle();
		try {
			// WindowManagerGlobal keeps the root view of each added window in `mViews`, newest
			// last; it is reached by reflection. A missing class becomes an AssertionError so the
			// test fails.
			Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
			List<View> views = ReflectionHelpers.getField(global, "mViews");
			return views.get(views.size() - 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String background(View view) {
		// The shadow keeps the resource id the background drawable was loaded from; its entry
		// name, such as "table_taken", is compared.
		return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
	}

	private static List<String> items(android.widget.AdapterView<?> view) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Spinner and list adapters hold plain values, so `String.valueOf` gives their labels.
			items.add(String.valueOf(view.getAdapter().getItem(i)));
		}
		return items;
	}

	/** The texts of each row of a list, joined by blanks. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// With a null convertView, the adapter builds a fresh row; its texts, each with a
			// leading blank, become e.g. "1x 1/2 Bier 4,80" after trim.
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
		}
		return rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			// Empty texts add nothing, so empty views leave no double blanks.
			return ((TextView) view).getText().length() > 0 ? " " + ((TextView) view).getText() : "";
		}
		String texts = "";
		// Children are visited depth-first in layout order; a view that is neither text nor group
		// adds "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	private List<Order> ordersOn(long table) {
		List<Order> orders = new ArrayList<>();
		synchronized (server) {
			for (Order order : server.orders()) {
				if (order.table.id == table) {
					orders.add(order);
				}
			}
		}
		// Sorted by party number, so index 0 is party 1; the subtraction is enough for small party
		// numbers.
		orders.sort((a, b) -> a.party - b.party);
		return orders;
	}

	/** Bills an open order as the register does: the backend closes it. */
	private void bill(long orderId) throws Exception {
		// The order is fetched as JSON and sent unchanged inside a bill by "Anna", which makes the
		// backend close it.
		String order = new String(http("GET", "/orders/" + orderId, null), StandardCharsets.UTF_8);
		http("PUT", "/bills", "{\"user\":\"Anna\",\"order\":" + order + "}");
	}

	private String property(String name) {
		try {
			String value = new String(http("POST", "/properties/getbypost", "name=" + name), StandardCharsets.UTF_8);
			// The first and last characters around the value are dropped, so the stored "0" is
			// compared bare.
			return value.substring(1, value.length() - 1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private byte[] http(String method, String path, String body) throws Exception {
		// Requests go to the server's port on the loopback address under "/iqos/mvc". A body is
		// written only when given, after `setDoOutput`, and any status but 200 fails the test.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/iqos/mvc" + path).openConnection();
		http.setRequestMethod(method);
		if (body != null) {
			http.setDoOutput(true);
			http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, http.getResponseCode());
		return http.getInputStream().readAllBytes();
	}
}
