/*
 * Keeps bills and orders in the local database through the DatabaseManager from getInstance.
 * createBill writes one bill header for an order's table, then one bill position row per order
 * position. getOrder reads a table's row, its order headers and each order's positions back into
 * Table, Order and OrderPosition objects. Both methods open the database first and close their
 * cursor and the database in a finally block, and both print and swallow any exception instead of
 * passing it on.
 */
package at.talbeno.facades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.BillProperties;
import at.talbeno.dto.Group;
import at.talbeno.dto.Item;
import at.talbeno.dto.Order;
import at.talbeno.dto.OrderPosition;
import at.talbeno.dto.Table;
import at.talbeno.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrialVersionFacade {

	private final DatabaseManager dbManager;

	Context context;
	private Order _currentOrder;
	List<Order> currentOrderList;

	public TrialVersionFacade(Context context)
	{
		this.context = context;
		// getInstance is called once here; each later method reuses this manager and opens and
		// closes its database per call.
		this.dbManager = DatabaseManager.getInstance(this.context);

	}

	/**
	 * Rows inserted before an exception stay in place, and the database is closed either way.
	 */
	public void createBill(BillProperties billPop) {

		String theQuery = null;
		String billId = null;
		ContentValues positionValues = null;
		Cursor dataset = null;

		try {
			this.dbManager.openDb();

			ContentValues newValues = new ContentValues();
			newValues.put("user", billPop.order.user);
			newValues.put("tableid", billPop.order.table.id);
			newValues.put("cust", "-1");
			// The time is stored as the Date's toString text, which is the form getOrder's time
			// parsing reads back.
			String orTime = String.valueOf(Calendar.getInstance().getTime());
			newValues.put("time", orTime);
			newValues.put("partie", String.valueOf(billPop.order.party));			
			this.dbManager.insert("bill_head", null, newValues);

			// Selects the headers for this table. The loop keeps the id of the last row returned,
			// so with several headers for one table the positions attach to whichever row comes
			// last, and billId stays null if no row matches.
			theQuery = "SELECT * FROM bill_head WHERE tableid='" 
					+ String.valueOf(billPop.order.table.id) + "'";

			dataset = this.dbManager.rawQuery(theQuery, null);
			while (dataset.moveToNext()) {
				billId = dataset.getString(dataset
						.getColumnIndex("id"));
			}

			// One ContentValues is reused for every position; each put overwrites the same keys,
			// so every insert carries only the current position's values.
			positionValues = new ContentValues();			
			for (OrderPosition orderPop : billPop.order.positions) {

				positionValues.put("billid", billId);
				positionValues.put("pos_id", orderPop.id);
				positionValues.put("item", orderPop.item.id);
				positionValues.put("itemname", orderPop.item.name);
				positionValues.put("count", orderPop.count);
				positionValues.put("itemsize", orderPop.itemSize);
				positionValues.put("price", orderPop.price);
				positionValues.put("orderid", billPop.order.id);
				positionValues.put("item_type", orderPop.itemType);
				this.dbManager.insert("bill_pos", null, positionValues);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			this.dbManager.closeCursor(dataset);
			this.dbManager.closeDb();
		}
	}

	/**
	 * Returns null if the table lookup fails before the list is made; otherwise returns a list
	 * holding only the orders fully read before any exception.
	 */
	public List<Order> getOrder(int tableId)
	{
		String theQuery = null;
		Cursor dataset = null;
		Table localTable = null;
		List<Order> list = null;
		String tableQuery = null;

		try
		{
			this.dbManager.openDb();
			tableQuery = "SELECT * FROM table_names WHERE table_id='" + String.valueOf(tableId) + "'";
			dataset = this.dbManager.rawQuery(tableQuery, null);

			// If no table_names row matches, localTable keeps Table's default values, its status
			// is never set to TAKEN, and the order query below uses that default id.
			localTable = new Table();
			while (dataset.moveToNext()) {
				// Each matching row overwrites the fields, so with several rows for one table id
				// the last one is kept.
				localTable.id = Long.parseLong(dataset.getString(dataset.getColumnIndex("table_id")));
				localTable.name = dataset.getString(dataset.getColumnIndex("name"));
				localTable.personsMax = dataset.getInt(dataset.getColumnIndex("person_max"));
				localTable.priority = dataset.getInt(dataset.getColumnIndex("priority"));
				localTable.active = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("active")));
				localTable.smoking = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("smoking")));
				localTable.remain = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("remain")));
				localTable.stock = dataset.getInt(dataset.getColumnIndex("stock"));
				localTable.promotion = Boolean.parseBoolean(dataset.getString(dataset.getColumnIndex("promotion")));				
				localTable.type = dataset.getString(dataset.getColumnIndex("type"));
				localTable.status = "TAKEN";
			}

			list = new ArrayList<Order>();
			// Orders are matched on the id read from table_names, not directly on the tableId
			// argument.
			theQuery = "SELECT * FROM order_head WHERE table_id='" + localTable.id + "'";

			dataset = this.dbManager.rawQuery(theQuery, null);
			// heads keeps the order-header cursor while dataset points at each order's position
			// cursor. The header reads below go through dataset, which equals heads at that point
			// because it is set back at the end of every pass.
			Cursor heads = dataset;
			while (heads.moveToNext()) {
				Order _currentOrder = new Order();
				_currentOrder.id = Long.parseLong(dataset.getString(dataset.getColumnIndex("id")));
				_currentOrder.user = dataset.getString(dataset.getColumnIndex("user"));
				_currentOrder.table = localTable;				

				// The time column holds Date.toString() text, so it is parsed back in that format.
				_currentOrder.time = StringUtils.parseStoredTime(dataset.getString(dataset.getColumnIndex("time")));

				_currentOrder.party = dataset.getInt(dataset.getColumnIndex("party"));
				_currentOrder.concluded = Boolean.valueOf(dataset.getString(dataset.getColumnIndex("concluded")));
				_currentOrder.discount = dataset.getDouble(dataset.getColumnIndex("discount"));
				_currentOrder.voucher = dataset.getDouble(dataset.getColumnIndex("voucher"));
				_currentOrder.tip = dataset.getDouble(dataset.getColumnIndex("tip"));				
				_currentOrder.bookingName = dataset.getString(dataset.getColumnIndex("bookingName"));
				_currentOrder.bookingConnected = dataset.getString(dataset.getColumnIndex("bookingConnected"));				
				_currentOrder.lockedBy = dataset.getString(dataset.getColumnIndex("lockedBy"));				
				_currentOrder.numberOfGuests = dataset.getInt(dataset.getColumnIndex("numberOfGuests"));

				dataset = null;				
				// Positions are found by the order id just parsed from the header row.
				theQuery = "SELECT * FROM order_pos WHERE orderId='" + _currentOrder.id + "'";
				dataset = this.dbManager.rawQuery(theQuery, null);

				OrderPosition _currentOrderPosition = null;
				List<OrderPosition> orderPositions = new ArrayList<OrderPosition>();				
				while (dataset.moveToNext())
				{
					_currentOrderPosition = new OrderPosition();

					_currentOrderPosition.id = dataset.getLong(dataset.getColumnIndex("id"));
					_currentOrderPosition.itemName = dataset.getString(dataset.getColumnIndex("itemName"));
					_currentOrderPosition.count = dataset.getInt(dataset.getColumnIndex("count"));
					_currentOrderPosition.itemSize = dataset.getInt(dataset.getColumnIndex("itemSize"));
					_currentOrderPosition.itemAdd = dataset.getInt(dataset.getColumnIndex("itemAdd"));
					// Booleans are stored as text and read back with Boolean.valueOf, so anything
					// other than true, ignoring case, becomes false.
					_currentOrderPosition.print = Boolean.valueOf(dataset.getString(dataset.getColumnIndex("print")));
					_currentOrderPosition.bonCount = dataset.getInt(dataset.getColumnIndex("bonCount"));
					_currentOrderPosition.price = dataset.getDouble(dataset.getColumnIndex("price"));
					// Each position takes its order's stored time, not a time of its own.
					_currentOrderPosition.time = _currentOrder.time;
					_currentOrderPosition.unit = dataset.getString(dataset.getColumnIndex("unit"));
					_currentOrderPosition.multiplier = dataset.getDouble(dataset.getColumnIndex("multiplier"));
					_currentOrderPosition.viewed = Boolean.valueOf(dataset.getString(dataset.getColumnIndex("viewed")));
					_currentOrderPosition.connected = dataset.getLong(dataset.getColumnIndex("connected"));
					_currentOrderPosition.user = dataset.getString(dataset.getColumnIndex("user"));
					_currentOrderPosition.printer = dataset.getString(dataset.getColumnIndex("printer"));
					_currentOrderPosition.buyPrice = dataset.getDouble(dataset.getColumnIndex("buyPrice"));
					_currentOrderPosition.vat = dataset.getDouble(dataset.getColumnIndex("vat"));
					_currentOrderPosition.vatMultiplier = dataset.getDouble(dataset.getColumnIndex("vatMultiplier"));
					_currentOrderPosition.groupName = dataset.getString(dataset.getColumnIndex("groupName"));
					_currentOrderPosition.groupOrder = dataset.getInt(dataset.getColumnIndex("groupOrder"));
					_currentOrderPosition.itemAdditionText = dataset.getString(dataset.getColumnIndex("itemAddtionText"));
					_currentOrderPosition.specialConfigurationText = dataset.getString(dataset.getColumnIndex("specialConfigurationText"));
					_currentOrderPosition.faxData = dataset.getString(dataset.getColumnIndex("faxData"));
					_currentOrderPosition.tax1 = dataset.getDouble(dataset.getColumnIndex("tax1"));

					_currentOrderPosition.itemType = dataset.getString(dataset.getColumnIndex("itemType"));
					// itemId and groupId are parsed with Long.parseLong, so a null or non-numeric
					// value throws and is caught below, and the current order is left out of the
					// result.
					String itemId = dataset.getString(dataset.getColumnIndex("itemId"));
					
					// Item and Group are rebuilt only from their ids and the names already stored
					// on the position, not loaded in full.
					Item item = new Item();
					item.id = Long.parseLong(itemId);
					item.name = _currentOrderPosition.itemName;
					_currentOrderPosition.item = item;
					
					String groupId = dataset.getString(dataset.getColumnIndex("groupId"));
					Group group = new Group();
					group.id = Long.parseLong(groupId);
					group.name =_currentOrderPosition.groupName;
					_currentOrderPosition.group = group;
					
					orderPositions.add(_currentOrderPosition);

				}
				_currentOrder.setPositions(orderPositions);
				list.add(_currentOrder);
				// The position cursor is closed before dataset is set back to heads, so once the
				// loop ends dataset again refers to heads, which the finally block closes.
				this.dbManager.closeCursor(dataset);
				dataset = heads;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.dbManager.closeCursor(dataset);
			this.dbManager.closeDb();
		}

		return list;
	}	
}
