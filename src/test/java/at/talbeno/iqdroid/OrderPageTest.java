/*
 * Drives the order screen end to end under Robolectric. Most tests log in as Anna through FullMode
 * against the backend replacement, tap a table and wait for the page's loading task. They then
 * work the screen through its views, popups, dialogs and menu, and read back the page's aList rows
 * and _currentOrder positions. They also read the server's recorded orders, locks, kitchen
 * messages and print log. The tests under rules fix pricing and grouping, some by changing the
 * server's properties or its seed before the device reads them. The helpers find views by their
 * visible text in the view tree, synthesise swipes and menu picks, and let a second pass between
 * taps.
 */
package at.talbeno.iqdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import at.talbeno.backend.BackendServer;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The order screen (OrderPage and its popups) against the backend replacement, from the table plan. */
@RunWith(RobolectricTestRunner.class)
public class OrderPageTest extends FullMode {

	// ---- jobs ----

	@Test
	public void groupButtonsAndSpinnerShowThatGroupsItems() {
		OrderPage page = open(1);
		assertTrue(grid(page).contains("Bier") && grid(page).contains("Kaffee"));
		// Group buttons show a short label; the spinner must follow with the group's full name,
		// and the grid must swap to that group's items.
		showGroup(page, "Spe");
		assertEquals("Speisen", ((Spinner) page.findViewById(R.id.groups)).getSelectedItem());
		assertTrue(grid(page).contains("Schnitzel") && grid(page).contains("Suppe"));
		assertFalse(grid(page).contains("Bier"));
	}

	@Test
	public void tapAddsItemAtItsStandardPriceAndRefusesAnOutOfStockOne() {
		OrderPage page = open(1);
		tap(page, "Bier");
		tap(page, "Kaffee");
		// The row shows the standard size before the name, and the position takes that size's
		// price, 4.80.
		assertEquals("1/2 Bier", page.aList.get(0).get("item"));
		assertEquals("1x", page.aList.get(0).get("quantity"));
		assertEquals(4.8, page._currentOrder.positions.get(0).price, 0.001);
		assertEquals("Kaffee", page.aList.get(1).get("item"));
		assertEquals(3.2, last(page).price, 0.001);
		showGroup(page, "Des");
		// Eis is out of stock on the backend, so the tap only raises a toast, and neither the rows
		// nor the positions grow past 2.
		tap(page, "Eis");
		assertEquals("Eis is out of stock.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, page.aList.size());
		assertEquals(2, page._currentOrder.positions.size());
	}

	@Test
	public void arrowOpensTypePopupForSizesAndAdditions() {
		OrderPage page = open(1);
		// The arrow beside an item opens the type popup in pwindo; picking 0.3l adds the item at
		// that size's price, 3.90, instead of the standard one.
		arrow(page, "Bier").performClick();
		Screens.idle();
		find(page.pwindo.getContentView(), "0.3l").performClick();
		Screens.idle();
		assertEquals("0.3l Bier", page.aList.get(0).get("item"));
		assertEquals(3.9, last(page).price, 0.001);

		showGroup(page, "Spe");
		arrow(page, "Schnitzel").performClick();
		Screens.idle();
		View popup = page.pwindo.getContentView();
		// Additions are ticked first and a size is tapped last, which adds one position whose
		// addition text ends each name with a newline; the "*" before the row name marks the extra
		// text.
		check(popup, "Pommes").performClick();
		check(popup, "Salat").performClick();
		find(popup, "kl.").performClick();
		Screens.idle();
		assertEquals("*kl. Schnitzel", page.aList.get(1).get("item"));
		assertEquals("Pommes\nSalat\n", last(page).itemAdditionText);
		assertEquals(9.9, last(page).price, 0.001);

		// a tap on an addition's text takes the standard size that its row shows
		arrow(page, "Schnitzel").performClick();
		Screens.idle();
		find(page.pwindo.getContentView(), "Reis").performClick();
		Screens.idle();
		assertEquals("*St. Schnitzel", page.aList.get(2).get("item"));
		assertEquals(14.5, last(page).price, 0.001);
	}

	@Test
	public void specialPopupAddsPrepositionsAndNounsToTheLastPosition() {
		OrderPage page = open(1);
		tap(page, "Bier");
		// The special popup collects the chosen words in its own list; clicking row 1 there takes
		// out "Eis", the word picked after "mit", so only "mit" and "ohne" reach the last
		// position.
		page.findViewById(R.id.special).performClick();
		Screens.idle();
		View popup = page.pwindo.getContentView();
		find(popup, "mit").performClick();
		find(popup, "Eis").performClick();
		find(popup, "ohne").performClick();
		ListView chosen = popup.findViewById(R.id.listviewItem);
		shadowOf(chosen).performItemClick(1);
		popup.findViewById(R.id.ok).performClick();
		Screens.idle();
		assertEquals("mit\nohne\n", last(page).specialConfigurationText);
		assertEquals("*1/2 Bier", page.aList.get(0).get("item"));
	}

	@Test
	public void swipeLeftShowsPricesAndSwipeRightAddsAtTheTypedPrice() {
		OrderPage page = open(1);
		// A left swipe opens the item's price details with one row per size; startsWith keeps the
		// check on 2.6 independent of how the price is formatted.
		swipe(item(page, "Kaffee"), -100);
		Dialog details = ShadowDialog.getLatestDialog();
		ListView prices = details.findViewById(R.id.priceDetails_listViewPriceSize);
		assertEquals(2, prices.getAdapter().getCount());
		assertEquals("kl.", ((Map<?, ?>) prices.getAdapter().getItem(1)).get("size"));
		assertTrue(((String) ((Map<?, ?>) prices.getAdapter().getItem(1)).get("price")).startsWith("2.6"));
		details.dismiss();

		// A right swipe asks for a free price: an empty entry adds nothing, 5.5 adds a position at
		// 5.50, and the next plain tap is back at the standard 3.20.
		swipe(item(page, "Kaffee"), 100);
		freePrice("");
		assertEquals(0, page.aList.size());
		swipe(item(page, "Kaffee"), 100);
		freePrice("5.5");
		assertEquals(1, page.aList.size());
		assertEquals(5.5, last(page).price, 0.001);
		tap(page, "Kaffee");
		assertEquals(3.2, last(page).price, 0.001);
	}

	@Test
	public void quantityAndConnectedExtrasAndRowTaps() {
		OrderPage page = open(1);
		Button quantity = page.findViewById(R.id.quantity_butt);
		// Each press raises the count from 1x, so two presses show 3x, and reset goes back to 1x.
		quantity.performClick();
		quantity.performClick();
		assertEquals("3x", quantity.getText().toString());
		page.findViewById(R.id.reset).performClick();
		assertEquals("1x", quantity.getText().toString());
		quantity.performClick();
		tap(page, "Bier");
		assertEquals("2x", page.aList.get(0).get("quantity"));
		page.findViewById(R.id.minus).performClick();
		// Reset also has to end the minus mode, which the button's background shows by returning
		// to the plain minus drawable.
		page.findViewById(R.id.reset).performClick();
		assertEquals(R.drawable.minus, shadowOf(page.findViewById(R.id.minus).getBackground()).getCreatedFromResId());
		// Plus then Mineral gives a "+1x" row with itemAdd 5, and minus then Wein gives a "-1x"
		// row with itemAdd 6 and a negative price, −4.20. Both join Bier's group 1.
		page.findViewById(R.id.plus).performClick();
		tap(page, "Mineral");
		page.findViewById(R.id.minus).performClick();
		tap(page, "Wein");
		List<OrderPosition> positions = page._currentOrder.positions;
		assertEquals("+1x", page.aList.get(1).get("quantity"));
		assertEquals("-1x", page.aList.get(2).get("quantity"));
		assertEquals(5, positions.get(1).itemAdd);
		assertEquals(6, positions.get(2).itemAdd);
		assertEquals(-4.2, positions.get(2).price, 0.001);
		assertEquals(1, positions.get(0).connected);
		assertEquals(1, positions.get(2).connected);

		// Tapping the quantity field of row 0 lifts the 2x Bier to 3x, in the row and in the
		// position's count alike.
		rowQuantity(page, 0).performClick();
		assertEquals("3x", page.aList.get(0).get("quantity"));
		assertEquals(3, positions.get(0).count, 0.001);
		tap(page, "Kaffee");
		// A tap on row 0 removes Bier along with the plus and minus extras connected to it, which
		// leaves only the Kaffee added last.
		shadowOf((ListView) page.findViewById(R.id.listviewItem)).performItemClick(0);
		assertEquals(1, page.aList.size());
		assertEquals("Kaffee", page.aList.get(0).get("item"));
		assertEquals(1, page._currentOrder.positions.size());
	}

	@Test
	public void drawingGoesOnTheLastPositionAndKitchenMessageToTheBackend() {
		OrderPage page = open(1);
		tap(page, "Bier");
		page.findViewById(R.id.paint).performClick();
		Screens.idle();
		page.pwindo.getContentView().findViewById(R.id.save_button).performClick();
		Screens.idle();
		// Saving the paint popup stores the drawing as faxData on the last position and puts a "*"
		// before its row.
		assertTrue(last(page).faxData != null && !last(page).faxData.isEmpty());
		assertEquals("*1/2 Bier", page.aList.get(0).get("item"));

		// a note on a position with an addition, whose row already has its "*"
		showGroup(page, "Spe");
		arrow(page, "Schnitzel").performClick();
		Screens.idle();
		check(page.pwindo.getContentView(), "Pommes").performClick();
		find(page.pwindo.getContentView(), "kl.").performClick();
		Screens.idle();
		page.findViewById(R.id.paint).performClick();
		Screens.idle();
		page.pwindo.getContentView().findViewById(R.id.save_button).performClick();
		Screens.idle();
		String note = last(page).faxData;
		assertTrue(note != null && !note.isEmpty());

		// The kitchen message is sent as one record carrying the user and the table's name, and
		// sending it must leave the last position's note untouched.
		menu(page, R.id.kitchen_message);
		page.pwindo.getContentView().findViewById(R.id.save_button).performClick();
		Screens.idle();
		assertEquals(1, server.kitchenMessages().size());
		assertEquals("Anna", server.kitchenMessages().get(0).user);
		assertEquals("1", server.kitchenMessages().get(0).table.name);
		assertEquals(note, last(page).faxData);
	}

	@Test
	public void okSavesTheOrderAndPrintsTheSlipAndCancelUnlocks() {
		OrderPage page = open(1);
		tap(page, "Bier");
		tap(page, "Mineral");
		// OK saves one order with both positions under Anna, prints its slip, and returns to the
		// table plan.
		page.findViewById(R.id.ok).performClick();
		TableLayoutsActivity tables = Screens.next(TableLayoutsActivity.class);
		assertEquals(1, server.orders().size());
		Order order = server.orders().get(0);
		assertEquals(2, order.positions.size());
		assertEquals("Anna", order.user);
		assertTrue(server.printLog().contains("GET /orders/" + order.id + "/print"));

		// Reopening the table shows the saved row flagged as ordered and locks that order on the
		// server under its id.
		page = tapTable(tables, 1);
		assertEquals("true", page.aList.get(0).get("orderedFlag"));
		assertEquals(order.id, server.locks().keySet().iterator().next());
		tap(page, "Kaffee");
		// an update the backend fails keeps the page open with an alert; OK again saves it
		server.reply("POST /orders", "error");
		page.findViewById(R.id.ok).performClick();
		Screens.idle();
		assertFalse(page.isFinishing());
		assertEquals(page.getString(R.string.description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With the failure lifted, OK saves the change into the same order, now with three
		// positions, instead of adding a second order.
		server.reply("POST /orders", null);
		page.findViewById(R.id.ok).performClick();
		tables = Screens.next(TableLayoutsActivity.class);
		assertEquals(1, server.orders().size());
		assertEquals(3, server.orders().get(0).positions.size());

		page = tapTable(tables, 1);
		assertFalse(server.locks().isEmpty());
		// Cancel leaves without saving and releases the order's lock on the server.
		page.findViewById(R.id.cancel).performClick();
		Screens.next(TableLayoutsActivity.class);
		assertTrue(server.locks().isEmpty());
	}

	@Test
	public void immediateBillThatTheBackendFailsStaysOnTheOrder() {
		OrderPage page = open(1);
		tap(page, "Bier");
		// The order PUT and the bill PUT are failed in turn; each must keep the page open with the
		// description alert and store no bill. A last click with both restored opens BillActivity.
		for (String failing : List.of("PUT /orders", "PUT /bills")) {
			server.reply(failing, "error");
			page.findViewById(R.id.immidiate_bill).performClick();
			// The click can show a progress dialog, so the alert is read only after it closes.
			awaitLoaded();
			Screens.idle();
			assertFalse(failing, page.isFinishing());
			assertEquals(page.getString(R.string.description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			server.reply(failing, null);
		}
		assertTrue(server.bills().isEmpty());
		page.findViewById(R.id.immidiate_bill).performClick();
		Screens.next(BillActivity.class);
	}

	@Test
	public void partiesSpinnerNewPartyClonePartyAndOrderSum() {
		OrderPage page = open(1);
		tap(page, "Bier");
		page.findViewById(R.id.ok).performClick();
		page = tapTable(Screens.next(TableLayoutsActivity.class), 1);
		// menu_context starts a new party: the list empties and the spinner holds two entries, and
		// the order saved next carries party 2.
		menu(page, R.id.menu_context);
		assertEquals(0, page.aList.size());
		assertEquals(2, page.Party.getCount());
		tap(page, "Wein");
		page.findViewById(R.id.ok).performClick();
		assertEquals(2, server.orders().size());
		assertEquals(2, server.orders().get(1).party);

		page = tapTable(Screens.next(TableLayoutsActivity.class), 1);
		assertTrue(page.Party.isEnabled());
		// Spinner index is the party number minus one: entry 1 loads party 2's Wein.
		page.Party.setSelection(1);
		Screens.idle();
		assertEquals("1/4 Wein", page.aList.get(0).get("item"));
		// The order sum is printed for the order of the selected party, the second one saved.
		menu(page, R.id.menu_order_sum);
		assertTrue(server.printLog().contains("GET /orders/" + server.orders().get(1).id + "/printOrderSum"));
		// clone_party copies the shown positions into a new party 3, which is saved as a third
		// order.
		menu(page, R.id.clone_party);
		assertEquals(3, page._currentOrder.party);
		assertEquals(1, page.aList.size());
		assertEquals("1/4 Wein", page.aList.get(0).get("item"));
		page.findViewById(R.id.ok).performClick();
		TableLayoutsActivity tables = Screens.next(TableLayoutsActivity.class);
		assertEquals(3, server.orders().size());
		assertEquals("Wein", server.orders().get(2).positions.get(0).itemName);

		page = tapTable(tables, 1);
		menu(page, R.id.menu_context);
		tap(page, "Kaffee");
		page.findViewById(R.id.ok).performClick();
		page = tapTable(Screens.next(TableLayoutsActivity.class), 1);
		// A further new party becomes party 4, reached through spinner entry 3.
		page.Party.setSelection(3);
		Screens.idle();
		assertEquals("Kaffee", page.aList.get(0).get("item"));
		assertEquals(4, page._currentOrder.party);
	}

	@Test
	public void billDetailsListsPositionsAndCancelRestoresARemovedOne() {
		OrderPage page = open(1);
		tap(page, "Bier");
		page.findViewById(R.id.ok).performClick();
		page = tapTable(Screens.next(TableLayoutsActivity.class), 1);
		tap(page, "Kaffee");
		page.findViewById(R.id.bill_details).performClick();
		Screens.idle();
		View popup = latestWindow(page);
		ListView rows = popup.findViewById(R.id.listviewItem);
		TextView total = popup.findViewById(R.id.total);
		assertEquals(2, rows.getAdapter().getCount());
		// The details list the saved Bier and the new Kaffee, 4.80 + 3.20 = EUR 8,00. A tap on row
		// 1 takes Kaffee off the total and off the page, and cancel puts it back on both.
		assertEquals("EUR 8,00", total.getText().toString());
		shadowOf(rows).performItemClick(1);
		assertEquals("EUR 4,80", total.getText().toString());
		assertEquals(1, page.aList.size());
		assertEquals(1, page._currentOrder.positions.size());
		popup.findViewById(R.id.cancel).performClick();
		assertEquals(2, page.aList.size());
		assertEquals(2, page._currentOrder.positions.size());
	}

	@Test
	public void mtScaleMenuRefusesEmptyAndZeroBonAndReadsTheJournal() {
		OrderPage page = open(1);
		menu(page, R.id.mt_scale_menu);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText bon = dialog.findViewById(R.id.mtScale_editTextBonNo);
		// OK with an empty bon number and then with 0 only toasts; bon 57 saves the order and ends
		// in a journal read carrying the bon, the date and the order id.
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(page.getString(R.string.enter_bon_no), ShadowToast.getTextOfLatestToast());
		bon.setText("0");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(page.getString(R.string.invalid_bon_no), ShadowToast.getTextOfLatestToast());
		bon.setText("57");
		((DatePicker) dialog.findViewById(R.id.mtScale_datePicker)).updateDate(2026, 0, 15);
		dialog.findViewById(R.id.ok).performClick();
		Screens.next(OrderPage.class);
		assertEquals(1, server.orders().size());
		String journal = server.printLog().get(server.printLog().size() - 1);
		assertTrue(journal, journal.startsWith("GET /MTScale/getBon/readJournal {bonnr=57, datum=")
				&& journal.endsWith("orderId=" + server.orders().get(0).id + "}"));
		// DatePicker months count from 0, so month 0 is compared as month 1 of LocalDate once the
		// epoch milliseconds are turned back into a day in the system zone.
		long datum = Long.parseLong(journal.replaceAll(".*datum=(\\d+).*", "$1"));
		assertEquals(LocalDate.of(2026, 1, 15), Instant.ofEpochMilli(datum).atZone(ZoneId.systemDefault()).toLocalDate());
	}

	@Test
	public void mtScaleTableOpensTheDialogWithTheNextBonAndCreatesTheBill() {
		// With table 1 marked as a scale table, opening it shows the scale dialog at once with the
		// next bon number, 1. OK creates a bill with that bon and moves the stored counter on to
		// 2.
		server.setProperty("mtScaleTables", "1");
		OrderPage page = open(1);
		// The scale dialog is picked from all shown dialogs by its bon field, not taken as the
		// latest one.
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.mtScale_editTextBonNo) != null).findFirst().get();
		EditText bon = dialog.findViewById(R.id.mtScale_editTextBonNo);
		assertEquals("1", bon.getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		Screens.next(OrderPage.class);
		String bill = server.printLog().get(server.printLog().size() - 1);
		assertTrue(bill, bill.contains("createBill") && bill.contains("bonnr=1"));
		assertEquals(2, page.getSharedPreferences("at.talbeno.util.constants.prefs", Context.MODE_PRIVATE).getInt("MTSCALE_BILL_NO", 0));
	}

	@Test
	public void outOfStockItemsAreUnavailableAfterResume() throws Exception {
		OrderPage page = open(1);
		showGroup(page, "Des");
		// Eis starts grey as out of stock, and Kuchen has the normal item colour.
		assertEquals(Color.GRAY, item(page, "Eis").getCurrentTextColor());
		assertEquals(Color.parseColor("#D81B60"), item(page, "Kuchen").getCurrentTextColor());
		server.setProperty("oman_outofstock", "off");
		// The instrumentation is looked up by reflection in the androidx registry so the activity
		// can be paused and resumed; the resume reloads the data, and Eis then gets the available
		// colour.
		android.app.Instrumentation system = (android.app.Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
				.getMethod("getInstrumentation").invoke(null);
		system.callActivityOnPause(page);
		system.callActivityOnResume(page);
		awaitLoaded();
		assertEquals(Color.parseColor("#00ACC1"), item(page, "Eis").getCurrentTextColor());
	}

	// ---- rules ----

	@Test
	public void priceLevelChoosesThePriceRowAndItemsWithoutItAreRefused() throws Exception {
		priceLevel("price2");
		// getValue runs from Monday 1 to Sunday 7, so otherDay is that number plus one, with 7
		// wrapping to 1. The test expects a happy hour over that whole day not to apply, which
		// leaves the price2 row: 4.20, and 3.40 for 0.3l.
		int otherDay = LocalDate.now().getDayOfWeek().getValue() % 7 + 1;
		server.setProperty("happyHours", otherDay + ",0,0," + otherDay + ",23,59");
		OrderPage page = open(1);
		tap(page, "Bier");
		assertEquals(4.2, last(page).price, 0.001);
		arrow(page, "Bier").performClick();
		find(page.pwindo.getContentView(), "0.3l").performClick();
		assertEquals(3.4, last(page).price, 0.001);
		tap(page, "Wein");
		// Wein has no standard price at this level, so the tap only toasts and the two Bier
		// positions stay alone.
		assertEquals("Standard price not available for Wein", ShadowToast.getTextOfLatestToast());
		assertEquals(2, page.aList.size());
		assertEquals(2, page._currentOrder.positions.size());
	}

	@Test
	public void happyHoursTakeTheFirstPriceRow() throws Exception {
		priceLevel("price2");
		// A happy hour spanning days 1 to 7, all day, overrides price2 and takes the first price
		// row, 4.80 and 3.90.
		server.setProperty("happyHours", "1,0,0,7,23,59");
		OrderPage page = open(1);
		tap(page, "Bier");
		assertEquals(4.8, last(page).price, 0.001);
		arrow(page, "Bier").performClick();
		find(page.pwindo.getContentView(), "0.3l").performClick();
		assertEquals(3.9, last(page).price, 0.001);
	}

	@Test
	public void extrasJoinTheLastPositionsGroupAndATapOnTheHeadDeletesOnlyThatGroup() {
		OrderPage page = open(1);
		tap(page, "Bier");
		page.plus.performClick();
		tap(page, "Mineral");
		page.plus.performClick();
		tap(page, "Kaffee");
		tap(page, "Wein");
		page.minus.performClick();
		arrow(page, "Bier").performClick();
		find(page.pwindo.getContentView(), "0.3l").performClick();
		List<OrderPosition> positions = page._currentOrder.positions;
		long[] connected = new long[positions.size()];
		for (int i = 0; i < connected.length; i++) {
			connected[i] = positions.get(i).connected;
		}
		// The sequence is Bier, plus Mineral, plus Kaffee, Wein, then minus 0.3l Bier. Groups
		// 1,1,1,2,2 show each extra joining the last head before it, and the minus extra is priced
		// −3.90 at the size chosen.
		assertArrayEquals(new long[] {1, 1, 1, 2, 2}, connected);
		assertEquals(-3.9, positions.get(4).price, 0.001);
		assertEquals("-1x", page.aList.get(4).get("quantity"));

		ListView rows = page.findViewById(R.id.listviewItem);
		// A tap on row 2, an extra, removes only that row. A tap on row 0, the head of group 1,
		// then removes Bier and Mineral and leaves Wein with its minus extra.
		shadowOf(rows).performItemClick(2);
		assertEquals(4, page.aList.size());
		assertEquals(4, positions.size());
		shadowOf(rows).performItemClick(0);
		assertEquals(2, page.aList.size());
		assertEquals("1/4 Wein", page.aList.get(0).get("item"));
		assertEquals(2, page._currentOrder.positions.size());
		assertEquals("Wein", page._currentOrder.positions.get(0).itemName);
	}

	/** An order of add-ons only (a minus or plus item with nothing before it) aggregates and keeps their order. */
	@Test
	public void aggregateKeepsAnOrderOfAddOnsOnly() throws Exception {
		Order order = new Order();
		order.positions = new java.util.ArrayList<>();
		for (String name : new String[] {"Wein", "Bier"}) {
			OrderPosition add = new OrderPosition();
			add.itemAdd = 6;
			add.itemName = name;
			add.item = new at.talbeno.dto.Item();
			// Each of the two add-ons (itemAdd 6) gets item id 1 or 2 from the list size, and no
			// head comes before them; Aggregate must keep both, Wein before Bier.
			add.item.id = order.positions.size() + 1;
			order.positions.add(add);
		}
		List<OrderPosition> positions = at.talbeno.util.OrderUtils.Aggregate(order, false).positions;
		assertEquals("Wein", positions.get(0).itemName);
		assertEquals("Bier", positions.get(1).itemName);
	}

	// ---- helpers ----

	/** Sets the price level of the backend's configuration before the device reads it at setup. */
	private void priceLevel(String level) throws Exception {
		// seed is private in BackendServer and is reached by reflection. The level is written into
		// its ordermanConfiguration node, so the call must come before open() makes the device
		// load the configuration.
		java.lang.reflect.Field seed = BackendServer.class.getDeclaredField("seed");
		seed.setAccessible(true);
		((ObjectNode) ((JsonNode) seed.get(server)).get("ordermanConfiguration")).put("priceLevel", level);
	}

	/** Setup and login as Anna, the reachability service started as the system would, then a tap on the table. */
	private OrderPage open(int tableId) {
		return tapTable(login("Anna", "1111"), tableId);
	}

	private OrderPage tapTable(TableLayoutsActivity tables, int tableId) {
		OrderPage page = open(tables, tableId);
		// Every opening waits for the load, so callers read aList and the positions only once they
		// are filled.
		awaitLoaded();
		return page;
	}

	/** Waits for the loading task that onResume starts (its progress dialog closes when it is done). */
	private void awaitLoaded() {
		// Only a ProgressDialog is waited on, for up to the time Screens.await allows; when the
		// latest dialog is another kind or none, the load counts as done.
		Dialog progress = ShadowDialog.getLatestDialog();
		if (progress instanceof android.app.ProgressDialog) {
			Screens.await(() -> !progress.isShowing());
		}
	}

	private static OrderPosition last(OrderPage page) {
		// Throws on an order with no positions, so it is used only after something has been added.
		return page._currentOrder.positions.get(page._currentOrder.positions.size() - 1);
	}

	/** A tap on an item a second after the last one, as a waiter's taps come. */
	private static void tap(OrderPage page, String name) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		item(page, name).performClick();
		// Runs the work the click posted, so the rows are updated before the caller asserts.
		Screens.idle();
	}

	private static void showGroup(OrderPage page, String button) {
		find(page.findViewById(R.id.groupList), button).performClick();
		Screens.idle();
	}

	private static TextView item(OrderPage page, String name) {
		return find(page.findViewById(R.id.itemList), name);
	}

	private static View arrow(OrderPage page, String name) {
		TextView item = item(page, name);
		TableRow row = (TableRow) item.getParent();
		// The arrow is taken as the view right after the item's text in the same TableRow, so
		// reordering the row's children breaks this helper.
		return row.getChildAt(row.indexOfChild(item) + 1);
	}

	/** The tick button of an addition row in the type popup. */
	private static View check(View popup, String addition) {
		TableRow row = (TableRow) find(popup, addition).getParent();
		// The tick is the first child of the row's first child group.
		return ((ViewGroup) row.getChildAt(0)).getChildAt(0);
	}

	private static String grid(OrderPage page) {
		// Every text in the grid is followed by a '|', so contains() checks an item by a name that
		// appears anywhere in the joined text.
		StringBuilder out = new StringBuilder();
		texts(page.findViewById(R.id.itemList), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static TextView find(View view, String text) {
		// A depth-first search that returns the first TextView whose whole text matches, or null;
		// callers click the result directly, so a missing text surfaces as a NullPointerException.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A horizontal fling over the view, dx pixels to the right (negative: to the left). */
	private static void swipe(View view, int dx) {
		long t = SystemClock.uptimeMillis();
		// The gesture is DOWN, MOVE halfway, then UP over 20 ms at y 10. A left swipe starts at x
		// 200 so the coordinates stay positive: dx −100 runs 200 → 150 → 100.
		float x = dx < 0 ? 200 : 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2f, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 10, 0));
		Screens.idle();
	}

	private static void freePrice(String price) {
		// The free price dialog is taken as the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.free_price)).setText(price);
		dialog.findViewById(R.id.ok).performClick();
		Screens.idle();
	}

	private static View rowQuantity(OrderPage page, int row) {
		ListView list = page.findViewById(R.id.listviewItem);
		// Builds the row view anew from the adapter, with no view to reuse; the test expects a
		// click on its quantity field to change the page's data.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.quantity);
	}

	/** Opens the screen's menu button and picks the item. */
	private static void menu(OrderPage page, int itemId) {
		page.findViewById(R.id.btnMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the menu item, as a tap on the shown entry
		// would do.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		Screens.idle();
	}

	private static View latestWindow(Activity activity) {
		// The view the window manager added last is taken as the newest popup window, such as the
		// bill details.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		return views.get(views.size() - 1);
	}
}
