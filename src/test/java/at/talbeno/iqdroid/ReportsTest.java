/*
 * Drives the admin reports end to end: a billed day is built by logging waiters in, tapping items
 * on tables and billing one of them with a tip, then the admin PIN opens the report list and each
 * report's table is read back as text rows and compared with the expected figures. Print buttons
 * are checked by the entries they add to the backend's print log, taking its size before the
 * clicks and reading only what follows. Later tests stop the backend to check the error alerts.
 * Each helper returns the screen the app opened next, so the calls must follow the app's own
 * screen order.
 */
package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import at.talbeno.dto.Order;
import at.talbeno.iqdroid.reports.ClosedOrders;
import at.talbeno.iqdroid.reports.CurrentDaySales;
import at.talbeno.iqdroid.reports.CurrentDayUserTurnover;
import at.talbeno.iqdroid.reports.DayClosure;
import at.talbeno.iqdroid.reports.ReleaseTableLocks;
import at.talbeno.iqdroid.reports.RemoteMaintenance;
import at.talbeno.iqdroid.reports.SalesReport;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reports of AdminActivity on a day billed through the app, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends FullMode {

	/** Setup to login, and the reachability service that login starts run once as the system would. */
	private LoginActivity setUp() {
		LoginActivity login = FullMode.setUp(server);
		FullMode.online();
		return login;
	}

	/** Opens the table, taps item ids and group buttons (-1 - index), then bills at once, or saves with bill false. */
	private static TableLayoutsActivity order(TableLayoutsActivity tables, int table, boolean bill, int... taps) {
		tables.findViewById(table).performClick();
		// Screens.next waits for the activity the click started and builds it, so the order page
		// used below is the one the app really opened.
		OrderPage order = Screens.next(OrderPage.class);
		for (int tap : taps) {
			// A negative tap selects a group button by index and a positive one is an item view id
			// used as it is: -2 becomes view id 1 and -3 becomes id 2. Idling after each tap lets
			// the work it posted run before the next tap.
			order.findViewById(tap < 0 ? -1 - tap : tap).performClick();
			Screens.idle();
		}
		// immidiate_bill bills on the spot; ok only saves, leaving the order open for a later bill
		// or, as on table 4, unbilled for the rest of the day.
		order.findViewById(bill ? R.id.immidiate_bill : R.id.ok).performClick();
		return Screens.next(TableLayoutsActivity.class);
	}

	/** Bills the saved order of the table with a tip: Bill, OK, the tip, Print. */
	private static TableLayoutsActivity billWithTip(TableLayoutsActivity tables, int table, String tip) {
		tables.findViewById(table).performClick();
		Screens.next(OrderPage.class).findViewById(R.id.immidiate_bill).performClick();
		Screens.next(BillActivity.class).findViewById(R.id.ok).performClick();
		// billProperties waits until the loaded total shows, so the tip is typed only after the
		// order has been loaded.
		BillPropertiesActivity properties = Screens.billProperties();
		((EditText) properties.findViewById(R.id.editTextTip)).setText(tip);
		properties.findViewById(R.id.bon).performClick();
		return Screens.next(TableLayoutsActivity.class);
	}

	/**
	 * Idling first lets the confirm dialog show, so getLatestAlertDialog finds it and its positive
	 * button completes the logout.
	 */
	private static LoginActivity logout(TableLayoutsActivity tables) {
		tables.findViewById(R.id.logout).performClick();
		Screens.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return Screens.next(LoginActivity.class);
	}

	/** Login's admin button and the admin PIN. */
	private static AdminActivity admin(LoginActivity login) {
		login.findViewById(R.id.admin).performClick();
		((EditText) login.findViewById(R.id.pin_no)).setText("1234");
		// This is the same ok button the waiter login uses; with the admin PIN typed in it leads
		// to AdminActivity.
		login.findViewById(R.id.ok).performClick();
		return Screens.next(AdminActivity.class);
	}

	/**
	 * Anna bills table 1 at once (two 1/2 Bier at 4.80, a Schnitzel at 14.50) and leaves a Suppe (4.50)
	 * unbilled on table 4; Bernd bills table 2 (Kaffee 3.20, Kuchen 3.90) with a cash tip of 1.50.
	 */
	private AdminActivity billedDay() {
		TableLayoutsActivity tables = FullMode.login(setUp(), "Anna", "1111");
		tables = order(tables, 1, true, 11, 11, -2, 21);
		tables = order(tables, 4, false, -2, 22);
		// The second waiter is logged in with no PIN given.
		tables = FullMode.login(logout(tables), "Bernd", null);
		// Taps item 14, group index 2 (-3) and item 31, and only saves, so that billWithTip can
		// bill the order with a tip next.
		tables = order(tables, 2, false, 14, -3, 31);
		return admin(logout(billWithTip(tables, 2, "1.50")));
	}

	private static void tap(AdminActivity admin, int report) {
		ListView list = (ListView) admin.findViewById(R.id.listView);
		// Items are matched against the report's title string; a title missing from the list
		// clicks nothing, and the Screens.next in open then fails by its assertion.
		String title = admin.getString(report);
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
		Screens.idle();
	}

	/**
	 * Returns the activity the tap started, failing if none of type T starts within the wait of
	 * Screens.next.
	 */
	private static <T extends Activity> T open(AdminActivity admin, int report, Class<T> type) {
		tap(admin, report);
		return Screens.next(type);
	}

	/** The rows of a report's table, each its texts joined by " | ". */
	private static List<String> rows(Activity report) {
		// Every direct child of main_table counts as a row, the header included, so index 0 always
		// holds the column titles.
		TableLayout table = (TableLayout) report.findViewById(R.id.main_table);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			List<String> cells = new ArrayList<>();
			// Nested texts are collected in view order, so a button in a cell, such as Print,
			// becomes a cell of its own and an empty TextView an empty one, as in "Total |  |
			// 3.90".
			texts(table.getChildAt(i), cells);
			rows.add(String.join(" | ", cells));
		}
		return rows;
	}

	/**
	 * Depth-first: a TextView, buttons included, adds its text and stops; any other ViewGroup
	 * recurses into its children; views of neither kind add nothing.
	 */
	private static void texts(View view, List<String> cells) {
		if (view instanceof TextView) cells.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), cells);
	}

	private static TableRow row(Activity report, String first) {
		TableLayout table = (TableLayout) report.findViewById(R.id.main_table);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			// Matches the first cell's text exactly; each child is cast to TableRow and its cell 0
			// to TextView, and an AssertionError ends the search when no row matches.
			if (first.equals(((TextView) row.getChildAt(0)).getText().toString())) return row;
		}
		throw new AssertionError("no row " + first);
	}

	private List<String> printed(int from) {
		// Copies the entries from index from to the end into a new list, so the result stays fixed
		// whatever is logged afterwards.
		return new ArrayList<>(server.printLog().subList(from, server.printLog().size()));
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void currentDaySalesShowsEachGroupsItemsAndSubtotalAndPrints() {
		AdminActivity admin = billedDay();
		CurrentDaySales sales = open(admin, R.string.current_day_sales, CurrentDaySales.class);
		// Net and tax split each gross amount by its rate: 9.60 at 20% gives 8.00 net and 1.60
		// tax, and 3.90 at 10% gives 3.545, rounded to 3.55, and 0.35 tax. The unbilled Suppe
		// counts only in Not billed.
		assertEquals(Arrays.asList("Item | Quantity | Gross | Net | Tax | Tax % | Not billed | Margin",
				"Desserts",
				"Kuchen | 1.00    (St.) | 3.90 | 3.55 | 0.35 | 10.0 | 0.00 | 3.55",
				"Total |  | 3.90 | 3.55 | 0.35 |  | 0.00 | 3.55",
				"Getraenke",
				"Bier | 2.00    (l) | 9.60 | 8.00 | 1.60 | 20.0 | 0.00 | 8.00",
				"Kaffee | 1.00    (St.) | 3.20 | 2.67 | 0.53 | 20.0 | 0.00 | 2.67",
				"Total |  | 12.80 | 10.67 | 2.13 |  | 0.00 | 10.67",
				"Speisen",
				"Schnitzel | 1.00    (St.) | 14.50 | 13.18 | 1.32 | 10.0 | 0.00 | 13.18",
				"Suppe | 0.00    (St.) | 0.00 | 0.00 | 0.00 | 10.0 | 4.50 | 0.00",
				"Total |  | 14.50 | 13.18 | 1.32 |  | 4.50 | 13.18"), rows(sales));
		// The log size before the clicks marks where this test's print requests begin.
		int printed = server.printLog().size();
		sales.findViewById(R.id.slipPrint).performClick();
		sales.findViewById(R.id.a4Print).performClick();
		assertEquals(Arrays.asList("POST /CurrentDaySales/printOnSlip slDepartment=1", "POST /CurrentDaySales/print slDepartment=1"),
				printed(printed));

		// without show_nc and show_db the not billed and margin columns are left out
		server.setProperty("show_nc", "off");
		server.setProperty("show_db", "off");
		sales = open(admin, R.string.current_day_sales, CurrentDaySales.class);
		// Rows keep their positions in the narrower table: header, then per group a title, its
		// items and a Total, so row 5 is Bier and row 11 is the Speisen Total.
		assertEquals("Item | Quantity | Gross | Net | Tax | Tax %", rows(sales).get(0));
		assertEquals("Bier | 2.00    (l) | 9.60 | 8.00 | 1.60 | 20.0", rows(sales).get(5));
		assertEquals("Total |  | 14.50 | 13.18 | 1.32 | ", rows(sales).get(11));
	}

	@Test
	public void userTurnoverShowsARowPerUserAndPrints() {
		AdminActivity admin = billedDay();
		// These properties are set before the report opens; the expected header then includes the
		// voucher and advance columns.
		server.setProperty("gutschein", "on");
		server.setProperty("az_bar", "on");
		server.setProperty("az_kredit", "on");
		CurrentDayUserTurnover turnover = open(admin, R.string.current_day_user_turnover, CurrentDayUserTurnover.class);
		// Total adds billed and unbilled: 24.10 + 4.50 = 28.60 in the first row. The 1.50 cash tip
		// shows in its own column but stays out of the second row's total of 7.10.
		assertEquals(Arrays.asList("Name | 0% | 10% | 13% | 20% | Vouchers sold | Vouchers redeemed | Advance cash | Advance credit"
				+ " | Tip (cash) | Tip (non-cash) | Billed regulars | Unbilled | Total",
				"Anna | 0.00 | 14.50 | 0.00 | 9.60 | 0.00 | 0.00 | 0.00 | 0.00 | 0.00 | 0.00 | 24.10 | 4.50 | 28.60 | Print",
				"Bernd | 0.00 | 3.90 | 0.00 | 3.20 | 0.00 | 0.00 | 0.00 | 0.00 | 1.50 | 0.00 | 7.10 | 0.00 | 7.10 | Print"),
				rows(turnover));
		int printed = server.printLog().size();
		// The row's last cell holds the Print button as its child 0; clicking it posts a receipt
		// for that user alone.
		TableRow bernd = row(turnover, "Bernd");
		((ViewGroup) bernd.getChildAt(bernd.getChildCount() - 1)).getChildAt(0).performClick();
		turnover.findViewById(R.id.printOnSlip).performClick();
		turnover.findViewById(R.id.a4Print).performClick();
		turnover.findViewById(R.id.printTotal).performClick();
		List<String> prints = printed(printed);
		// One receipt from the row button, then one entry each for slip, A4 and total print, in
		// click order.
		assertEquals(4, prints.size());
		assertTrue(prints.get(0), prints.get(0).startsWith("POST /turnover/receipt ") && prints.get(0).contains("printuser=Bernd"));
		assertEquals(Arrays.asList("POST /turnover/printOnSlip slDepartment=1", "POST /turnover/print slDepartment=1",
				"POST /turnover/printTotalOnSlip slDepartment=1"), prints.subList(1, 4));
	}

	/** The receipt of a waiter whose name has a space posts the name URL-encoded. */
	@Test
	public void userTurnoverReceiptOfANameWithASpaceIsEncoded() {
		// The waiter saves an unbilled order on table 4 and logs out before the admin opens the
		// turnover.
		TableLayoutsActivity tables = order(FullMode.login(setUp(), "Head Waiter", "3333"), 4, false, -2, 22);
		CurrentDayUserTurnover turnover = open(admin(logout(tables)), R.string.current_day_user_turnover, CurrentDayUserTurnover.class);
		TableRow waiter = row(turnover, "Head Waiter");
		((ViewGroup) waiter.getChildAt(waiter.getChildCount() - 1)).getChildAt(0).performClick();
		// The request log keeps full paths, unlike the print log, and form encoding writes the
		// space as '+'.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /iqos/mvc/turnover/receipt ") && r.contains("printuser=Head+Waiter")));
	}

	@Test
	public void salesReportShowsARowPerGroupAndTheTotalsAndPrintsOnSlip() {
		SalesReport report = open(billedDay(), R.string.sales_report, SalesReport.class);
		assertEquals(Arrays.asList("Group | Total | Net | Tax | Not billed | Margin",
				"Desserts | 3.90 | 3.55 | 0.35 | 0.00 | 3.55",
				"Getraenke | 12.80 | 10.67 | 2.13 | 0.00 | 10.67",
				"Speisen | 14.50 | 13.18 | 1.32 | 0.00 | 13.18",
				"Total | 31.20 | 27.40 | 3.80 | 0.00 | 27.40"), rows(report));
		int printed = server.printLog().size();
		report.findViewById(R.id.printOnSlip).performClick();
		// This report's slip print is a GET with no department parameter, unlike the POSTs of the
		// other reports.
		assertEquals(Arrays.asList("GET /android/salesreport/slip"), printed(printed));
	}

	@Test
	public void closedOrdersListsTodaysOrdersAndATapRestoresOne() {
		ClosedOrders closed = open(billedDay(), R.string.closed_orders, ClosedOrders.class);
		List<String> rows = rows(closed);
		// The header plus one row per billed order; the order saved on table 4 is not listed.
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("1 | Anna | "));
		assertTrue(rows.get(2), rows.get(2).startsWith("2 | Bernd | "));

		// Cell 1 of the table 1 row is tapped; the restore then needs the confirm dialog's
		// positive button.
		row(closed, "1").getChildAt(1).performClick();
		Screens.idle();
		assertEquals(closed.getString(R.string.restore_confirm), latestAlert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Restoring takes the order off the list, puts it back as an open order with its three
		// positions and marks the first bill as cancelled.
		assertEquals(2, rows(closed).size());
		assertTrue(rows(closed).get(1).startsWith("2 | Bernd | "));
		Order restored = server.orders().stream().filter(o -> o.table.id == 1).findFirst().get();
		assertEquals("Anna", restored.user);
		assertEquals(3, restored.positions.size());
		assertEquals(1, server.bills().get(0).cancelled);

		int printed = server.printLog().size();
		closed.findViewById(R.id.slipPrint).performClick();
		closed.findViewById(R.id.a4Print).performClick();
		assertEquals(Arrays.asList("POST /closedOrders/printOnSlip slDepartment=1", "POST /closedOrders/print slDepartment=1"), printed(printed));
	}

	@Test
	public void dayClosureShowsTheBusinessDayAndYesClosesIt() {
		DayClosure closure = open(admin(setUp()), R.string.day_closure, DayClosure.class);
		// The business day is read before closing, so the expected result is one day after it.
		LocalDate day = server.businessDay();
		assertEquals(closure.getString(R.string.really_close) + " " + day, ((TextView) closure.findViewById(R.id.day)).getText().toString());
		closure.findViewById(R.id.yes).performClick();
		assertEquals(day.plusDays(1), server.businessDay());
		assertTrue(closure.isFinishing());
	}

	@Test
	public void releaseTableLocksReleasesTheLockOfATableLeftOpen() {
		TableLayoutsActivity tables = FullMode.login(setUp(), "Anna", "1111");
		tables = order(tables, 4, false, -2, 22);
		// Reopening table 4 without leaving it keeps the lock the page takes, which the restart
		// below leaves behind.
		tables.findViewById(4).performClick();
		Screens.next(OrderPage.class);
		assertEquals(1, server.locks().size());
		// the device restarts while the table is open
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Just opening the report releases the lock; no button is pressed.
		ReleaseTableLocks release = open(admin(Screens.next(LoginActivity.class)), R.string.remove_locks, ReleaseTableLocks.class);
		assertTrue(server.locks().isEmpty());
		assertEquals(release.getString(R.string.System_Button_locks), ((TextView) release.findViewById(R.id.msg)).getText().toString());
	}

	@Test
	public void remoteMaintenanceStartsAndStops() {
		RemoteMaintenance maintenance = open(admin(setUp()), R.string.remote_maintenance, RemoteMaintenance.class);
		maintenance.findViewById(R.id.yes).performClick();
		assertTrue(server.maintenance());
		maintenance.findViewById(R.id.no).performClick();
		assertFalse(server.maintenance());
	}

	@Test
	public void whenTheBackendGoesDayClosureStaysOpenAndMaintenanceAlerts() {
		AdminActivity admin = admin(setUp());
		DayClosure closure = open(admin, R.string.day_closure, DayClosure.class);
		RemoteMaintenance maintenance = open(admin, R.string.remote_maintenance, RemoteMaintenance.class);
		// Both reports are open before the stop, so only their buttons meet the missing backend.
		server.stop();
		closure.findViewById(R.id.yes).performClick();
		Screens.idle();
		assertFalse(closure.isFinishing());
		assertEquals(closure.getString(R.string.description), latestAlert());

		for (int button : new int[] { R.id.yes, R.id.no }) {
			// The reset makes the alert found come from this click and not from the earlier one
			// with the same message.
			ShadowAlertDialog.reset();
			maintenance.findViewById(button).performClick();
			Screens.idle();
			assertEquals(maintenance.getString(R.string.description), latestAlert());
		}
	}

	@Test
	public void withoutTheBackendAReportFailsAndOnceNoticedAdminSaysServerNotReachable() {
		AdminActivity admin = admin(setUp());
		server.stop();

		// The report activity still starts, as open requires, but its load fails and shows the
		// description alert.
		open(admin, R.string.current_day_sales, CurrentDaySales.class);
		assertEquals(admin.getString(R.string.description), latestAlert());

		// the reachability service notices that the backend is gone
		FullMode.awaitReachability(false);
		// Once reachability is known to be false, admin shows SERVER_NOT_REACHABLE and starts no
		// report at all.
		tap(admin, R.string.sales_report);
		assertEquals(admin.getString(R.string.SERVER_NOT_REACHABLE), latestAlert());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
	}
}
