/*
 * Checks the value rules of the dto classes with JUnit on plain objects, with no Android involved.
 * Equality and hash codes all go through same(), which compares both ways and then the hash codes.
 * Clone must give an object that is distinct from its source yet equal to it. Two calculations are
 * fixed with worked numbers: the HQ bill's getTotal with a discount and charges, and
 * Price.GetAmount's lookup by price type. Each test builds objects with the no-argument
 * constructors and sets only the fields it needs, so every other field keeps its default.
 */
package at.talbeno.iqdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import at.talbeno.dto.Bill;
import at.talbeno.dto.BillHq;
import at.talbeno.dto.BillPosition;
import at.talbeno.dto.BillPositionHq;
import at.talbeno.dto.Booking;
import at.talbeno.dto.Cancelation;
import at.talbeno.dto.Customer;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.Price;
import at.talbeno.dto.Printer;
import at.talbeno.dto.Table;
import at.talbeno.dto.TableLayoutClass;
import at.talbeno.dto.TableState;
import at.talbeno.dto.User;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** equals, hashCode and Clone of the data objects, the HQ bill's total and the price lookup, on plain objects. */
public class DtoTest {

	/** Equal both ways round and with the same hash code. */
	private static void same(Object a, Object b) {
		// Comparing in both directions catches an asymmetric equals, and the hash check holds the
		// equals/hashCode contract that hash-based collections depend on.
		assertEquals(a, b);
		assertEquals(b, a);
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void objectsSharingOneFieldDiffer() {
		// Each pair shares the id 0 and every other field but one, which is null on the left.
		Bill bill = new Bill(); bill.number = "2";
		BillHq billHq = new BillHq(); billHq.number = "2";
		BillPosition pos = new BillPosition(); pos.itemName = "Beer";
		BillPositionHq posHq = new BillPositionHq(); posHq.itemName = "Beer";
		Price price = new Price(); price.type = "price1";
		Item item = new Item(); item.name = "Beer";
		Cancelation cancel = new Cancelation(); cancel.itemName = "Beer";
		TableState state = new TableState(); state.tableStatus = "FREE";
		TableLayoutClass layout = new TableLayoutClass(); layout.name = "Hall";
		User user = new User(); user.name = "Anna";
		Booking booking = new Booking(); booking.name = "Smith";
		Customer customer = new Customer(); customer.name1 = "Smith";
		Group group = new Group(); group.name = "Drinks";
		// The left object is fresh and the right one has a single field set, so equals must look
		// at that field and cope with null on the left side.
		Object[][] pairs = { { new Bill(), bill }, { new BillHq(), billHq }, { new BillPosition(), pos },
				{ new BillPositionHq(), posHq }, { new Price(), price }, { new Item(), item }, { new Cancelation(), cancel },
				{ new TableState(), state }, { new TableLayoutClass(), layout }, { new User(), user },
				{ new Booking(), booking }, { new Customer(), customer }, { new Group(), group } };
		// The class's simple name is the assertion message, so a failure names the class whose
		// equals ignored the field.
		for (Object[] pair : pairs)
			assertFalse(pair[1].getClass().getSimpleName(), pair[0].equals(pair[1]));
	}

	@Test
	public void equalObjectsShareHashCode() {
		Bill bill = new Bill(), bill2 = new Bill();
		// Each bill gets its own BillPosition in its own list, so equality needs the positions
		// compared by content, not by reference.
		bill.positions = new ArrayList<BillPosition>(Arrays.asList(new BillPosition()));
		bill2.positions = new ArrayList<BillPosition>(Arrays.asList(new BillPosition()));
		same(bill, bill2);
		same(new BillHq(), new BillHq());
		same(new BillPosition(), new BillPosition());
		same(new BillPositionHq(), new BillPositionHq());
		Price price = new Price(), price2 = new Price();
		price.pr1 = Double.valueOf(2.5); // two boxes holding the same amount
		price2.pr1 = Double.valueOf(2.5);
		same(price, price2);
		same(new Item(), new Item());
		Cancelation cancel = new Cancelation(), cancel2 = new Cancelation();
		// new String makes two distinct objects with equal text, so an equals that compared the
		// ids with == would fail here.
		cancel.tableId = new String("T1");
		cancel2.tableId = new String("T1");
		same(cancel, cancel2);
		TableState state = new TableState(), state2 = new TableState();
		// Two separate Table instances, so TableState's equality has to pass through Table.equals,
		// which the line after checks on its own.
		state.table = new Table();
		state2.table = new Table();
		same(state, state2);
		same(state.table, state2.table);
		same(new TableLayoutClass(), new TableLayoutClass());
		same(new User(), new User());
		same(new Booking(), new Booking());
		Customer customer = new Customer(), customer2 = new Customer();
		customer.name1 = new String("Smith");
		customer2.name1 = new String("Smith");
		same(customer, customer2);
		same(new Group(), new Group());
		Printer printer = new Printer(), printer2 = new Printer();
		// Both printers have id 3 but different names, and the test expects them equal with one
		// hash code, so the name plays no part in Printer's equals or hashCode.
		printer.id = printer2.id = 3;
		printer.name = "Bar";
		printer2.name = "Kitchen";
		same(printer, printer2);
	}

	@Test
	public void cloneGivesEqualDistinctCopy() throws Exception {
		Bill bill = new Bill();
		bill.number = "7";
		bill.positions = new ArrayList<BillPosition>(Arrays.asList(new BillPosition()));
		Bill billCopy = (Bill) bill.Clone();
		// The copy's first position is a different object from the original's, while same() below
		// still finds the bills equal, so Clone copies the positions themselves and not just the
		// list.
		assertNotSame(bill.positions.get(0), billCopy.positions.get(0));
		BillHq billHq = new BillHq();
		billHq.number = "7";
		billHq.positions = new ArrayList<BillPositionHq>(Arrays.asList(new BillPositionHq()));
		TableLayoutClass layout = new TableLayoutClass();
		layout.name = "Hall";
		layout.tableStates = new ArrayList<TableState>(Arrays.asList(new TableState()));
		TableLayoutClass layoutCopy = (TableLayoutClass) layout.Clone();
		// The same holds for a layout: its table states are copied, not shared.
		assertNotSame(layout.tableStates.get(0), layoutCopy.tableStates.get(0));
		Price price = new Price(); price.pr1 = 2.5;
		Item item = new Item(); item.name = "Beer";
		Cancelation cancel = new Cancelation(); cancel.itemName = "Beer";
		Table table = new Table(); table.name = "T1";
		User user = new User(); user.name = "Anna";
		Booking booking = new Booking(); booking.name = "Smith";
		Customer customer = new Customer(); customer.name1 = "Smith";
		Group group = new Group(); group.name = "Drinks";
		// Each pair is a source and its Clone; the loop demands a distinct object that is equal to
		// the source and has the same hash code.
		Object[][] copies = { { bill, billCopy }, { billHq, billHq.Clone() }, { layout, layoutCopy },
				{ price, price.Clone() }, { item, item.Clone() }, { cancel, cancel.Clone() }, { table, table.Clone() },
				{ user, user.Clone() }, { booking, booking.Clone() }, { customer, customer.Clone() }, { group, group.Clone() } };
		for (Object[] pair : copies) {
			assertNotSame(pair[0], pair[1]);
			same(pair[0], pair[1]);
		}
	}

	@Test
	public void grossBillTakesFullDiscountAndChargesOnNet() {
		BillPositionHq pos = new BillPositionHq();
		pos.count = 1;
		pos.price = 20;
		pos.vat = 20;
		BillHq bill = new BillHq();
		// Prices include VAT, so one position at 20.00 with a 10 % discount gives 20.00 × 0.9 =
		// 18.00, and VAT is not added on top.
		bill.vatIncluded = true;
		bill.positions = new ArrayList<BillPositionHq>(Arrays.asList(pos));
		bill.discountPercent = 10;
		assertEquals(18.0, bill.getTotal(), 1e-9); // 10 % off 20.00
		pos.price = 12;
		// The discount is set back to zero so that only the charges act; they are computed on the
		// net 12.00 / 1.2 = 10.00, not on the gross.
		bill.discountPercent = 0;
		bill.serviceCharge = 10;
		pos.tax1 = 5;
		// net 10.00: 12.00 + service 1.00 + tax1 on (10.00 + 1.00) 0.55
		assertEquals(13.55, bill.getTotal(), 1e-9);
	}

	@Test
	public void emptyPriceSlotGivesZero() {
		// There are twenty type names; types[1] names the slot pr2, so GetAmount finds 3.5 there,
		// while pr1 behind types[0] is never set and must read as 0.
		String[] types = new String[20];
		for (int i = 0; i < types.length; i++)
			types[i] = "type" + i;
		Price price = new Price();
		price.setTypes(types);
		price.pr2 = 3.5;
		assertEquals(0, price.GetAmount(types[0]), 0);
		assertEquals(3.5, price.GetAmount(types[1]), 0);
	}
}
