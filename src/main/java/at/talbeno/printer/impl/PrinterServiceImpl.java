/*
 * Stores printer settings in a local SQLite table named printer and converts its rows to and from
 * Printer objects. The single instance from getInstance creates the table when it is built, so
 * later queries can assume the table exists. Each public method opens the database through the
 * shared DatabaseManager, runs one statement, and closes the database in a finally block, so no
 * connection stays open between calls. Errors are logged and turned into null or false return
 * values instead of being thrown.
 */
package at.talbeno.printer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import at.talbeno.db.DatabaseManager;
import at.talbeno.dto.Printer;
import at.talbeno.printer.interfaces.IPrinterService;
import at.talbeno.services.SystemService;

import java.util.ArrayList;
import java.util.List;

public class PrinterServiceImpl implements IPrinterService {

	private static final String TAG = PrinterServiceImpl.class.getSimpleName();
	private final Context context;
	private final DatabaseManager dbManager;
	private final SystemService systemService;

	/**
	 * Volatile so that the double-checked lock in getInstance never hands out a reference to a
	 * partly built instance.
	 */
	private static volatile PrinterServiceImpl singleInstance = null;

	private PrinterServiceImpl(Context context) {
		this.context = context;
		this.dbManager = DatabaseManager.getInstance(context);
		this.systemService = SystemService.getInstance(context);
		createPrinterTable();
	}

	/**
	 * The unsynchronized check keeps later calls cheap, and the second check inside the lock stops
	 * two threads that both saw null from building two instances. Only the first caller's
	 * application context is used, and the context passed on any later call is ignored.
	 */
	public static PrinterServiceImpl getInstance(Context context) {
		if (singleInstance == null) {
			synchronized (PrinterServiceImpl.class) {
				if (singleInstance == null) {
					singleInstance = new PrinterServiceImpl(
							context.getApplicationContext());
				}
			}
		}
		return singleInstance;
	}

	private void createPrinterTable() {
		dbManager.openDb();

		// The schema has no primary key or unique constraint, so the table itself accepts two rows
		// with the same id. Flag columns hold 1 or 0, and rows inserted without them get
		// order_footer and override set to 1 and the other flags set to 0.
		final String CREATE_PRINTER_TABLE = "CREATE TABLE IF NOT EXISTS printer (id INTEGER,name TEXT,port TEXT,ip TEXT,serial INTEGER,network INTEGER,type TEXT"
				+ ",copy_printer_id TEXT DEFAULT NULL,arrange_seq INTEGER DEFAULT 0,order_xl INTEGER DEFAULT 0,order_footer INTEGER DEFAULT 1,order_force_groups INTEGER DEFAULT 0"
				+ ",pulse INTEGER DEFAULT 0,order_duplicate INTEGER DEFAULT 0,kichen INTEGER DEFAULT 0"
				+ ",hq_printer_id INTEGER DEFAULT NULL,bt_address TEXT,usb_product_id TEXT,usb_vender_id TEXT"
				+ ",override BOOLEAN DEFAULT 1)";
		dbManager.execSQL(CREATE_PRINTER_TABLE);
		dbManager.closeDb();
	}

	@Override
	public List<Printer> getPrinters() {
		dbManager.openDb();
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM printer";
			cursor = dbManager.rawQuery(query, null);
			// An empty table skips building the list, so callers get null rather than an empty
			// list; null is also returned after any caught exception.
			if (cursor.getCount() > 0) {
				List<Printer> printers = new ArrayList<Printer>();

				while (cursor.moveToNext()) {
					Printer printer = new Printer();
					printer.id = cursor.getInt(cursor.getColumnIndex("id"));
					// Each flag is true only when the stored value is exactly 1; 0 or any other
					// number maps to false.
					printer.arrangeSequential = cursor.getInt(cursor.getColumnIndex("arrange_seq")) == 1;
					printer.orderSlipXL = cursor.getInt(cursor.getColumnIndex("order_xl")) == 1;
					printer.orderSlipFooter = cursor.getInt(cursor.getColumnIndex("order_footer")) == 1;
					printer.orderSlipForceGroups = cursor.getInt(cursor.getColumnIndex("order_force_groups")) == 1;
					printer.pulse = cursor.getInt(cursor.getColumnIndex("pulse")) == 1;
					printer.duplicate = cursor.getInt(cursor.getColumnIndex("order_duplicate")) == 1;
					printer.kitchen = cursor.getInt(cursor.getColumnIndex("kichen")) == 1;
					// copy_printer_id and name become an empty string when NULL, but type,
					// bt_address and the USB ids keep null, so callers must check those.
					String cpId = cursor.getString(cursor.getColumnIndex("copy_printer_id"));
					printer.copyPrinterId = cpId == null ? "" : cpId;
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					printer.name = name == null ? "" : name;
					printer.type = cursor.getString(cursor.getColumnIndex("type"));
					printer.btAddress = cursor.getString(cursor.getColumnIndex("bt_address"));
					printer.usbProductId = cursor.getString(cursor.getColumnIndex("usb_product_id"));
					printer.usbVenderId = cursor.getString(cursor.getColumnIndex("usb_vender_id"));
					printer.override = cursor.getInt(cursor.getColumnIndex("override")) == 1;

					Printer.Connection conn = new Printer.Connection();
					conn.ip = cursor.getString(cursor.getColumnIndex("ip"));
					conn.port = cursor.getString(cursor.getColumnIndex("port"));
					// serial and network follow the same exactly-1 rule as the flags above.
					conn.serial = cursor.getInt(cursor.getColumnIndex("serial")) == 1;
					conn.network = cursor.getInt(cursor.getColumnIndex("network")) == 1;
					printer.connection = conn;

					printers.add(printer);
				}
				return printers;
			}
		} catch (Exception e) {
			Log.e(TAG, "getPrinters() - " + e.toString());
			e.printStackTrace();
		} finally {
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}
		return null;
	}

	@Override
	public Printer getPrinter(String printerId) {
		dbManager.openDb();
		Cursor cursor = null;
		try {
			final String query;
			String[] args = null;
			// A null id selects whichever row the query returns first, since there is no ORDER BY;
			// the spooler relies on this to pick its bill printer. Otherwise the id is bound as a
			// parameter and compared with the INTEGER column.
			if (printerId == null)
				query = "SELECT * FROM printer LIMIT 1";
			else {
				query = "SELECT * FROM printer WHERE id = ?";
				args = new String[]{printerId};
			}
			cursor = dbManager.rawQuery(query, args);
			// Only the first matching row is read; when nothing matches, the method falls through
			// to return null.
			if (cursor.moveToNext()) {
				Printer printer = new Printer();
				printer.id = cursor.getInt(cursor.getColumnIndex("id"));
				printer.arrangeSequential = cursor.getInt(cursor.getColumnIndex("arrange_seq")) == 1;
				printer.orderSlipXL = cursor.getInt(cursor.getColumnIndex("order_xl")) == 1;
				printer.orderSlipFooter = cursor.getInt(cursor.getColumnIndex("order_footer")) == 1;
				printer.orderSlipForceGroups = cursor.getInt(cursor.getColumnIndex("order_force_groups")) == 1;
				printer.pulse = cursor.getInt(cursor.getColumnIndex("pulse")) == 1;
				printer.duplicate = cursor.getInt(cursor.getColumnIndex("order_duplicate")) == 1;
				printer.kitchen = cursor.getInt(cursor.getColumnIndex("kichen")) == 1;
				String cpId = cursor.getString(cursor.getColumnIndex("copy_printer_id"));
				printer.copyPrinterId = cpId == null ? "" : cpId;
				String name = cursor.getString(cursor.getColumnIndex("name"));
				printer.name = name == null ? "" : name;
				printer.type = cursor.getString(cursor.getColumnIndex("type"));
				printer.btAddress = cursor.getString(cursor.getColumnIndex("bt_address"));
				printer.usbProductId = cursor.getString(cursor.getColumnIndex("usb_product_id"));
				printer.usbVenderId = cursor.getString(cursor.getColumnIndex("usb_vender_id"));
				printer.override = cursor.getInt(cursor.getColumnIndex("override")) == 1;

				Printer.Connection connection = new Printer.Connection();
				connection.ip = cursor.getString(cursor.getColumnIndex("ip"));
				connection.port = cursor.getString(cursor.getColumnIndex("port"));
				connection.serial = cursor.getInt(cursor.getColumnIndex("serial")) == 1;
				connection.network = cursor.getInt(cursor.getColumnIndex("network")) == 1;
				printer.connection = connection;

				return printer;
			}

		} catch (Exception e) {
			Log.e(TAG, "getPrinter() - " + e.toString());
			e.printStackTrace();
		} finally {
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}
		return null;
	}

	@Override
	public boolean isIdExist(int printerId) {
		boolean result = false;
		dbManager.openDb();
		try {
			// printerId is an int, so concatenating it into the SQL adds only digits. The result
			// is true for any count above zero, so two rows with id 5 still give true.
			String query = "SELECT id FROM printer WHERE id = " + printerId;
			result = dbManager.rawQuery(query, null).getCount() > 0;
		} catch (Exception e) {
			Log.e(TAG, "isIdExist() - " + e.toString());
			e.printStackTrace();
		} finally {
			dbManager.closeDb();
		}

		return result;
	}

	@Override
	public boolean deletePrinter(int id) {
		dbManager.openDb();
		boolean result;
		try {
			String whereCondition = "id = ?";
			String[] whereArgs = {String.valueOf(id)};
			// The number of deleted rows is not checked, so deleting an id that has no row still
			// returns true; false comes only from a caught exception.
			dbManager.delete("printer", whereCondition, whereArgs);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "deletePrinter() - " + e.toString());
			result = false;
			e.printStackTrace();
		} finally {
			dbManager.closeDb();
		}
		return result;
	}

	@Override
	public List<String> getPrinterIds() {
		dbManager.openDb();
		Cursor cursor = null;
		try {
			String query = "SELECT id FROM printer";
			cursor = dbManager.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				List<String> printerIdArray = new ArrayList<String>();
				while (cursor.moveToNext()) {
					// Each id is read as an integer and turned into a decimal string, so 7 becomes
					// "7", the String form that getPrinter takes.
					printerIdArray.add(cursor.getInt(cursor
							.getColumnIndex("id")) + "");
				}
				return printerIdArray;
			}
		} catch (Exception e) {
			Log.e(TAG, "getPrinterIds() - " + e.toString());
			e.printStackTrace();
		} finally {
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}

		return null;
	}

	@Override
	public boolean updatePrinter(Printer printer) {
		boolean result;
		dbManager.openDb();
		try {
			// Every column is written, including id, so the row takes all of the object's current
			// values. printer.connection must be non-null; otherwise the NullPointerException is
			// caught and false is returned.
			ContentValues values = new ContentValues();
			values.put("id", (long) printer.id);
			values.put("name", printer.name);
			values.put("type", printer.type);
			values.put("copy_printer_id", printer.copyPrinterId);
			values.put("port", printer.connection.port);
			values.put("ip", printer.connection.ip);
			// Java booleans put into ContentValues are stored as 1 or 0, which the readers turn
			// back into flags with their == 1 test.
			values.put("serial", printer.connection.serial);
			values.put("network", printer.connection.network);
			values.put("arrange_seq", printer.arrangeSequential);
			values.put("order_xl", printer.orderSlipXL);
			values.put("order_footer", printer.orderSlipFooter);
			values.put("order_force_groups", printer.orderSlipForceGroups);
			values.put("pulse", printer.pulse);
			values.put("order_duplicate", printer.duplicate);
			values.put("kichen", printer.kitchen);
			values.put("bt_address", printer.btAddress);
			values.put("usb_product_id", printer.usbProductId);
			values.put("usb_vender_id", printer.usbVenderId);
			values.put("override", printer.override);
			// Rows are matched by printer.id and the affected count is ignored, so true is
			// returned even when no row has that id.
			dbManager.update("printer", values, "id = ?", new String[]{String.valueOf(printer.id)});
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "updatePrinter() - " + e.toString());
			result = false;
			e.printStackTrace();
		} finally {
			dbManager.closeDb();
		}
		return result;
	}

	@Override
	public boolean addPrinter(Printer printer) {
		dbManager.openDb();
		try {
			ContentValues values = new ContentValues();
			values.put("id", (long) printer.id);
			values.put("name", printer.name);
			values.put("type", printer.type);
			values.put("copy_printer_id", printer.copyPrinterId);
			values.put("port", printer.connection.port);
			values.put("ip", printer.connection.ip);
			values.put("serial", printer.connection.serial);
			values.put("network", printer.connection.network);
			values.put("arrange_seq", printer.arrangeSequential);
			values.put("order_xl", printer.orderSlipXL);
			values.put("order_footer", printer.orderSlipFooter);
			values.put("order_force_groups", printer.orderSlipForceGroups);
			values.put("pulse", printer.pulse);
			values.put("order_duplicate", printer.duplicate);
			values.put("kichen", printer.kitchen);
			values.put("bt_address", printer.btAddress);
			values.put("usb_product_id", printer.usbProductId);
			values.put("usb_vender_id", printer.usbVenderId);
			values.put("override", printer.override);
			// There is no existence check here, and the schema allows duplicates, so adding an id
			// that is already stored creates a second row. The method returns true unless an
			// exception reaches the catch block.
			dbManager.insert("printer", null, values);
		} catch (Exception e) {
			Log.e(TAG, "addPrinter() - " + e.toString());
			e.printStackTrace();
			return false;
		} finally {
			dbManager.closeDb();
		}
		return true;
	}

	/**
	 * Uses the same row-count test as isIdExist, but with a long id. It logs failures at info
	 * level and returns false.
	 */
	private boolean isPrinterExist(long printerId) {
		boolean result = false;
		dbManager.openDb();
		Cursor cursor = null;
		try {
			String query = "SELECT id FROM printer WHERE id = " + printerId;
			cursor = dbManager.rawQuery(query, null);
			result = cursor.getCount() > 0;
		} catch (Exception e) {
			Log.i(TAG, "isPrinterExist() - " + e.toString());
			e.printStackTrace();
		} finally {
			dbManager.closeCursor(cursor);
			dbManager.closeDb();
		}
		return result;
	}

}
